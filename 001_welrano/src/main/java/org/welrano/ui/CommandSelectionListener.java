/*
 * Runs the workbench command with the given id whenever the watched widget is selected, looking up
 * the handler service on each event; default selection does nothing.
 */
package org.welrano.ui;

import org.eclipse.core.commands.common.CommandException;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.handlers.IHandlerService;

public class CommandSelectionListener implements SelectionListener {

	private String commandId;

	public CommandSelectionListener(String commandId) {
		this.commandId = commandId;
	}

	public void widgetSelected(SelectionEvent e) {
		try {
			IHandlerService service = WorkbenchUtilities.getService(null, IHandlerService.class);
			service.executeCommand(commandId, null);
		} catch (CommandException ce) {
			// Failures are logged without a dialog and are not rethrown.
			Activator.getDefault().log.severeNoDialog(ce);
		}

	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing

	}
}
