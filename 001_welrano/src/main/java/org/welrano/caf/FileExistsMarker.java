package org.welrano.caf;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.welrano.ui.I18N;

/**
 * Marks a path field with an error decoration while the resource its text resolves to does not
 * exist. It never vetoes input.
 */
public class FileExistsMarker implements VerifyListener {

	private final IPathResolver resolver;
	private ControlDecoration decoration;

	public FileExistsMarker(IPathResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The error text for a missing resource of that kind, with the path when given.
	 */
	public static String errorText(String kind, String path) {
		return kind + ": " + I18N.PATH_MUST_EXIST.value() + (path == null ? "" : " (" + path + ")");
	}

	/**
	 * Checks the text's initial content.
	 */
	public void init(Text text) {
		mark(text, text.getText());
	}

	@Override
	public void verifyText(VerifyEvent e) {
		String old = ((Text) e.widget).getText();
		mark((Control) e.widget, old.substring(0, e.start) + e.text + old.substring(e.end));
	}

	private void mark(Control control, String path) {
		IResource resource = resolver.resolve(path);
		boolean missing = resource == null || !resource.exists();
		if (decoration == null) {
			if (!missing)
				return;
			decoration = new ControlDecoration(control, SWT.LEFT | SWT.TOP);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
		}
		if (missing) {
			decoration.setDescriptionText(errorText(resource != null && resource.getType() != IResource.FILE
					? I18N.FOLDER.value() : I18N.FILE.value(), path));
			decoration.show();
		} else {
			decoration.hide();
		}
	}
}
