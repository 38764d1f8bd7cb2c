/*
 * Supplies the editor history service and returns null for any other interface. It hands back the
 * parent locator's instance when one exists, so nested contexts share one history and one file.
 */
package org.welrano.editors;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class EditorHistoryServiceFactory extends AbstractServiceFactory {

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class serviceInterface,
			IServiceLocator parentLocator, IServiceLocator locator) {
		if (!IEditorHistoryService.class.equals(serviceInterface)) {
			return null;
		}

		// let's see if the context already has a history service
		IEditorHistoryService history = (IEditorHistoryService) parentLocator
				.getService(IEditorHistoryService.class);

		return history != null ? history : new EditorHistoryService();
	}
}
