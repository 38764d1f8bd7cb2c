/*
 * Builds SWT buttons that draw images for their states, each placed in its own centered wrapper
 * composite. createButton maps a ButtonType to one static icon array. Toggle types pass six
 * images, for on and off in normal, hover-or-focus and disabled states, and ADD passes three. A
 * local ImageButtonListener subclass is registered as both paint and mouse-track listener, and its
 * getImageToDraw picks an image from the button's selection, focus, hover and enabled state. The
 * size hints of each button come from the bounds of the first image of its set.
 */
package org.welrano.ui;

import org.welrano.swt.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ButtonFactory {

	/**
	 * BOOLEAN_* values produce SWT.TOGGLE buttons, and ADD produces an SWT.PUSH button.
	 */
	public enum ButtonType {
		BOOLEAN_TOGGLE, BOOLEAN_LOCK, BOOLEAN_PICKER, BOOLEAN_CHECKBOX, BOOLEAN_RESOLUTION_LINK, ADD,
	}

	/**
	 * Slot order is fixed as on, off, on+hover, off+hover, on+disabled, off+disabled. The create
	 * methods read indices 0 to 5 positionally into createToggleButton's parameters, so reordering
	 * entries swaps the images drawn for those states.
	 */
	private static final Image[] LOCK_TOGGLE_ICONS = {
			// on
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-on.svg"), //$NON-NLS-1$
			// off
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-off.svg"), //$NON-NLS-1$
			// on+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-on-hover.svg"), //$NON-NLS-1$
			// off+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-off-hover.svg"), //$NON-NLS-1$
			// on+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-on-disabled.svg"), //$NON-NLS-1$
			// off+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-lock-off-disabled.svg"), //$NON-NLS-1$
	};
	/**
	 * Uses the same six-slot order as LOCK_TOGGLE_ICONS, only without the inline labels.
	 */
	private static final Image[] TOGGLE_ICONS = {
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-toggle-on.svg"), //$NON-NLS-1$
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-toggle-off.svg"), //$NON-NLS-1$
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-toggle-on-hover.svg"), //$NON-NLS-1$
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-toggle-off-hover.svg"), //$NON-NLS-1$
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-toggle-on-disabled.svg"), //$NON-NLS-1$
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-toggle-off-disabled.svg"), //$NON-NLS-1$
	};
	private static final Image[] PICKER_ICONS = {
			// on
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-elevationPicker-on.svg"), //$NON-NLS-1$
			// off
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-elevationPicker-off.svg"), //$NON-NLS-1$
			// on+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-elevationPicker-on-hover.svg"), //$NON-NLS-1$
			// off+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-elevationPicker-off-hover.svg"), //$NON-NLS-1$
			// on+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-elevationPicker-on-disabled.svg"), //$NON-NLS-1$
			// off+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-elevationPicker-off-disabled.svg"), //$NON-NLS-1$
	};
	/**
	 * Has three slots, matching the active, hover and disabled parameters of createAddButton; a
	 * push button has no selected state, so it needs no on/off pairs.
	 */
	private static final Image[] ADD_ICONS = {
			// active
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-add.svg"), //$NON-NLS-1$
			// hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-add-hover.svg"), //$NON-NLS-1$
			// disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-tooloptions-add-disabled.svg"), //$NON-NLS-1$
	};
	/**
	 * Uses the same six-slot toggle order, but drawn for a checkbox.
	 */
	private static final Image[] CHECKBOX_ICONS = {
			// on
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-checkbox-on.svg"), //$NON-NLS-1$
			// off
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-checkbox-off.svg"), //$NON-NLS-1$
			// on+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-checkbox-on-hover.svg"), //$NON-NLS-1$
			// off+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-checkbox-off-hover.svg"), //$NON-NLS-1$
			// on+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-checkbox-on-disabled.svg"), //$NON-NLS-1$
			// off+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-checkbox-off-disabled.svg"), //$NON-NLS-1$
	};
	/**
	 * Uses the same six-slot toggle order as the other toggle sets.
	 */
	private static final Image[] RESOLUTION_LINK_ICONS = {
			// on
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-link-on.svg"), //$NON-NLS-1$
			// off
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-link-off.svg"), //$NON-NLS-1$
			// on+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-link-on-hover.svg"), //$NON-NLS-1$
			// off+hover
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-link-off-hover.svg"), //$NON-NLS-1$
			// on+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-link-on-disabled.svg"), //$NON-NLS-1$
			// off+disabled
			ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-link-off-disabled.svg"), //$NON-NLS-1$
	};

	/**
	 * Creates an image button of the given type inside a vertically centered
	 * wrapper composite.
	 * 
	 * @param parent the Composite in which the button is to be created.
	 * @param buttonType the button type to create.
	 * @return a Button.
	 */
	public static Button createButton(Composite parent, ButtonType buttonType) {
		Button button;
		// A null buttonType throws NullPointerException here. The default branch cannot be reached
		// by the six current constants and falls back to the on/off toggle.
		switch (buttonType) {
		case BOOLEAN_TOGGLE:
			button = createOnOffToggle(parent);
			break;
		case BOOLEAN_LOCK:
			button = createLockToggle(parent);
			break;
		case BOOLEAN_PICKER:
			button = createPickerToggle(parent);
			break;
		case BOOLEAN_CHECKBOX:
			button = createOnOffCheckbox(parent);
			break;
		case BOOLEAN_RESOLUTION_LINK:
			button = createResolutionLink(parent);
			break;
		case ADD:
			button = createAddButton(parent);
			break;
		default:
			button = createOnOffToggle(parent);
			break;
		}
		return button;
	}

	// ---------------------------------------------------------------------------

	private static Button createLockToggle(Composite parent) {
		// Indices 0 to 5 map positionally onto active, inactive, active-focus, inactive-focus,
		// active-disabled and inactive-disabled.
		return createToggleButton(parent, LOCK_TOGGLE_ICONS[0], LOCK_TOGGLE_ICONS[1], LOCK_TOGGLE_ICONS[2], LOCK_TOGGLE_ICONS[3], LOCK_TOGGLE_ICONS[4], LOCK_TOGGLE_ICONS[5]);
	}

	private static Button createOnOffToggle(Composite parent) {
		return createToggleButton(parent, TOGGLE_ICONS[0], TOGGLE_ICONS[1], TOGGLE_ICONS[2], TOGGLE_ICONS[3], TOGGLE_ICONS[4], TOGGLE_ICONS[5]);
	}

	private static Button createPickerToggle(Composite parent) {
		return createToggleButton(parent, PICKER_ICONS[0], PICKER_ICONS[1], PICKER_ICONS[2], PICKER_ICONS[3], PICKER_ICONS[4], PICKER_ICONS[5]);
	}

	private static Button createAddButton(Composite parent) {
		// Calls the overload that takes the three images; this one only picks them from ADD_ICONS.
		return createAddButton(parent, ADD_ICONS[0], ADD_ICONS[1], ADD_ICONS[2]);
	}

	private static Button createOnOffCheckbox(Composite parent) {
		return createToggleButton(parent, CHECKBOX_ICONS[0], CHECKBOX_ICONS[1], CHECKBOX_ICONS[2], CHECKBOX_ICONS[3], CHECKBOX_ICONS[4], CHECKBOX_ICONS[5]);
	}

	private static Button createResolutionLink(Composite parent) {
		return createToggleButton(parent, RESOLUTION_LINK_ICONS[0], RESOLUTION_LINK_ICONS[1], RESOLUTION_LINK_ICONS[2], RESOLUTION_LINK_ICONS[3], RESOLUTION_LINK_ICONS[4], RESOLUTION_LINK_ICONS[5]);
	}

	// ---------------------------------------------------------------------------

	private static Button createToggleButton(final Composite parent, final Image activeImage, final Image inactiveImage, final Image activeImageFocus, final Image inactiveImageFocus, final Image activeDisabledImage, final Image inactiveDisabledImage //
	) {
		// Only the active image is measured for the size hints; the other five are assumed to fit
		// the same bounds.
		final Button toggle = createButton(parent, SWT.TOGGLE, activeImage.getBounds());

		// The local class captures toggle and the six images, so each button gets its own listener
		// bound to its own image set.
		class ToggleButtonListener extends ImageButtonListener {
			@Override
			public Image getImageToDraw() {
				Image image = null;
				if (toggle.getSelection()) {
					// Focus and hover share one image. For example, a selected toggle that has
					// keyboard focus but no mouse over it still draws activeImageFocus.
					image = !toggle.isFocusControl() && !isHovered() ? activeImage : activeImageFocus;
				} else {
					image = !toggle.isFocusControl() && !isHovered() ? inactiveImage : inactiveImageFocus;
				}
				// This check runs last and overrides the hover or focus choice, so a disabled,
				// hovered, selected toggle draws activeDisabledImage.
				if (!toggle.getEnabled())
					image = toggle.getSelection() ? activeDisabledImage : inactiveDisabledImage;
				return image;
			}
		}
		// One instance serves both roles, so the object that receives the mouse-track events is
		// the same one whose isHovered() getImageToDraw reads.
		final ToggleButtonListener listener = new ToggleButtonListener();
		toggle.addPaintListener(listener);
		toggle.addMouseTrackListener(listener);
		return toggle;
	}

	private static Button createAddButton(final Composite parent, final Image activeImage, final Image hoverImage, final Image disabledImage) {
		final Button button = createButton(parent, SWT.PUSH, activeImage.getBounds());

		class PushButtonListener extends ImageButtonListener {
			@Override
			public Image getImageToDraw() {
				Image image = null;
				// SWT's isEnabled also checks ancestors, so a button inside a disabled composite
				// draws disabledImage. Toggles use getEnabled, which looks only at the button
				// itself.
				if (button.isEnabled()) {
					// Focus and hover both select hoverImage, since the add set has no separate
					// focus image.
					image = !button.isFocusControl() && !isHovered() ? activeImage : hoverImage;
				} else {
					image = disabledImage;
				}
				return image;
			}
		}
		final PushButtonListener listener = new PushButtonListener();
		button.addPaintListener(listener);
		button.addMouseTrackListener(listener);
		return button;
	}

	private static Button createButton(Composite parent, int style, Rectangle rectangle) {
		// The caller's parent gets the wrapper as its child, not the button, so button.getParent()
		// returns the wrapper, and layout data for the parent belongs on the wrapper.
		final Composite wrapper = createVerticalCenteredWrapper(parent);
		final Button button = new Button(wrapper, style);
		final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);

		// The hints equal the image size. For example, a 16x16 icon gives widthHint 16 and
		// heightHint 16, so the button is laid out at exactly the icon's size.
		data.widthHint = rectangle.width;
		data.heightHint = rectangle.height;

		button.setLayoutData(data);
		return button;
	}

	private static Composite createVerticalCenteredWrapper(Composite parent) {
		final Composite wrapper = new Composite(parent, SWT.NONE);

		// This GridData only takes effect when the caller's parent uses a GridLayout. The wrapper
		// is centered in both directions and takes no extra space.
		wrapper.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		final GridLayout layout = new GridLayout();
		// Zero margins keep the wrapper from adding padding, so the button's hinted size alone
		// sets the wrapper's size.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		wrapper.setLayout(layout);
		return wrapper;
	}
}
