package org.welrano.ui;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Control which is contributed to e.g. a menu, creating
 * a fixed 'display' of a text
 */
public class SearchResult extends ControlContribution {
	
	Composite					monitorUI;			// the composite which is displayed
	CLabel						label;
	String						value;
	
	
	public SearchResult( String id, String text) {
		super( id);
		this.value= text;
	}

	@Override
	protected Control createControl( Composite parent) {
		// A still-alive composite is returned, so repeated createControl calls reuse one instance.
		if( monitorUI != null && !monitorUI.isDisposed())
			return monitorUI;
		
		monitorUI= new Composite( parent, SWT.NONE) {
			@Override
			public boolean setFocus() {
				// Returning false keeps this status-line item from ever taking focus.
				return false;
			}
		};

		monitorUI.setLayout( new RowLayout( SWT.HORIZONTAL));
		monitorUI.setLayoutData( new StatusLineLayoutData());

		// put a single label
		label= new CLabel( monitorUI, SWT.NONE);
		label.setText( value);
		return monitorUI;
	}
	
	/**
	 * show this text
	 * @param text
	 */
	public void update( String text) {
		// label and monitorUI exist only after createControl has run.
		label.setText( text);
		value= text;
		// sized to the new text
		monitorUI.getParent().layout( true, true);
		monitorUI.redraw();
		monitorUI.getParent().redraw();
	}

}
