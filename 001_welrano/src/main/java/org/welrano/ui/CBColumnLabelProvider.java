/*
 * Chooses cell backgrounds: with Flags.Flag.GUI_READONLY set it uses the superclass default,
 * otherwise ColorRegistry's background color. Elements that implement IIsMutable and report
 * themselves not mutable always get the superclass background.
 */
package org.welrano.ui;

import org.welrano.caf.Flags;
import org.welrano.caf.IIsMutable;
import org.welrano.rcp.ColorRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

public class CBColumnLabelProvider extends ColumnLabelProvider {

	private final Color background;

	public CBColumnLabelProvider(Flags flags) {
		this.background = flags.contains(Flags.Flag.GUI_READONLY)
				? super.getBackground(null)
				: ColorRegistry.getBackgroundColor();
	}

	@Override
	public Color getBackground(Object element) {
		return element instanceof IIsMutable
				? ((IIsMutable) element).isMutable() ? background : super.getBackground(element)
				: background;
	}
}
