/*
 * Builds a search field whose icon shows a magnifier while the field is empty and a clear button
 * once text is entered. On macOS it uses a native search Text created directly in the parent and
 * paints the icon itself at a spot computed on resize. On other systems this composite lays out a
 * plain Text with a Label on its right that holds the icon. A press and release over the clear
 * area empties the text and fires DefaultSelection with detail SELECTION_RESET. The hint message
 * is shown only while the text is wide enough to hold it next to the icon; this is checked on
 * every resize and whenever the message changes.
 */
package org.welrano.ui;

import org.welrano.swt.IWidgetHelperService;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.Version;
import org.welrano.util.Version.OS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SearchTextField extends Composite implements PaintListener, ModifyListener, MouseListener, MouseMoveListener,
ControlListener {
	/**
	 * The event detail indicating if the 'clear search text' button is pressed
	 */
	public static final int SELECTION_RESET = 1;

	private static final int IMAGE_SIZE = 16;
	private static final int LABEL_MARGIN = OS.LINUX == Version.getOS() ? 3 : 1;
	private static final int TEXT_MARGIN = 4;

	private Text text;
	private int imageX;
	private int imageY;
	private boolean clearPressed;

	private Label label;
	private String message;
	private int messageWidth;

	public SearchTextField(final Composite parent, GridData data) {
		super(parent, 0);

		createContents(parent);

		// The layout data goes to the control getControl picks: the native text on macOS, where
		// the text is not a child of this composite, and this composite elsewhere.
		getControl().setLayoutData(data);
		setData("org.eclipse.e4.ui.css.CssClassName", "search-text-field");
	}

	protected void createContents(Composite parent) {
		if (OS.MACOSX == Version.getOS()) {
			text = new Text(parent, SWT.SEARCH | SWT.ICON_CANCEL);
			text.addPaintListener(this);
			text.addMouseListener(this);
			text.addMouseMoveListener(this);
		} else {
			setLayout(new Layout() {
				@Override
				protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
					Point textSize = text.computeSize(wHint, hHint, flushCache);
					// With 16 px icons this is 22 on Linux (margin 3) and 18 elsewhere; the
					// field's height is the larger of this and the text's preferred height.
					int labelHeight = IMAGE_SIZE + (2 * LABEL_MARGIN);
					textSize.y = Math.max(textSize.y, labelHeight);

					return textSize;
				}

				@Override
				protected void layout(Composite composite, boolean flushCache) {
					Rectangle area = composite.getClientArea();
					setTextBounds(area, flushCache);
					setLabelBounds(area);
				}

				private void setTextBounds(Rectangle area, boolean flushCache) {
					// center text vertically
					int textHeight = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).y;
					int y = getVerticalMargin(area, textHeight);

					Rectangle textBounds = text.getBounds();
					textBounds.x = area.x;
					textBounds.y = y;
					textBounds.height = textHeight;
					textBounds.width = area.width;

					text.setBounds(textBounds);
				}

				private void setLabelBounds(Rectangle area) {
					int size = IMAGE_SIZE;

					// center label vertically
					int y = getVerticalMargin(area, size);
					Rectangle labelBounds = label.getBounds();
					// The icon is placed from the right edge; for example, a width of 200 on Linux
					// gives 200 - 16 - 3 - 1 = 180.
					labelBounds.x = area.width - size - LABEL_MARGIN - 1;
					labelBounds.y = y;
					labelBounds.height = size;
					labelBounds.width = size;

					label.setBounds(labelBounds);
				}

				private int getVerticalMargin(Rectangle area, int height) {
					// Integer division centres the control; for example, an area 24 high and a
					// text 17 high give an offset of 3.
					return (area.height - height) / 2;
				}
			});

			text = new Text(this, 0);
			label = new Label(this, 0);
			label.setImage(getImage());
			// The text spans the full width under the label, so the label must come first in
			// z-order to stay visible and get mouse clicks.
			label.moveAbove(text);
			label.addMouseListener(this);

			// keep the text clear of the search/clear icon on the right
			IWidgetHelperService widgetHelper = (IWidgetHelperService) PlatformUI.getWorkbench()
					.getService(IWidgetHelperService.class);
			if (widgetHelper != null) {
				widgetHelper.setTextMargin(text, TEXT_MARGIN, 28);
			}
		}

		text.addModifyListener(this);
		text.addControlListener(this);
	}

	private Image getImage() {
		String imageName;
		// The clear icon is chosen whenever any text is present, and the search icon otherwise.
		if (text.getText().length() > 0) {
			imageName = "/icons/CE-searchBar-x.svg";
		} else {
			imageName = "/icons/CE-search.svg";
		}
		return ImageRegistry.getPluginImage(Activator.ID, imageName);
	}

	public void addSelectionListener(SelectionListener listener) {
		text.addSelectionListener(listener);
	}

	public void setMessage(String message) {
		this.message = message;

		// The message width is measured in the text's font, and the GC is disposed right away to
		// free its native resources.
		GC gc = new GC(text);
		messageWidth = gc.stringExtent(message).x;
		gc.dispose();

		updateMessage();
	}

	public Control getControl() {
		return OS.MACOSX == Version.getOS() ? text : this;
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	@Override
	public void mouseMove(MouseEvent event) {
		// The arrow cursor marks the clear area and the I-beam marks the typing area.
		Cursor cursor = text.getDisplay().getSystemCursor(isOnClearButton(event) ? SWT.CURSOR_ARROW : SWT.CURSOR_IBEAM);
		text.setCursor(cursor);
		text.redraw();
	}

	@Override
	public void mouseDoubleClick(MouseEvent event) {
		// not used
	}

	@Override
	public void mouseDown(MouseEvent event) {
		if (OS.MACOSX == Version.getOS()) {
			text.redraw();
		}

		// The press is remembered so that mouseUp clears only when both press and release fall on
		// the button; dragging off cancels.
		clearPressed = isOnClearButton(event);
	}

	@Override
	public void mouseUp(MouseEvent event) {
		if (clearPressed && isOnClearButton(event)) {
			// Emptying the text also fires modifyText, which switches the icon back.
			text.setText("");

			Event e = new Event();
			e.detail = SELECTION_RESET;
			text.notifyListeners(SWT.DefaultSelection, e);
		}

		clearPressed = false;
	}

	private boolean isOnClearButton(MouseEvent event) {
		// On macOS only clicks right of the painted icon count. Elsewhere these events come only
		// from the label, so any position counts.
		if (OS.MACOSX == Version.getOS() && event.x < imageX) {
			return false;
		}

		return true;
	}

	@Override
	public void modifyText(ModifyEvent event) {
		if (OS.MACOSX == Version.getOS()) {
			text.redraw(); // to show/hide search icon as appropriate
		} else {
			label.setImage(getImage());
		}
	}

	@Override
	public void paintControl(PaintEvent event) {
		// The icon is painted only while the field is unfocused and empty, so it disappears as
		// soon as the user focuses or types.
		if (!text.isFocusControl() && text.getText().length() == 0) {
			event.gc.drawImage(getImage(), imageX, imageY);
		}
	}

	@Override
	public void controlMoved(ControlEvent event) {
		// just to satisfy ControlListener
	}

	@Override
	public void controlResized(ControlEvent event) {
		if (OS.MACOSX == Version.getOS()) {
			// since GTK and WIN32 make use a label for the search image,
			// only calculate and save the position of the image on MACOSX
			Point size = text.getSize();
			// For example, a text 200 by 24 gives imageX = 200 - 16 - 4 = 180 and imageY = 4.
			imageX = size.x - IMAGE_SIZE - TEXT_MARGIN;
			imageY = (size.y - IMAGE_SIZE) / 2;
		}

		updateMessage();
	}

	private void updateMessage() {
		// Margins are 36 on macOS and 24 elsewhere; for example, a 100 px message off macOS shows
		// only once the text is wider than 124 px.
		int margins = IMAGE_SIZE + (OS.MACOSX == Version.getOS() ? 20 : 8);
		if (message == null || text.getSize().x <= (messageWidth + margins)) {
			text.setMessage("");
		} else {
			text.setMessage(message);
		}
	}

	public void addFocusListenerToSearchField(FocusListener focusListener) {
		text.addFocusListener(focusListener);
	}
}
