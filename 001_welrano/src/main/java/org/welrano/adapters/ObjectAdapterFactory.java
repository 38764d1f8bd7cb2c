/*
 * Builds SWT input forms from the field metadata of an IAdaptableObject, and creates the
 * reflection-backed adapters that tie those widgets to a model's fields or getter/setter pairs.
 * createInputFields first measures the widest visible label. It then sends each visible field
 * through createInputField, which picks a widget kind from the field's flags and adapter class and
 * registers the new widget with that adapter. Fields flagged REMOVE_PREFIX are collected into one
 * group, PShelf item or tab per prefix, tracked by a UIContainers instance that is packed after
 * all fields exist. The createAdapter factories wrap a Field or getter/setter in a typed adapter
 * whose propagateChange reports a PROPERTY_CHANGED event to the model's ChangeCore.
 */
package org.welrano.adapters;

import org.welrano.io.Paths;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.ControlDecorations;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.FileExistsMarker;
import org.welrano.caf.Flags;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IAdaptableObject;
import org.welrano.caf.IFixedListListener;
import org.welrano.caf.IFixedListProvider;
import org.welrano.caf.IModelProvider;
import org.welrano.caf.IPathResolver;
import org.welrano.caf.IRowAdapter;
import org.welrano.caf.ISelectionHandler;
import org.welrano.caf.IUpdater;
import org.welrano.editors.EditorUtilities;
import org.welrano.io.FileFormats;
import org.welrano.io.WorkspaceResources;
import org.welrano.preview.DeferredLoader;
import org.welrano.preview.PreviewFactory;
import org.welrano.rcp.ColorRegistry;
import org.welrano.rcp.Log;
import org.welrano.swt.ImageRegistry;
import org.welrano.ui.Activator;
import org.welrano.ui.ButtonFactory;
import org.welrano.ui.CBCombo;
import org.welrano.ui.CBDropTarget;
import org.welrano.ui.ColorCombo;
import org.welrano.ui.ComboWrapper;
import org.welrano.ui.DefaultSelectionListener;
import org.welrano.ui.FileSaveDialogs;
import org.welrano.ui.FileSelectDialogs;
import org.welrano.ui.I18N;
import org.welrano.ui.InputVerifiers;
import org.welrano.ui.Managed;
import org.welrano.ui.ResolutionUI;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.WidgetFactory;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.WorkspaceContainerDialog;
import org.welrano.ui.WorkspaceFileDialog;
import org.welrano.ui.pshelf.PShelf;
import org.welrano.ui.pshelf.PShelfItem;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.NumberUtilities;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.part.ResourceTransfer;

public abstract class ObjectAdapterFactory {

	/**
	 * Shared logger for every static helper and every adapter created here, taken from the plugin
	 * activator once when the class initializes.
	 */
	static final Log log = Activator.getDefault().log;
	/**
	 * Empty argument array passed to getter.invoke, because every getter accepted by createAdapter
	 * must take no parameters.
	 */
	static final Object[] NO_ARG = ClassUtilities.EMPTY_ObjectA;

	/**
	 * Flags for the width and height text fields of the rectangle UI; addVerifyListeners turns
	 * them into a float verifier plus a minValue(0.0) verifier, so negative sizes are rejected
	 * while typing.
	 */
	static private final Flags F_WIDTH_HEIGHT = new Flags();

	static {
		F_WIDTH_HEIGHT.set(Flags.Flag.FIXED_MINIMUM, NumberUtilities.valueOf(0.0));
		F_WIDTH_HEIGHT.set(Flags.Flag.FLOAT);
	}
	/**
	 * Flags for the x and y offset fields: float verification only, with no minimum, so offsets
	 * may be negative.
	 */
	private static final Flags F_OFFSET = new Flags();

	static {
		F_OFFSET.set(Flags.Flag.FLOAT);
	}

	/**
	 * Reset value for the point UIs. It is cloned before each trySet because the field-backed
	 * DoubleArrayAdapter writes NaN replacements into the array it receives, which would otherwise
	 * alter this shared constant.
	 */
	static final double ZERO[] = new double[] { 0, 0, 0 };
	/**
	 * Lower bound for the label column in pixels; createInputFields widens it to the widest
	 * visible label, so a form whose labels all measure under 110 px still gets 110.
	 */
	public static final int MIN_LABEL_WIDTH = 110;
	/**
	 * Used both as the left indent of labels and hyperlinks and as the right margin of generated
	 * grids and button cells.
	 */
	public static final int H_INDENT = 8;
	public static final int H_INDENT_FOR_DECORATOR = 10;

	/**
	 * Simplest entry point: no callback, keeps the parent's existing layout, checkbox booleans,
	 * white bordered text, and every non-hidden field.
	 */
	public static void createInputFields(final Composite parent, IAdaptableObject object) {
		createInputFields(parent, object, null, false, false);
	}

	/**
	 * Maps the boolean flag to COMBO or RADIO; RADIO ends up as a checkbox, because
	 * createInputField only tests TOGGLE and COMBO explicitly.
	 */
	public static void createInputFields(final Composite parent, IAdaptableObject object,
			IControlCallback callback, boolean setLayout,
			boolean useComboForBoolean) {

		createInputFields(parent, object, callback, setLayout,
				useComboForBoolean ? BOOLEAN_WIDGET.COMBO : BOOLEAN_WIDGET.RADIO, TEXT_STYLE.WHITE_BCKGRD_BORDER, null);
	}

	/**
	 * Grey borderless text with combo booleans; tabFields restricts the form to the named fields,
	 * and null means every non-hidden field.
	 */
	public static void createInputFieldsGreyText(final Composite parent, IAdaptableObject object,
			IControlCallback callback, Set<String> tabFields) {

		createInputFields(parent, object, callback, false,
				BOOLEAN_WIDGET.COMBO, TEXT_STYLE.GREY_BCKGRD_NO_BORDER, tabFields);
	}

	/** Create input fields for all attribute fields of the passed object
	 * 
	 * @param parent
	 * @param object
	 * @param setLayout
	 *            if true, first set a GridLayout with 2 equal width columns to parent
	 */
	public static void createInputFields(final Composite parent, IAdaptableObject object,
			IControlCallback callback, boolean setLayout,
			BOOLEAN_WIDGET booleanWidget, TEXT_STYLE textStyle, Set<String> tabFields) {
		// Must run before getNumberOfColumns below, so that the column count read there reflects
		// the new two-column layout.
		if (setLayout) {
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			layout.marginRight = H_INDENT;
			layout.makeColumnsEqualWidth = true;
			parent.setLayout(layout);
		}

		// Every field row is laid out to span this many columns; with the default two columns the
		// label takes one cell and the widget the other.
		int cols = SWTUtilities.getNumberOfColumns(parent);
		UIContainers containers = new UIContainers(parent, cols);
		// The first pass measures labels of all non-hidden fields, ignoring tabFields, so each tab
		// built from the same object gets the same label width; e.g. labels measuring 90, 140 and
		// 60 px give 140.
		int labelWidth = MIN_LABEL_WIDTH;
		for (FieldInfo fieldInfo : object.getFieldInfos()) {
			String field = fieldInfo.getField();
			if (!object.getFieldInfo(field).contains(Flags.Flag.HIDDEN)) {
				labelWidth = Math.max(labelWidth,
						TextUtilities.getStringWidthInPixels(getLabel(field, object), parent));
			}
		}

		for (FieldInfo fieldInfo : object.getFieldInfos()) {
			String field = fieldInfo.getField();

			// Hidden fields are skipped in both passes; fields outside a non-null tabFields set
			// are skipped only here.
			if (!object.getFieldInfo(field).contains(Flags.Flag.HIDDEN) && (tabFields == null || tabFields.contains(field))) {
				if (object.getFieldInfo(field).contains(Flags.Flag.REMOVE_PREFIX)) {
					// REMOVE_PREFIX stores the index where the label text begins, one past the
					// separating dot; for "camera.fov" with value 7 the prefix is substring(0, 6)
					// = "camera" and getLabel shows "fov".
					String prefix = field.substring(0,
							object.getFieldInfo(field).<Integer> get(Flags.Flag.REMOVE_PREFIX) - 1);
					// The container for a prefix is created once and reused, so every field
					// sharing the prefix lands in the same group, shelf item or tab.
					Composite grpParent = containers.map.get(prefix);
					if (grpParent == null) {
						// The group's own metadata sits under the pseudo-field prefix +
						// ".__@THIS@__"; its LABEL flag gives the title (the prefix otherwise),
						// and its flags choose the container style. The result is dereferenced
						// here, so that entry must exist for any prefixed field.
						FieldInfo finfo = object.getFieldInfo(prefix + "." + "__@THIS@__");
						grpParent = createGroup(containers, parent, finfo
								.contains(Flags.Flag.LABEL) ? finfo.get(Flags.Flag.LABEL).toString() : prefix,
								finfo.getFlags());
						// Group contents use their own three-column grid whatever the parent's
						// column count, while the group itself spans all parent columns.
						grpParent.setLayout(new GridLayout(3, false));
						grpParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, cols, 1));
						containers.map.put(prefix, grpParent);

					}
					// Grouped fields go through the overload that fixes RADIO booleans and white
					// bordered text, so the booleanWidget and textStyle passed to this method only
					// reach ungrouped fields.
					createInputField(grpParent, field, object, 3, labelWidth, callback);
				} else {
					createInputField(parent, field, object, cols, labelWidth, callback, booleanWidget, textStyle);
				}
			}
		}

		// Runs after all fields exist, because tab contents sit in ScrolledComposites whose
		// content size must be computed once all children are present.
		containers.pack();
	}

	/**
	 * Chooses the container from GROUP_STYLE: PSHELF or PSHELF_OPEN adds an item to the form's
	 * single PShelf, TAB adds an item to its single CTabFolder, and any other style makes a plain
	 * Group inside parent. The returned composite is where the group's fields are created.
	 */
	protected static Composite createGroup(UIContainers containers, Composite parent, String groupname,
			Flags flags) {
		// A field info without flags is treated as a Flags built from Style.GROUP.
		if (flags == null) {
			flags = new Flags(Flags.Style.GROUP);
		}
		// Only a parent already laid out with GridData is stretched to fill and grab space, so an
		// expanding shelf or tab folder can use the available height.
		GridData gd = parent.getLayoutData() instanceof GridData ? (GridData) parent.getLayoutData() : null;
		if (flags.get(Flags.Flag.GROUP_STYLE) == Flags.Style.PSHELF
				|| flags.get(Flags.Flag.GROUP_STYLE) == Flags.Style.PSHELF_OPEN) {

			PShelfItem item = new PShelfItem(containers.getPShelf(), SWT.NONE);
			// PSHELF_OPEN makes this item the selected one in the shelf; PSHELF leaves the
			// selection as it is.
			if (flags.get(Flags.Flag.GROUP_STYLE) == Flags.Style.PSHELF_OPEN) {
				containers.getPShelf().setSelected(item);
			}
			item.setText(I18Ncaf.t(groupname));
			if (gd != null) {
				gd.horizontalAlignment = GridData.FILL;
				gd.verticalAlignment = GridData.FILL;
				gd.grabExcessHorizontalSpace = true;
				gd.grabExcessVerticalSpace = true;
			}
			return item.getBody();

		} else if (flags.get(Flags.Flag.GROUP_STYLE) == Flags.Style.TAB) {
			CTabItem item = new CTabItem(containers.getTabFolder(), SWT.NONE);
			item.setText(I18Ncaf.t(groupname));
			// Only vertical scrolling is requested; setExpandHorizontal makes the content follow
			// the tab's width, while its height is set later by UIContainers.pack.
			ScrolledComposite scrolledComposite = new ScrolledComposite(containers.getTabFolder(),
					SWT.V_SCROLL);
			Composite content = new Composite(scrolledComposite, 0);
			scrolledComposite.setExpandHorizontal(true);
			scrolledComposite.setContent(content);

			item.setControl(scrolledComposite);
			// Selection is set back to the first tab each time a tab is added, so the finished
			// form opens on its first group.
			containers.getTabFolder().setSelection(0);
			if (gd != null) {
				gd.horizontalAlignment = GridData.FILL;
				gd.verticalAlignment = GridData.FILL;
				gd.grabExcessHorizontalSpace = true;
				gd.grabExcessVerticalSpace = true;
			}
			return content;
		} else {
			Group grp = new Group(parent, SWT.NONE);
			// The Group copies the parent background so it blends into grey or coloured forms.
			grp.setBackground(parent.getBackground());
			grp.setText(I18Ncaf.t(groupname));
			return grp;
		}
	}

	/**
	 * Used for prefixed fields inside groups; fixes RADIO booleans and white bordered text.
	 */
	protected static void createInputField(final Composite parent,
			String field, IAdaptableObject object,
			int cols, int labelWidth,
			IControlCallback callback) {
		createInputField(parent, field, object, cols, labelWidth, callback, BOOLEAN_WIDGET.RADIO,
				TEXT_STYLE.WHITE_BCKGRD_BORDER);
	}

	/**
	 * Picks the widget from the first matching test, so order matters: FIXED_LIST wins over
	 * adapter type, so an integer field with a fixed list becomes a combo; an IntegerAdapter
	 * flagged GUI_READONLY skips the spinner and continues down the list, usually to a read-only
	 * text field.
	 */
	protected static void createInputField(final Composite parent,
			String field, IAdaptableObject object,
			int cols, int labelWidth,
			IControlCallback callback, BOOLEAN_WIDGET booleanWidget, TEXT_STYLE textFieldStyle) {

		if (object.getFieldInfo(field).contains(Flags.Flag.FIXED_LIST)) {
			createCombo(parent, field, object, cols, labelWidth, textFieldStyle);
		}

		else if ((object.getFieldInfo(field).getAdapter() instanceof IntegerAdapter)
				&& !object.getFieldInfo(field).contains(Flags.Flag.GUI_READONLY)) {
			createSpinner(parent, field, object, cols, labelWidth);
		}

		else if (object.getFieldInfo(field).getAdapter() instanceof ListAdapter<?>) {
			createTable(parent, field, object, cols);

		} else if (object.getFieldInfo(field).getAdapter() instanceof RGBAdapter) {
			createRGB(parent, field, object, cols, labelWidth);

		} else if (object.getFieldInfo(field).getAdapter() instanceof BooleanAdapter) {
			// Any value other than TOGGLE and COMBO, RADIO included, produces a checkbox.
			if (BOOLEAN_WIDGET.TOGGLE.equals(booleanWidget)) {
				createToggleButton(parent, field, object, cols, labelWidth);
			} else if (BOOLEAN_WIDGET.COMBO.equals(booleanWidget)) {
				createBooleanCombo(parent, field, object, cols, labelWidth);
			} else {
				createCheckbox(parent, field, object, cols, labelWidth);

			}
		} else if (object.getFieldInfo(field).contains(Flags.Flag.RECTANGLE)) {
			createBoundsUI(parent, field, object, cols, labelWidth, textFieldStyle);

		} else if (object.getFieldInfo(field).contains(Flags.Flag.POINT2D)) {
			createPoint2DUI(parent, field, object, cols, labelWidth, textFieldStyle);

		} else if (object.getFieldInfo(field).contains(Flags.Flag.POINT3D)) {
			createPoint3DUI(parent, field, object, cols, labelWidth, textFieldStyle);
		}

		else if (object.getFieldInfo(field).contains(Flags.Flag.TIME)) {
			createTimeUI(parent, field, object, cols, labelWidth);
		}

		else if (object.getFieldInfo(field).contains(Flags.Flag.RESOLUTION)) {
			createResolution(parent, field, object, cols, labelWidth);

		} else {
			createText(parent, field, object, cols, labelWidth, callback, booleanWidget,
					textFieldStyle);
		}
	}

	/**
	 * Strips the group prefix before translation; "camera.fov" with REMOVE_PREFIX 7 becomes
	 * substring(7) = "fov", which I18Ncaf.t then translates.
	 */
	public static String getLabel(String field, IAdaptableObject element) {
		FieldInfo finfo = element.getFieldInfo(field);
		if (finfo.contains(Flags.Flag.REMOVE_PREFIX)) {
			field = field.substring(finfo.<Integer> get(Flags.Flag.REMOVE_PREFIX));
		}
		return I18Ncaf.t(field);
	}

	/**
	 * The widget spans all columns but one, leaving one cell for the label; with columns = 2 the
	 * span is 1.
	 */
	private static GridData fillColumns(int columns) {
		return new GridData(SWT.FILL, SWT.CENTER, true, false, columns - 1, 1);
	}

	/**
	 * Label first, then a colour combo filling the rest of the row; the RGB adapter is bound to
	 * the combo's inner control.
	 */
	public static ColorCombo createRGB(Composite parent, String field, IAdaptableObject object, int columns,
			int labelWidth) {
		createLabel(parent, field, object, labelWidth);
		ColorCombo combo = new ColorCombo(parent, SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, columns - 1, 1));
		((RGBAdapter) object.getFieldInfo(field).getAdapter()).register(combo.getCombo());
		return combo;
	}

	/**
	 * Tooltips come from the TOOLTIP flag and are added only when that text is non-empty, after
	 * translation.
	 */
	private static void addTooltip(IAdaptableObject object, String field, Control control) {
		String tooltip = object.getFieldInfo(field).<String> get(Flags.Flag.TOOLTIP);
		if (tooltip != null && tooltip.length() > 0) {
			control.setToolTipText(I18Ncaf.t(tooltip));
		}
	}

	/**
	 * The GridData is applied to the button's parent, so ButtonFactory's button must sit in a
	 * container of its own; that container is the control occupying the grid cell.
	 */
	public static void createCheckbox(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth) {
		createLabel(parent, field, object, labelWidth);
		Button button = ButtonFactory.createButton(parent, ButtonFactory.ButtonType.BOOLEAN_CHECKBOX);
		((BooleanAdapter) object.getFieldInfo(field).getAdapter()).register(button);
		button.getParent().setLayoutData(fillColumns(cols));
		addTooltip(object, field, button);

	}

	/**
	 * Same layout as the checkbox, differing only in the button type requested from ButtonFactory.
	 */
	public static void createToggleButton(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth) {
		createLabel(parent, field, object, labelWidth);
		Button button = ButtonFactory.createButton(parent, ButtonFactory.ButtonType.BOOLEAN_TOGGLE);
		((BooleanAdapter) object.getFieldInfo(field).getAdapter()).register(button);
		button.getParent().setLayoutData(fillColumns(cols));
		addTooltip(object, field, button);
	}

	/**
	 * The table sits in a titled group that spans the whole row and grabs vertical space, so lists
	 * take the remaining height; the list adapter receives the viewer together with the field's
	 * flags.
	 */
	private static void createTable(Composite parent, String field, IAdaptableObject object,
			int cols) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(getLabel(field, object));
		group.setLayout(new FillLayout());
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, cols, 1));

		Managed<Table> table = new Managed<Table>();
		Managed<TableViewer> tableViewer = new Managed<TableViewer>();
		// Single, full-row selection with hidden selection highlight and a vertical scrollbar.
		table.set(new Table(group, SWT.SINGLE | SWT.HIDE_SELECTION | SWT.V_SCROLL
				| SWT.FULL_SELECTION));
		// No header row, but cell outlines drawn by the paint listener installed in styleTable.
		styleTable(table.get(), false, true);
		tableViewer.set(new TableViewer(table.get()));
		((ListAdapter<?>) object.getFieldInfo(field).getAdapter()).register(tableViewer.get(),
				object.getFieldInfo(field).getFlags());

	}// createTable()

	/**
	 * Wraps the rectangle widgets in a titled group with a five-column grid matching the layout
	 * built by the other overload.
	 */
	public static void createBoundsUI(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth, TEXT_STYLE textStyle) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(getLabel(field, object));
		group.setLayout(new GridLayout(5, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, cols, 1));

		createBoundsUI(group, field, object, textStyle);
	}

	/**
	 * Creation order fixes grid positions in the five-column layout: width (label + text), height
	 * (label + text) and the link button fill the first row (2 + 2 + 1), and x offset, y offset
	 * and the alignment image fill the second row (2 + 2 + 1).
	 */
	public static void createBoundsUI(Composite parent, String field, IAdaptableObject object,
			TEXT_STYLE textStyle) {

		// The RECTANGLE flag may carry four label names indexed x, y, width, height, matching the
		// component indexes passed to createBoundsTextField.
		String[] fields = object.getFieldInfo(field).get(Flags.Flag.RECTANGLE);

		if (fields == null) {
			fields = new String[] { "X-Offset", "Y-Offset", "Width", "Height" };
		}

		// ------------ column 2 and 3
		createBoundsTextField(parent, field, object, F_WIDTH_HEIGHT, fields, 2, textStyle);
		createBoundsTextField(parent, field, object, F_WIDTH_HEIGHT, fields, 3, textStyle);

		// The link button is tied to components 2 and 3, the width and height.
		Managed<Button> linkBtn = new Managed<Button>(
				ButtonFactory.createButton(parent, ButtonFactory.ButtonType.BOOLEAN_RESOLUTION_LINK));
		linkBtn.get().getParent().setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		((DoubleArrayAdapter) object.getFieldInfo(field).getAdapter()).registerLink(linkBtn.get(), 2, 3);

		// ------------ column 0 and 1
		Text xoffset = createBoundsTextField(parent, field, object, F_OFFSET, fields, 0, textStyle);

		Text yoffset = createBoundsTextField(parent, field, object, F_OFFSET, fields, 1, textStyle);

		// Both offset texts record the link button as an associated control under the
		// "assocControls" data key.
		associatedControl(xoffset, linkBtn.get());
		associatedControl(yoffset, linkBtn.get());

		// The image label's hints are set to the icon's own pixel size so the grid neither
		// stretches nor crops it.
		Managed<Label> imageLabel = new Managed<Label>(WidgetFactory.location(parent, SWT.NONE));
		Image lbl = ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-position_c.svg");
		WidgetFactory.setLabelImage(imageLabel.get(), lbl);
		GridData imageData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		imageData.widthHint = lbl.getImageData().width;
		imageData.heightHint = lbl.getImageData().height;
		imageLabel.get().setLayoutData(imageData);
		((DoubleArrayAdapter) object.getFieldInfo(field).getAdapter()).registerAlign(imageLabel.get(), 4);
		// The tooltip goes on the containing composite, not on each text field.
		addTooltip(object, field, parent);
	}

	/**
	 * Eight grid columns hold one row: the centre button (1), the reset button (1) and three
	 * label-plus-text pairs (3 × 2).
	 */
	private static void createPoint3DUI(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth, TEXT_STYLE textStyle) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(getLabel(field, object));
		group.setLayout(new GridLayout(8, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, cols, 1));

		// The POINT3D flag may carry the three component labels; translated x, y and z offset
		// names are used otherwise.
		String[] fields = object.getFieldInfo(field).get(Flags.Flag.POINT3D);
		if (fields == null) {
			fields = new String[] { I18N.X_OFFSET.value(), I18N.Y_OFFSET.value(), I18N.Z_OFFSET.value() };
		}

		// ------------ column 0 and 1
		final DoubleArrayAdapter daa = ((DoubleArrayAdapter) object.getFieldInfo(field).getAdapter());
		Managed<Button> centerButton = new Managed<Button>(new Button(group, SWT.NONE));
		// The centre button is given the label width so it lines up with the label column of
		// neighbouring rows.
		centerButton.get().setLayoutData(new GridData(labelWidth, -1));
		daa.registerAlign(centerButton.get(), true);
		// On macOS the icon and caption are painted by a paint listener instead of being set
		// through setImage and setText.
		if (Version.getOS().equals(Version.OS.MACOSX)) {
			SWTUtilities.addButtonPaintListener(centerButton.get(),
					ImageRegistry.getPluginImage(Activator.ID, "/icons/center.png"),
					I18N.CENTER.value(),
					group.getFont());
		} else {
			centerButton.get()
					.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/center.png"));
			centerButton.get().setText(I18N.CENTER.value());
		}

		Managed<Button> resetButton = new Managed<Button>(new Button(group, SWT.NONE));
		// This layout data is replaced two statements later by one using the computed width.
		resetButton.get().setLayoutData(new GridData(labelWidth, -1));
		// Width is the text width plus 48 px, but at least 80 px; a caption of 20 px gives 80 and
		// one of 50 px gives 98.
		int width = Math.max(80, 48 + TextUtilities.getStringWidthInPixels(I18N.RESET.value(), resetButton.get()));
		resetButton.get().setLayoutData(new GridData(width, -1));
		if (Version.getOS().equals(Version.OS.MACOSX)) {
			SWTUtilities.addButtonPaintListener(resetButton.get(),
					ImageRegistry.getPluginImage(Activator.ID, "/icons/reset.png"),
					I18N.RESET.value(),
					group.getFont());
		} else {
			resetButton.get()
					.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/reset.png"));
			resetButton.get().setText(I18N.RESET.value());
		}
		resetButton.get().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets every component to zero through the adapter, so the change passes through
				// trySet like a typed value.
				daa.trySet(ZERO.clone());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// not used
			}
		});
		daa.registerAlign(resetButton.get(), false);
		// Component fields use the point field's own flags, so its read-only state, digits and
		// range limits apply to each coordinate.
		createBoundsTextField(group, field, object, object.getFieldInfo(field).getFlags(), fields, 0, textStyle);
		createBoundsTextField(group, field, object, object.getFieldInfo(field).getFlags(), fields, 1, textStyle);
		createBoundsTextField(group, field, object, object.getFieldInfo(field).getFlags(), fields, 2, textStyle);

		addTooltip(object, field, group);
	}

	/**
	 * Six grid columns hold one row: centre button, reset button and two label-plus-text pairs (1
	 * + 1 + 2 × 2).
	 */
	private static void createPoint2DUI(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth, TEXT_STYLE textStyle) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(getLabel(field, object));
		group.setLayout(new GridLayout(6, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, cols, 1));

		String[] fields = object.getFieldInfo(field).get(Flags.Flag.POINT2D);
		if (fields == null) {
			fields = new String[] { I18N.X_OFFSET.value(), I18N.Y_OFFSET.value() };
		}

		// ------------ column 0 and 1
		final DoubleArrayAdapter daa = ((DoubleArrayAdapter) object.getFieldInfo(field).getAdapter());
		Managed<Button> centerButton = new Managed<Button>(new Button(group, SWT.NONE));
		centerButton.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/center.png"));
		centerButton.get().setText(I18N.CENTER.value());
		centerButton.get().setLayoutData(new GridData(labelWidth, -1));
		daa.registerAlign(centerButton.get(), true);

		Managed<Button> resetButton = new Managed<Button>(new Button(group, SWT.NONE));
		resetButton.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/reset.png"));
		resetButton.get().setText(I18N.RESET.value());
		// A fixed 80 px reset button, without the width computation or macOS painting used by the
		// 3D variant.
		resetButton.get().setLayoutData(new GridData(80, -1));
		resetButton.get().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				daa.trySet(ZERO.clone());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// not used
			}
		});
		daa.registerAlign(resetButton.get(), false);
		createBoundsTextField(group, field, object, object.getFieldInfo(field).getFlags(), fields, 0, textStyle);
		createBoundsTextField(group, field, object, object.getFieldInfo(field).getFlags(), fields, 1, textStyle);

		addTooltip(object, field, group);
	}

	/**
	 * Create an optional label and a text field for one component of a double array field
	 * 
	 * @param index
	 *            index of the array component
	 * @return the created text field
	 */
	private static Text createBoundsTextField(Composite parent, String field, IAdaptableObject object,
			Flags flags, String[] fields, int index, TEXT_STYLE textStyle) {
		// With no component name, the text spans two cells instead of label plus text, so the
		// grid's column count still adds up.
		GridData gdLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
		if (fields[index] != null && fields[index].length() > 0) {
			new Label(parent, SWT.NONE).setText(I18Ncaf.t(fields[index]));
		} else {
			gdLabel.horizontalSpan = 2;
		}
		Managed<Text> text = new Managed<Text>(createText(parent, textStyle, gdLabel));
		// Read-only state comes from the flags passed in, which for rectangles are the shared
		// width/height or offset flags rather than the field's own flags.
		text.get().setEditable(!flags.contains(Flags.Flag.GUI_READONLY));

		((DoubleArrayAdapter) object.getFieldInfo(field).getAdapter()).register(text.get(), index);

		// Inside a Group the text is associated with every child existing at this moment, itself
		// and earlier widgets included; elsewhere it is associated only with its parent.
		if (parent instanceof Group) {
			Arrays.stream(parent.getChildren()).forEach(c -> associatedControl(text.get(), c));
		} else {
			associatedControl(text.get(), parent);
		}
		// Verification also comes from the flags passed in, so rectangle sizes get a zero minimum
		// that offsets do not.
		addVerifyListeners(flags, text);
		return text.get();
	}

	/**
	 * Uses the same width hint and indent as createLabel, so hyperlink and plain labels line up in
	 * one column.
	 */
	private static void newHyperlink(Composite parent, String field, IAdaptableObject object,
			int labelWidth, IHyperlinkListener hyperlinkListener) {
		Managed<Hyperlink> hyperlink = new Managed<Hyperlink>(new Hyperlink(parent, SWT.NONE));
		GridData gd;
		hyperlink.get().setLayoutData(gd = new GridData(labelWidth, -1));
		gd.horizontalIndent = H_INDENT;
		hyperlink.get().setText(getLabel(field, object));
		hyperlink.get().setUnderlined(true);
		hyperlink.get().setBackground(parent.getBackground());
		addTooltip(object, field, hyperlink.get());
		hyperlink.addHyperLinkListener(hyperlinkListener);
	}

	/**
	 * A LINK flag holds a handler class that is instantiated once per label; clicking the link
	 * calls its handleSelection with the hyperlink, the element and the field. If instantiation
	 * fails, the error is logged and nothing is added to parent, so the row has no label cell.
	 */
	private static void createLabel(Composite parent, String field, IAdaptableObject element,
			int width) {
		if (element.getFieldInfo(field).contains(Flags.Flag.LINK)) {
			try {
				final Class<? extends ISelectionHandler> cls = element.getFieldInfo(field).<Class<? extends ISelectionHandler>> get(Flags.Flag.LINK);
				final ISelectionHandler handler = cls.newInstance();
				newHyperlink(parent, field, element, width, new IHyperlinkListener() {

					@Override
					public void linkExited(HyperlinkEvent e) {
						// not used
					}

					@Override
					public void linkEntered(HyperlinkEvent e) {
						// not used
					}

					@Override
					public void linkActivated(HyperlinkEvent e) {
						handler.handleSelection((Control) e.getSource(), element, field);
					}
				});
			} catch (Throwable t) {
				log.severe("Could not create link handler - PLEASE REPORT", t);
			}

		} else {
			Label label = new Label(parent, SWT.NONE);
			GridData gd;
			label.setLayoutData(gd = new GridData(width, -1));
			gd.horizontalIndent = H_INDENT;
			label.setText(getLabel(field, element));

			// Only on Windows is the label background copied from the parent.
			if (Version.getOS() == Version.OS.WINDOWS) {
				label.setBackground(parent.getBackground());
			}
			addTooltip(element, field, label);
		}
	}

	/**
	 * Without FIXED_MAXIMUM or FIXED_MINIMUM the spinner accepts the full int range. The maximum
	 * is set before the minimum.
	 */
	private static Control createSpinner(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth) {
		createLabel(parent, field, object, labelWidth);

		Managed<Spinner> spinner = new Managed<Spinner>(new Spinner(parent, SWT.BORDER));
		if (object.getFieldInfo(field).contains(Flags.Flag.FIXED_MAXIMUM)) {
			spinner.get().setMaximum(object.getFieldInfo(field).<Number> get(Flags.Flag.FIXED_MAXIMUM).intValue());
		} else {
			spinner.get().setMaximum(Integer.MAX_VALUE);
		}
		if (object.getFieldInfo(field).contains(Flags.Flag.FIXED_MINIMUM)) {
			spinner.get().setMinimum(object.getFieldInfo(field).<Number> get(Flags.Flag.FIXED_MINIMUM).intValue());
		} else {
			spinner.get().setMinimum(Integer.MIN_VALUE);
		}
		// DIGITS makes the spinner show a decimal point; the int value stays the raw adapter
		// value.
		if (object.getFieldInfo(field).contains(Flags.Flag.DIGITS)) {
			spinner.get().setDigits(object.getFieldInfo(field).<Integer> get(Flags.Flag.DIGITS));
		}
		// Page steps are one whole unit: digits = 2 gives a page increment of 100 shown as 1.00,
		// while the arrow step of 1 shows as 0.01.
		spinner.get().setPageIncrement((int) Math.pow(10, spinner.get().getDigits()));
		spinner.get().setIncrement(1);
		// Replaced by the fillColumns layout data set after registration.
		spinner.get().setLayoutData(new GridData(GridData.FILL, -1, true, false));
		((IntegerAdapter) object.getFieldInfo(field).getAdapter()).register(spinner.get());
		spinner.get().setLayoutData(fillColumns(cols));
		addTooltip(object, field, spinner.get());
		return spinner.get();
	}

	/**
	 * Delegates to ResolutionUI, with a minimum of 1 and a maximum of Integer.MAX_VALUE unless
	 * FIXED_MINIMUM or FIXED_MAXIMUM say otherwise.
	 */
	private static void createResolution(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth) {
		createLabel(parent, field, object, labelWidth);

		int min = object.getFieldInfo(field).contains(Flags.Flag.FIXED_MINIMUM) ? object.getFieldInfo(field).<Number> get(Flags.Flag.FIXED_MINIMUM).intValue() : 1;
		int max = object.getFieldInfo(field).contains(Flags.Flag.FIXED_MAXIMUM) ? object.getFieldInfo(field).<Number> get(Flags.Flag.FIXED_MAXIMUM).intValue() : Integer.MAX_VALUE;
		// The RESOLUTION flag holds an IFixedListProvider whose items must be an Integer[] at
		// runtime, or the cast throws ClassCastException.
		Integer items[] = (Integer[]) object.getFieldInfo(field).<IFixedListProvider> get(Flags.Flag.RESOLUTION).getItems();
		// Exactly two items give the initial width and height, e.g. {1920, 1080} becomes [1920,
		// 1080]; any other count gives null.
		int[] initialValue = items != null && items.length == 2 ? new int[] { items[0], items[1] } : null;
		ResolutionUI resolution = new ResolutionUI(initialValue, min, max);
		resolution.createControl(parent, null);
		((IntegerArrayAdapter) object.getFieldInfo(field).getAdapter()).registerResolution(resolution);
	}

	/** See {@link IFixedListProvider} for options.
	 * <li>If FIXED_LIST is an Object[], form a combo with the array contents
	 * <li>If FIXED_LIST is instance of IFixedListProvider, take its labels and follow its updates
	 * 
	 * @param parent
	 * @param field
	 * @param object
	 * @param cols
	 * @param style
	 * @return the combo control
	 */
	public static Control createCombo(final Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth, TEXT_STYLE style) {
		// Fixed lists are always read-only combos, so a GUI_READONLY flag here is logged with a
		// fresh Throwable for its stack trace and then ignored.
		createLabel(parent, field, object, labelWidth);

		FieldInfo fi = object.getFieldInfo(field);
		if (fi.contains(Flags.Flag.GUI_READONLY)) {
			log.severe("fixed list field with read only attribute - please report", new Throwable());
		}

		// An Image[] under IMAGE selects an icon combo; labels come from the provider or from a
		// String[] FIXED_LIST, and images are matched by index, so the image array must be at
		// least as long as the labels.
		if (fi.get(Flags.Flag.IMAGE) instanceof Image[]) {
			AbstractAdapter<?> adapter = object.getFieldInfo(field).getAdapter();
			Managed<CBCombo> combo = new Managed<CBCombo>(new CBCombo(parent, SWT.BORDER | SWT.READ_ONLY));
			Object items = fi.get(Flags.Flag.FIXED_LIST);
			String[] strings = items instanceof IFixedListProvider ? ((IFixedListProvider) items).getLabels()
					: (String[]) items;
			Image[] images = object.getFieldInfo(field).get(Flags.Flag.IMAGE);
			for (int i = 0; i < strings.length; i++) {
				combo.get().add(strings[i], images[i]);
			}
			// Only String and Enum adapters can drive the icon combo; any other adapter type
			// throws IllegalArgumentException.
			if (adapter instanceof StringAdapter) {
				((StringAdapter) adapter).register(combo.get());
			} else if (adapter instanceof EnumAdapter) {
				((EnumAdapter) adapter).register(combo.get());
			} else {
				throw new IllegalArgumentException(
						"Unsupported adapter type:" + adapter.getClass().getName());
			}
			combo.get().setLayoutData(fillColumns(cols));
			addTooltip(object, field, combo.get());
			return combo.get();
		} else {
			AbstractAdapter<?> adapter = object.getFieldInfo(field).getAdapter();
			// The last argument requests the grey borderless look when the form uses
			// GREY_BCKGRD_NO_BORDER.
			final ComboWrapper cw = ComboWrapper.createCBCombo(parent, SWT.READ_ONLY,
					style == TEXT_STYLE.GREY_BCKGRD_NO_BORDER);
			Object items = fi.get(Flags.Flag.FIXED_LIST);
			if (items instanceof IFixedListProvider) {
				IFixedListProvider listProvider = (IFixedListProvider) items;
				cw.setItems(I18Ncaf.ta(listProvider.getLabels()));
				IFixedListListener listFixedListListener = new IFixedListListener() {
					@Override
					public void listUpdated(String[] list) {
						list = I18Ncaf.ta(list);
						int selectedText = ArrayUtilities.firstIndexOfEquals(list, cw.getText());
						cw.setItems(list);
						cw.select(selectedText >= 0 ? selectedText : 0);
						// A synthetic Selection event lets registered listeners, such as the
						// adapter, pick up a selection that changed because the list was replaced.
						cw.notifyListeners(SWT.Selection, new Event()); // in case the selection changed
						// this is needed if the new list does not contain the last selected value
					}
				};
				listProvider.addListener(listFixedListListener);
				// The provider listener is removed when the combo is disposed, so the provider
				// stops calling into a disposed widget.
				cw.addDisposeListener(new DisposeListener() {

					@Override
					public void widgetDisposed(DisposeEvent e) {
						listProvider.removeListener(listFixedListListener);
					}
				});
			} else { // assume if not listProvider, then fixed array
				// Plain arrays are translated once and never updated afterwards.
				cw.setItems(I18Ncaf.ta(items));
			}

			if (adapter instanceof StringAdapter) {
				((StringAdapter) adapter).register(cw);
			} else if (adapter instanceof EnumAdapter) {
				((EnumAdapter) adapter).register(cw);
			} else if (adapter instanceof ObjectAdapter) {
				((ObjectAdapter) adapter).register(cw, (IFixedListProvider) items);
			} else {
				throw new IllegalArgumentException(
						"Unsupported adapter type:" + adapter.getClass().getName());
			}

			cw.setLayoutData(fillColumns(cols));
			addTooltip(object, field, cw.getControl());
			return cw.getControl();
		}
	}// createCombo

	/** Create an input field (text) for simple types
	 * <ul>
	 * <li>Number (IntegerAdapter, DoubleAdapter, FloatAdapter)
	 * <li>String
	 * <li>Enum
	 * <ul>
	 * 
	 * @param parent
	 * @param field
	 * @param object
	 * @return the text field
	 */
	public static Control createText(final Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth, IControlCallback callback) {
		// Convenience overload with RADIO booleans and white bordered text.
		return createText(parent, field, object, cols, labelWidth, callback, BOOLEAN_WIDGET.RADIO, TEXT_STYLE.WHITE_BCKGRD_BORDER);
	}

	/**
	 * The grey style wraps the Text in a Canvas with zero margins, both painted with the
	 * foreground-1 colour, and the given GridData goes on the Canvas; otherwise it goes on a
	 * bordered Text placed directly in parent.
	 */
	private static Text createText(final Composite parent, TEXT_STYLE textFieldStyle, GridData gd) {
		if (TEXT_STYLE.GREY_BCKGRD_NO_BORDER.equals(textFieldStyle)) {
			Canvas c = new Canvas(parent, SWT.NONE);
			c.setLayoutData(gd);
			GridLayout gl = new GridLayout();
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			c.setLayout(gl);

			int style = TEXT_STYLE.GREY_BCKGRD_NO_BORDER.equals(textFieldStyle) ? SWT.NONE : SWT.BORDER;
			Text text = new Text(c, style);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			text.setBackground(ColorRegistry.getForeground1Color());
			c.setBackground(ColorRegistry.getForeground1Color());
			// add 4 pixels of margin to the computed text height

			gd.heightHint = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).y + 4;
			return text;
		} else {
			Text text = new Text(parent, SWT.BORDER);
			text.setLayoutData(gd);
			return text;
		}

	}

	/**
	 * Builds the label, the text and any trailing browse or handler button, then binds the text to
	 * the adapter according to its type and adds verification and drop support. Missing flags or a
	 * missing adapter fail immediately with NullPointerException naming the field.
	 */
	public static Control createText(final Composite parent, String field, IAdaptableObject element,
			int cols, int labelWidth, IControlCallback callback, BOOLEAN_WIDGET booleanWidget, TEXT_STYLE textFieldStyle) {
		final Flags flags = element.getFieldInfo(field).getFlags();
		if (flags == null) {
			throw new NullPointerException("No flags for:" + field);
		}
		final AbstractAdapter<?> adapter = element.getFieldInfo(field).getAdapter();
		if (adapter == null) {
			throw new NullPointerException("No adapter for:" + field);
		}

		final Managed<Text> text = new Managed<Text>();

		createLabelOrLink(parent, field, element, labelWidth);
		// fillColumns(cols - 1) spans cols - 2, leaving a cell for a trailing button; with cols =
		// 3 that is label 1, text 1, button 1. Branches without a button reset the span to cols -
		// 1.
		GridData gd = fillColumns(cols - 1);

		text.set(createText(parent, textFieldStyle, gd));
		// Read-only texts still show the value; later, text-selection listeners are added only for
		// editable ones.
		text.get().setEditable(!flags.contains(Flags.Flag.GUI_READONLY));
		// The callback sees the text before any adapter registration, so it can configure the
		// widget first.
		if (callback != null) {
			callback.configure(element, field, text.get());
		}

		// NaN marks an unset bound and -1 marks unset digits.
		double rangeMin = Double.NaN, rangeMax = Double.NaN;
		int digits = -1;

		if (flags.contains(Flags.Flag.FIXED_MINIMUM)) {
			rangeMin = flags.<Number> get(Flags.Flag.FIXED_MINIMUM).doubleValue();
		}
		if (flags.contains(Flags.Flag.FIXED_MAXIMUM)) {
			rangeMax = flags.<Number> get(Flags.Flag.FIXED_MAXIMUM).doubleValue();
		}
		if (flags.contains(Flags.Flag.DIGITS)) {
			digits = flags.<Integer> get(Flags.Flag.DIGITS);
		}

		// A range is used when either bound is set; with only FIXED_MINIMUM 0, rangeMin is 0 and
		// rangeMax stays NaN, and both are passed to the adapter.
		boolean range = Double.isNaN(rangeMin) && Double.isNaN(rangeMax) ? false : true;

		if (adapter instanceof StringAdapter) {
			((StringAdapter) adapter).register(text.get());
		}

		else if (adapter instanceof DoubleAdapter) {
			if (range) {
				if (digits >= 0) {
					((DoubleAdapter) adapter).register(text.get(), new NumberAdapter.DigitsSetText(digits), rangeMin,
							rangeMax);
				} else {
					((DoubleAdapter) adapter).register(text.get(), rangeMin, rangeMax);
				}
			} else {
				if (digits >= 0) {
					((DoubleAdapter) adapter).register(text.get(), new NumberAdapter.DigitsSetText(digits));
				} else {
					((DoubleAdapter) adapter).register(text.get());
				}
			}
		} else if (adapter instanceof FloatAdapter) {
			if (range) {
				if (digits >= 0) {
					((FloatAdapter) adapter).register(text.get(), new NumberAdapter.DigitsSetText(digits), rangeMin,
							rangeMax);
				} else {
					((FloatAdapter) adapter).register(text.get(), rangeMin, rangeMax);
				}
			} else {
				if (digits >= 0) {
					((FloatAdapter) adapter).register(text.get(), new NumberAdapter.DigitsSetText(digits));
				} else {
					((FloatAdapter) adapter).register(text.get());
				}
			}
		} else if (adapter instanceof IntegerAdapter) {
			// Integer fields honour the range, but DIGITS does not change their registration.
			if (range) {
				((IntegerAdapter) adapter).register(text.get(), rangeMin, rangeMax);
			} else {
				((IntegerAdapter) adapter).register(text.get());
			}
		} else if (adapter instanceof EnumAdapter) {
			// Enum must be represented by Combo
			text.get().setText(I18Ncaf.t(((EnumAdapter<?>) adapter).get()));
		} else {
			// The message lists the adapter's whole type hierarchy to show which class failed to
			// match.
			throw new IllegalArgumentException(
					"Unsupported adapter type:" + TextUtilities
							.toString(ClassUtilities.getTypeHierarchy(adapter.getClass())));
		}

		// The modify listener only toggles the invalid-path decoration. The browse button opens a
		// save dialog seeded with the file name of the current value, filtered by the String[]
		// formats in FS_FILE_SAVE; cancelling returns null and leaves the value unchanged.
		if (flags.contains(Flags.Flag.FS_FILE_SAVE)) {
			text.addModifyListener(new FileSaveModifyListener(text.get()));
			newBrowseButton(parent, adapter, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					File savedFile = FileSaveDialogs.saveAs(
							((Control) e.getSource()).getShell(),
							getPrefKey(flags, field), null,
							TextUtilities.getFileName((String) adapter.get()),
							getWindowTitle(flags, field),
							new FileFormats((String[]) flags.get(Flags.Flag.FS_FILE_SAVE)));
					if (savedFile != null) {
						adapter.trySet(savedFile.getAbsolutePath());
					}
				}
			});

		} else if (flags.contains(Flags.Flag.FS_FILE_OPEN)) {
			// Like the save branch but with an open dialog and no path decoration.
			newBrowseButton(parent, adapter, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					File selectedFile = FileSelectDialogs.selectFile(
							((Control) e.getSource()).getShell(),
							getPrefKey(flags, field), null,
							TextUtilities.getFileName((String) adapter.get()),
							getWindowTitle(flags, field),
							new FileFormats((String[]) flags.get(Flags.Flag.FS_FILE_OPEN)));
					if (selectedFile != null) {
						adapter.trySet(selectedFile.getAbsolutePath());
					}
				}
			});

		} else if (flags.get(Flags.Flag.BUTTON) instanceof Class) {
			try {
				createButton(parent, field, element, cols, flags, text, ((Class<ISelectionHandler>) flags
						.<Class<?>> get(Flags.Flag.BUTTON)).newInstance());
			} catch (Throwable t) {
				log.severeNoDialog(t);
				gd.horizontalSpan = cols - 1;
			}
		} else if (flags.get(Flags.Flag.BUTTON) instanceof ISelectionHandler) {
			try {
				createButton(parent, field, element, cols, flags, text, flags.get(Flags.Flag.BUTTON));
			} catch (Throwable t) {
				log.severeNoDialog(t);
				gd.horizontalSpan = cols - 1;
			}
		} else if (flags.contains(Flags.Flag.FS_DIRECTORY)) {

			// ------------------ LISTEN + EVALUATE
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					adapter.trySet(((Text) e.getSource()).getText());
				}
			});

			// ------------------ BUTTON
			newBrowseButton(parent, adapter, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The folder dialog starts at the folder named by the current text.
					File initialValue = null;
					String valueString = text.get().getText();
					if (valueString != null) {
						initialValue = new File(valueString);
					}
					File selectedDirectory = FileSelectDialogs.selectFolder(
							((Control) event.getSource()).getShell(),
							getPrefKey(flags, field), initialValue,
							getWindowTitle(flags, field));
					if (selectedDirectory != null) {
						adapter.trySet(selectedDirectory.getAbsolutePath());
					}
				}
			});

		} else if (flags.contains(Flags.Flag.WS_FILE)) {
			// ------------------ LISTEN + EVALUATE
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					adapter.trySet(((Text) e.getSource()).getText());
				}
			});
			// For path-resolving elements a FileExistsMarker verifies input and is initialised
			// with the current text.
			if (element instanceof IPathResolver) {
				FileExistsMarker fem = new FileExistsMarker((IPathResolver) element);
				text.addVerifyListener(fem);
				fem.init(text.get());
			}

			// ------------------ BUTTON
			newBrowseButton(parent, adapter, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The dialog starts at the resource named by the current value; if that does
					// not resolve or does not exist, it starts at the resolver's default
					// container, or at the workspace root for other elements.
					IResource initialValue = getResource(element, field);
					if (initialValue == null || !initialValue.exists()) {
						initialValue = element instanceof IPathResolver
								? ((IPathResolver) element).defaultContainer()
								: WorkspaceResources.getWorkspaceRoot();
					}
					WorkspaceFileDialog wfd = new WorkspaceFileDialog(
							((Button) event.getSource()).getShell(),
							SWT.SINGLE, getWindowTitle(flags, field),
							ResourcesPlugin.getWorkspace()
									.getRoot(),
							initialValue, (String[]) flags.get(Flags.Flag.WS_FILE));
					// WS_DIRECTORY alongside WS_FILE also lets directories be chosen.
					wfd.setAllowDirectories(flags.contains(Flags.Flag.WS_DIRECTORY));
					if (wfd.open() == Window.OK) {
						IResource selectedFile = wfd.getSingleResult();
						// A path resolver stores the selection in its own string form, other
						// elements store the full workspace path, and an OK without a result
						// clears the value to "".
						if (selectedFile != null) {
							if (element instanceof IPathResolver) {
								adapter.trySet(((IPathResolver) element).toString(selectedFile));
							} else {
								adapter.trySet(TextUtilities.toString(selectedFile.getFullPath()));

							}
						} else {
							adapter.trySet("");
						}
					}
				}
			});

			// Unless NO_PREVIEW is set and if the extensions in WS_FILE can be previewed, an empty
			// label fills the label column and a bordered 72 px high preview label spans the rest
			// of the next row.
			if (!flags.contains(Flags.Flag.NO_PREVIEW)
					&& PreviewFactory
							.canPreview((String[]) flags.get(Flags.Flag.WS_FILE))) {
				new Label(parent, SWT.NONE);
				Label label = new Label(parent, SWT.BORDER);
				GridData gdl = new GridData(SWT.FILL, -1, true, false,
						cols - 1, 1);
				gdl.heightHint = 72;
				gdl.horizontalIndent = H_INDENT;
				label.setLayoutData(gdl);

				DeferredLoader loader = new DeferredLoader(label, getFile(element, field));
				// The PreviewUpdater reloads the preview whenever the adapter redraws, so the
				// image follows the field's value.
				element.getFieldInfo(field).getAdapter()
						.register(new PreviewUpdater(label, loader, element, field));
			}

		} else if (flags.contains(Flags.Flag.WS_DIRECTORY)) {
			// ------------------ LISTEN + EVALUATE
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					adapter.trySet(((Text) e.getSource()).getText());
				}
			});

			if (element instanceof IPathResolver) {
				text.addVerifyListener(new FileExistsMarker((IPathResolver) element));
			}

			// ------------------ BUTTON
			newBrowseButton(parent, adapter, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					IResource initialValue = getResource(element, field);
					if (initialValue == null || !initialValue.exists()) {
						initialValue = element instanceof IPathResolver
								? ((IPathResolver) element).defaultContainer()
								: WorkspaceResources.getWorkspaceRoot();
					}
					WorkspaceContainerDialog wfd = new WorkspaceContainerDialog(
							((Button) event.getSource()).getShell(),
							ResourcesPlugin.getWorkspace()
									.getRoot(),
							true, getWindowTitle(flags, field));
					// The dialog can only preselect containers, so a file value starts the dialog
					// at its parent folder.
					if (!(initialValue instanceof IContainer)) {
						initialValue = initialValue.getParent();
					}
					wfd.setInitialElementSelections(
							Collections.singletonList(initialValue));
					if (wfd.open() == Window.OK) {
						Object[] result = wfd.getResult();
						// Only a Path result is used; it is turned into a container, which a path
						// resolver then stores in its own string form.
						if (result.length > 0 && result[0] instanceof Path) {
							String path = ((Path) result[0]).toPortableString();
							IContainer selectedContainer = (IContainer) WorkspaceResources.toIContainer(path, false);
							if (element instanceof IPathResolver) {
								adapter.trySet(((IPathResolver) element)
										.toString(selectedContainer));
							} else {
								adapter.trySet(selectedContainer.getFullPath().toPortableString());
							}
						}
					}
				}
			});
		} else {
			// With no trailing button, the text spans every column after the label.
			gd.horizontalSpan = cols - 1;
		}
		addTooltip(element, field, text.get());
		addVerifyListeners(element.getFieldInfo(field).getFlags(), text);
		// File-dialog fields take dropped files or text; path-resolving elements take workspace
		// resources, files or text resolved through the resolver; all others take plain text. Only
		// the first dropped string is used.
		if (flags.contains(Flags.Flag.FS_FILE_OPEN) || flags.contains(Flags.Flag.FS_FILE_SAVE)) {
			addFileDropListener(text.get(), element, adapter);
		} else if (doAddResourceDropListener(element)) {
			addResourceDropListener(text.get(), element, adapter);
		} else {
			new CBDropTarget(text.get(), DND.DROP_COPY | DND.DROP_MOVE, TextTransfer.getInstance()) {

				@Override
				public void drop(DropTargetEvent event) {
					String[] strings = getStrings(event);
					if (strings.length > 0) {
						adapter.trySet(strings[0]);
					}
				}
			};

		}
		if (!flags.contains(Flags.Flag.GUI_READONLY)) {
			SWTUtilities.addListenersForTextSelection(text.get());
		}
		return text.get();

	}// createText(...)

	/**
	 * Read-only combo bound to the boolean adapter, with a label or workspace-file hyperlink
	 * before it.
	 */
	private static Control createBooleanCombo(Composite parent, String field, IAdaptableObject object,
			int cols, int labelWidth) {
		BooleanAdapter adapter = (BooleanAdapter) object.getFieldInfo(field).getAdapter();

		createLabelOrLink(parent, field, object, labelWidth);
		Managed<CBCombo> combo = new Managed<CBCombo>();
		combo.set(new CBCombo(parent, SWT.READ_ONLY));
		adapter.register(combo.get());

		addTooltip(object, field, combo.get());
		addVerifyListeners(object.getFieldInfo(field).getFlags(), combo);

		combo.get().setLayoutData(fillColumns(cols));
		return combo.get();
	}

	/**
	 * Shows a hyperlink that opens the field's file in an editor when the field is a workspace
	 * file, a workbench page is active and no LINK handler is set; a WS_FILE extension list
	 * containing "png" turns this off. Otherwise createLabel handles plain and LINK labels.
	 */
	private static void createLabelOrLink(Composite parent, String field, IAdaptableObject element,
			int labelWidth) {
		final Flags flags = element.getFieldInfo(field).getFlags();
		boolean link = flags.contains(Flags.Flag.WS_FILE) && WorkbenchUtilities.getActivePage() != null
				&& !flags.contains(Flags.Flag.LINK);
		if (flags.get(Flags.Flag.WS_FILE) != null &&
				ArrayUtilities.containsEquals((Object[]) flags.get(Flags.Flag.WS_FILE), "png")) {
			link = false;
		}

		if (link) {
			newHyperlink(parent, field, element, labelWidth, new IHyperlinkListener() {

				@Override
				public void linkExited(HyperlinkEvent e) {
					// not used
				}

				@Override
				public void linkEntered(HyperlinkEvent e) {
					// not used
				}

				@Override
				public void linkActivated(HyperlinkEvent e) {
					// The page and file are looked up again at click time, and nothing opens if
					// either is missing or the file does not exist; editor errors are only logged
					// as warnings.
					IWorkbenchPage page = WorkbenchUtilities.getActivePage();
					IFile file = getFile(element, field);
					if (file != null && file.exists() && page != null) {
						try {
							EditorUtilities.openEditor(page, file, true);
						} catch (Exception e1) {
							log.warning(e1);
						}
					}
				}
			});

		} else {
			createLabel(parent, field, element, labelWidth);
		}
	}

	/** Create widgets for push button. Expands existing text object passed (composite previously created for text field)
	 * by one column to have an extra column for the push button.
	 * 
	 * @param parent
	 * @param field
	 * @param element
	 * @param cols
	 * @param flags
	 * @param text
	 *            the text which will be expanded
	 * @param handler
	 *            the button handler
	 */
	private static void createButton(Composite parent, String field, IAdaptableObject element,
			int cols, Flags flags, Managed<Text> text, ISelectionHandler handler) {

		// The text spans cols - 2 so the button cell fits in the same row.
		text.get().setLayoutData(fillColumns(cols - 1));
		Composite cButton = new Composite(parent, SWT.NONE);
		// The button composite takes only its natural width; its GridLayout adds the right margin
		// and no vertical margin.
		cButton.setLayoutData(new GridData(GridData.FILL, -1, false, false));
		GridLayout gl = new GridLayout(1, true);
		gl.marginRight = H_INDENT;
		gl.marginHeight = 0;
		cButton.setLayout(gl);
		Managed<Button> button = new Managed<Button>(new Button(cButton, SWT.NONE));
		// The button caption is the translation of the handler object.
		button.get().setText(I18Ncaf.t(handler));
		button.get().setLayoutData(new GridData(GridData.FILL, -1, true, false));
		// ButtonListener passes the button, element and field to the handler on both selection and
		// default selection.
		button.addSelectionListener(new ButtonListener(element, field, handler));

		associatedControl(text.get(), button.get());

		// Same preview row as the WS_FILE branch, decided only by whether the WS_FILE extensions
		// can be previewed.
		if (PreviewFactory.canPreview((String[]) flags.get(Flags.Flag.WS_FILE))) {
			new Label(parent, SWT.NONE);
			Label label = new Label(parent, SWT.BORDER);
			GridData gdl = new GridData(SWT.FILL, -1, true, false, cols - 1, 1);
			gdl.heightHint = 72;
			gdl.horizontalIndent = H_INDENT;
			label.setLayoutData(gdl);
			DeferredLoader loader = new DeferredLoader(label, getFile(element, field));
			element.getFieldInfo(field).getAdapter()
					.register(new PreviewUpdater(label, loader, element, field));
		}
	}

	/**
	 * Checks by name only the interfaces declared directly by the element's class, so a subclass
	 * of an IPathResolver implementer returns false even though it is an instance of
	 * IPathResolver.
	 */
	private static boolean doAddResourceDropListener(IAdaptableObject element) {
		for (Class<?> i : element.getClass().getInterfaces()) {
			if (i.getName()
					.equals("org.welrano.caf.IPathResolver")) {
				return true;
			}
		}
		return false;
	}

	private static void addResourceDropListener(Control sectionPage, final IAdaptableObject element,
			final AbstractAdapter<?> adapter) {
		// Without a workspace root no drop target is installed, and the text falls back to having
		// none at all.
		if (WorkspaceResources.getWorkspaceRoot() == null) {
			return;
		}
		new CBDropTarget(sectionPage, DND.DROP_COPY | DND.DROP_MOVE, ResourceTransfer.getInstance(),
				FileTransfer.getInstance(), TextTransfer.getInstance()) {

			@Override
			public void drop(DropTargetEvent event) {
				String[] strings = getStrings(event);
				if (strings.length > 0) {
					// The first dropped string is resolved through the element's resolver and
					// stored in the resolver's string form; the cast relies on the check in
					// doAddResourceDropListener.
					adapter.trySet(((IPathResolver) element)
							.toString(((IPathResolver) element).resolve(strings[0])));
				}
			}
		};

	}

	private static void addFileDropListener(final Control control, final IAdaptableObject element,
			final AbstractAdapter<?> adapter) {
		new CBDropTarget(control, DND.DROP_COPY | DND.DROP_MOVE, FileTransfer.getInstance(),
				TextTransfer.getInstance()) {

			@Override
			public void drop(DropTargetEvent event) {
				String[] strings = getStrings(event);
				if (strings.length > 0) {
					adapter.trySet(strings[0]);
				}
			}
		};

	}

	/**
	 * The button stores its adapter as widget data and keeps its natural width in the last grid
	 * cell.
	 */
	private static void newBrowseButton(Composite parent, AbstractAdapter<?> adapter,
			SelectionListener selectionListener) {
		Managed<Button> button = new Managed<Button>(new Button(parent, SWT.NONE));
		button.get().setData(adapter);
		button.get().setText(ControlDecorations.BROWSE);
		button.addSelectionListener(selectionListener);
		button.get().setLayoutData(new GridData(GridData.FILL, -1, false, false));
	}

	/**
	 * Key handed to the file dialogs: the PREF_KEY flag when present, otherwise the field name.
	 */
	static String getPrefKey(Flags flags, String field) {
		return flags.contains(Flags.Flag.PREF_KEY)
				? flags.<String> get(Flags.Flag.PREF_KEY)
				: field;
	}

	/**
	 * A null field value resolves ".". With a path resolver the result is cast to IFile, so the
	 * resolver must return a file for this field.
	 */
	static IFile getFile(IAdaptableObject element, String field) {
		Object initialObj = element.getFieldInfo(field).get();
		String pathVal = initialObj == null ? "." : initialObj.toString();
		IFile initialFile = element instanceof IPathResolver
				? (IFile) ((IPathResolver) element).resolve(pathVal)
				: WorkspaceResources.toIFile(pathVal, false);
		return initialFile;

	}

	/**
	 * Like getFile without the IFile cast, so containers are returned too.
	 */
	public static IResource getResource(IAdaptableObject element, String field) {
		Object initialObj = element.getFieldInfo(field).get();
		String pathVal = initialObj == null ? "." : initialObj.toString();
		IResource resource = element instanceof IPathResolver
				? ((IPathResolver) element).resolve(pathVal)
				: WorkspaceResources.toIResource(pathVal, false);
		return resource;
	}

	/**
	 * Fills horizontally across numColumns without vertical grab, e.g. fillHorizontal(2) spans two
	 * cells.
	 */
	public static GridData fillHorizontal(int numColumns) {
		return new GridData(SWT.FILL, -1, true, false, numColumns, 1);
	}

	public static GridData fillBoth(int numColumns) {
		return new GridData(SWT.FILL, SWT.FILL, true, true, numColumns, 1);
	}

	/**
	 * GREY_BCKGRD_NO_BORDER selects the Canvas-wrapped text and the grey combo wrapper; the other
	 * value gives bordered widgets.
	 */
	public enum TEXT_STYLE {
		WHITE_BCKGRD_BORDER, GREY_BCKGRD_NO_BORDER
	}

	/**
	 * INTEGER adds the integer verifier only without DIGITS; FLOAT or DIGITS adds the float
	 * verifier, so a DIGITS field accepts decimals even if flagged INTEGER. Length, charset,
	 * minimum and maximum verifiers are added independently, so several can apply at once.
	 */
	public static void addVerifyListeners(Flags flags, Managed<?> control) {
		if (flags.contains(Flags.Flag.INTEGER) && !flags.contains(Flags.Flag.DIGITS)) {
			control.addVerifyListener(InputVerifiers.TEXT_INTEGER);
		}
		if (flags.contains(Flags.Flag.FLOAT) || flags.contains(Flags.Flag.DIGITS)) {
			control.addVerifyListener(InputVerifiers.TEXT_FLOAT);
		}
		if (flags.contains(Flags.Flag.FIXED_LENGTH)) {
			control.addVerifyListener(
					InputVerifiers.textLength(flags.<Integer> get(Flags.Flag.FIXED_LENGTH)));
		}
		if (flags.contains(Flags.Flag.FIXED_CHARSET)) {
			control.addVerifyListener(
					InputVerifiers
							.textCharRange(flags.get(Flags.Flag.FIXED_CHARSET).toString()));
		}
		if (flags.contains(Flags.Flag.FIXED_MINIMUM)) {
			control.addVerifyListener(
					InputVerifiers.minValue(flags.<Number> get(Flags.Flag.FIXED_MINIMUM)));
		}
		if (flags.contains(Flags.Flag.FIXED_MAXIMUM)) {
			control.addVerifyListener(
					InputVerifiers.maxValue(flags.<Number> get(Flags.Flag.FIXED_MAXIMUM)));
		}

	}

	/** Factory method for generating instances field adapters simply from field
	 * 
	 * @param instance
	 * @param field
	 * @return
	 * @throws IllegalArgumentException
	 *             if type not supported
	 */
	public static AbstractAdapter<?> createAdapter(Object instance, final IAdaptableObject domain,
			Field field) {
		// The domain object is set on the adapter after the field-based factory has built it.
		AbstractAdapter<?> fa = createAdapter(instance, field);
		fa.domainObject = domain;
		return fa;
	}

	/** Factory method for generating instances field adapters simply from field
	 * 
	 * @param instance
	 * @param field
	 * @return
	 * @throws IllegalArgumentException
	 *             if type not supported
	 */
	public static AbstractAdapter<?> createAdapter(Object instance, final Field field) {
		// This read only probes access; a failure is logged and the adapter is still created, so
		// later reads and writes log the same failure.
		try {
			field.get(instance);
		} catch (Exception e) {
			log.severe("Cannot access field: " + field + " on " + instance.getClass().getName(),
					e);
		}

		final Class<?> rtype = field.getType();

		if (rtype == ClassUtilities.CLS_boolean
				|| rtype == ClassUtilities.CLS_Boolean) {

			return new BooleanAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Boolean getFromModel() {
					// The default applies only when the read throws; a field holding null returns
					// null.
					Boolean value = Boolean.FALSE;
					try {
						value = (Boolean) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Boolean val) {
					try {
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					// Each write through a typed adapter reports a property change for the
					// instance via propagateChange.
					ObjectAdapterFactory.propagateChange(instance);
				}

			};

		} else if (rtype == ClassUtilities.CLS_int
				|| rtype == ClassUtilities.CLS_Integer) {

			return new IntegerAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Integer getFromModel() {
					Integer value = 0;
					try {
						value = (Integer) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Integer val) {
					try {
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (rtype == ClassUtilities.CLS_float || rtype == ClassUtilities.CLS_Float) {

			return new FloatAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Float getFromModel() {
					Float value = 0.0f;
					try {
						value = (Float) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Float val) {
					try {
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (rtype == ClassUtilities.CLS_double || rtype == ClassUtilities.CLS_Double) {

			return new DoubleAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Double getFromModel() {
					Double value = 0.0;
					try {
						value = (Double) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Double val) {
					try {
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (rtype == ClassUtilities.CLS_String) {

			return new StringAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected String getFromModel() {
					String value = "";
					try {
						value = (String) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(String val) {
					try {
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (RGB.class.isAssignableFrom(rtype)) {

			return new RGBAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected RGB getFromModel() {
					// A failed read yields black; a null field still returns null.
					RGB value = new RGB(0, 0, 0);
					try {
						value = (RGB) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(RGB v) {
					try {
						field.set(instance, v);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}
			};
		} else if (Enum.class.isAssignableFrom(rtype)) {
			// The enum class is passed to the adapter.
			return new EnumAdapter(rtype) {

				@SuppressWarnings("restriction")
				@Override
				protected Object getFromModel() {
					Object value = null;
					try {
						value = field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Object value) {
					try {
						field.set(instance, value);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings({ "restriction", "unchecked" })
				@Override
				public int compareTo(Object o) {
					return this.toString().compareTo(o.toString());
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}
			};
		} else if (List.class.isAssignableFrom(rtype)) {

			try {
				// String versus generic list is decided once from the current value: a non-empty
				// list starting with a String gets a StringListAdapter, and an empty or null list
				// gets the generic ListAdapter. A failing read here becomes
				// IllegalArgumentException.
				if (isStringList(rtype, field.get(instance))) {
					return new StringListAdapter() {

						StringListRowAdapter rowAdapter;

						@SuppressWarnings({ "restriction", "unchecked" })
						@Override
						protected List<String> getFromModel() {
							List<String> value = null;
							try {
								value = (List<String>) field.get(instance);
							} catch (Exception e) {
								log.severe("Could not get " + field, e);
							}
							return value;
						}

						@Override
						protected String createRow(String rowObj) {
							try {
								// The row adapter is created on first use and reused, with column
								// names from the field's AdaptableField annotation; a missing
								// annotation throws inside the try, so the error is logged and
								// null is returned.
								if (rowAdapter == null) {
									rowAdapter = new StringListRowAdapter();
									rowAdapter.setColumnNames(field.getAnnotation(AdaptableField.class).columns());
								}
								return rowAdapter.createRow(rowObj);
							} catch (Exception e) {
								log.severe("Could not set " + field, e);
								return null;
							}
						}

						@SuppressWarnings("restriction")
						@Override
						protected void propagateChange() {
							ObjectAdapterFactory.propagateChange(instance);
						}
					};
				} else {
					return new ListAdapter<Object>() {

						IRowAdapter<? super Object> rowAdapter;

						@SuppressWarnings({ "restriction", "unchecked" })
						@Override
						protected List<Object> getFromModel() {
							List<Object> value = null;
							try {
								value = (List<Object>) field.get(instance);
							} catch (Exception e) {
								log.severe("Could not get " + field, e);
							}
							return value;
						}

						@SuppressWarnings({ "restriction" })
						@Override
						protected void setModelTo(List<Object> list) {
							try {
								field.set(instance, list);
							} catch (Exception e) {
								log.severe("Could not set " + field, e);
							}
						}

						@SuppressWarnings("unchecked")
						@Override
						protected Object createRow(Object rowObj) {
							try {
								// The row adapter class is named by the annotation's rowadapter
								// and instantiated once per list adapter.
								if (rowAdapter == null) {
									rowAdapter = field.getAnnotation(AdaptableField.class).rowadapter()
											.newInstance();
									rowAdapter.setColumnNames(field.getAnnotation(AdaptableField.class).columns());
								}
								return rowAdapter.createRow(rowObj);
							} catch (Exception e) {
								log.severe("Could not set " + field, e);
								return null;
							}
						}

						@SuppressWarnings("restriction")
						@Override
						protected void propagateChange() {
							ObjectAdapterFactory.propagateChange(instance);
						}
					};
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Unsupported type:" + rtype.getName(), e);
			}

		} else if (ClassUtilities.CLS_doubleA.isAssignableFrom(rtype)) {

			return new DoubleArrayAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected double[] getFromModel() {

					double[] value = new double[0];

					try {
						value = (double[]) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(double[] val) {

					// NaN components in the new array keep the old value over the common length,
					// modifying val in place: old [1, 2, 3] and new [NaN, 5, NaN] store [1, 5, 3].
					try {
						double[] old = getFromModel();
						int length = Math.min(old.length, val.length);
						while (--length >= 0) {
							if (Double.isNaN(val[length])) {
								val[length] = old[length];
							}
						}
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (ClassUtilities.CLS_intA.isAssignableFrom(rtype)) {

			return new IntegerArrayAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected int[] getFromModel() {
					int[] value = new int[0];
					try {
						value = (int[]) field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(int[] val) {
					try {
						// int arrays are stored as given, without the NaN merging used for
						// doubles.
						field.set(instance, val);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}
			};
		} else {
			// Fallback for any other field type; it does not override propagateChange, unlike the
			// typed branches.
			return new ObjectAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Object getFromModel() {
					Object value = null;
					try {
						value = field.get(instance);
					} catch (Exception e) {
						log.severe("Could not get " + field, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Object cpa) {
					try {
						field.set(instance, cpa);
					} catch (Exception e) {
						log.severe("Could not set " + field, e);
					}
				}
			};
		}
	}

	/**
	 * @param rtype
	 *            the declared List type
	 * @param call
	 *            the current value
	 * @return true if the value is a List whose first element is a String
	 */
	private static boolean isStringList(Class<?> rtype, Object call) {
		if (call instanceof List<?>) {
			List<?> list = (List<?>) call;
			if (!list.isEmpty() && list.get(0) instanceof String) {
				return true;
			}

		}
		return false;
	}

	/** Factory method for generating instances field adapters created from getter/setter
	 * 
	 * @param getter
	 * @param setter
	 * @return
	 * @throws IllegalArgumentException
	 *             if return type not supported
	 */
	public static AbstractAdapter<?> createAdapter(Object instance, final IAdaptableObject domain,
			final Method getter, final Method setter) {
		AbstractAdapter<?> fa = createAdapter(instance, getter, setter);
		fa.domainObject = domain;
		return fa;
	}

	/**
	 * The getter must take no parameters and be declared by a type of instance, otherwise
	 * IllegalArgumentException. The setter is invoked with the single new value. Unlike the field
	 * version, unsupported types throw instead of falling back to ObjectAdapter.
	 */
	public static AbstractAdapter<?> createAdapter(Object instance, final Method getter,
			final Method setter) {
		if (ClassUtilities.getParameterTypes(getter).length != 0) {
			throw new IllegalArgumentException("Getter must have no-arg");
		}
		if (!getter.getDeclaringClass().isInstance(instance)) {
			throw new IllegalArgumentException(
					getter + " not a public member of " + instance.getClass().getName());
		}
		final Class<?> rtype = getter.getReturnType();

		if (rtype == ClassUtilities.CLS_boolean
				|| rtype == ClassUtilities.CLS_Boolean) {

			return new BooleanAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Boolean getFromModel() {
					Boolean value = Boolean.FALSE;
					try {
						value = (Boolean) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Boolean val) {
					try {
						setter.invoke(instance, val);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};

		} else if (rtype == ClassUtilities.CLS_int
				|| rtype == ClassUtilities.CLS_Integer) {

			return new IntegerAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Integer getFromModel() {
					Integer value = 0;
					try {
						value = (Integer) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Integer val) {
					try {
						setter.invoke(instance, val);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (rtype == ClassUtilities.CLS_float || rtype == ClassUtilities.CLS_Float) {

			return new FloatAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Float getFromModel() {
					Float value = 0.0f;
					try {
						value = (Float) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Float val) {
					try {
						setter.invoke(instance, val);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (rtype == ClassUtilities.CLS_double || rtype == ClassUtilities.CLS_Double) {

			return new DoubleAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected Double getFromModel() {
					Double value = 0.0;
					try {
						value = (Double) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Double val) {
					try {
						setter.invoke(instance, val);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (rtype == ClassUtilities.CLS_String) {

			return new StringAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected String getFromModel() {
					String value = "";
					try {
						value = (String) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(String val) {
					try {
						setter.invoke(instance, val);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}
			};
		} else if (List.class.isAssignableFrom(rtype)) {

			if (isStringList(rtype, null)) {
				return new StringListAdapter() {
					StringListRowAdapter rowAdapter;

					@SuppressWarnings({ "restriction", "unchecked" })
					@Override
					protected List<String> getFromModel() {
						List<String> value = null;
						try {
							value = (List<String>) getter.invoke(instance, NO_ARG);
						} catch (Exception e) {
							log.severe("Could not call " + getter, e);
						}
						return value;
					}

					@Override
					protected String createRow(String rowObj) {
						try {
							if (rowAdapter == null) {
								rowAdapter = new StringListRowAdapter();
								rowAdapter.setColumnNames(getter.getAnnotation(AdaptableField.class).columns());
							}
							return rowAdapter.createRow(rowObj);
						} catch (Exception e) {
							log.severe("Could not call " + getter, e);
							return null;
						}
					}

					@SuppressWarnings("restriction")
					@Override
					protected void propagateChange() {
						ObjectAdapterFactory.propagateChange(instance);
					}
				};
			} else {
				return new ListAdapter<Object>() {

					IRowAdapter<? super Object> rowAdapter;

					@SuppressWarnings({ "restriction", "unchecked" })
					@Override
					protected List<Object> getFromModel() {
						List<Object> value = null;
						try {
							value = (List<Object>) getter.invoke(instance, NO_ARG);
						} catch (Exception e) {
							log.severe("Could not call " + getter, e);
						}
						return value;

					}

					@SuppressWarnings({ "restriction" })
					@Override
					protected void setModelTo(List<Object> list) {
						try {
							setter.invoke(instance, list);
						} catch (Exception e) {
							log.severe("Could not call " + setter, e);
						}
					}

					@SuppressWarnings("unchecked")
					@Override
					protected Object createRow(Object row) {
						try {
							if (rowAdapter == null) {
								rowAdapter = getter.getAnnotation(AdaptableField.class).rowadapter()
										.newInstance();
								rowAdapter.setColumnNames(getter.getAnnotation(AdaptableField.class).columns());
							}
							return rowAdapter.createRow(row);
						} catch (Exception e) {
							log.severe("Could not call " + getter, e);
							return null;
						}
					}

					@SuppressWarnings("restriction")
					@Override
					protected void propagateChange() {
						ObjectAdapterFactory.propagateChange(instance);
					}
				};
			}
		} else if (ClassUtilities.CLS_doubleA == rtype) {

			return new DoubleArrayAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected double[] getFromModel() {

					double[] value = new double[0];

					try {
						value = (double[]) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(double[] val) {

					try {
						// The array is wrapped explicitly so it reaches the setter as its single
						// argument.
						setter.invoke(instance, new Object[] { val });
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}

			};
		} else if (Enum.class.isAssignableFrom(rtype)) {

			return new EnumAdapter(rtype) {

				@SuppressWarnings("restriction")
				@Override
				protected Object getFromModel() {
					Object value = null;
					try {
						value = getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(Object value) {
					try {
						setter.invoke(instance, value);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings({ "restriction", "unchecked" })
				@Override
				public int compareTo(Object o) {
					return this.toString().compareTo(o.toString());
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}
			};

		} else if (RGB.class.isAssignableFrom(rtype)) {

			return new RGBAdapter() {

				@SuppressWarnings("restriction")
				@Override
				protected RGB getFromModel() {
					// A failed getter call yields mid grey, unlike the black default of the
					// field-based RGB adapter.
					RGB value = new RGB(128, 128, 128);
					try {
						value = (RGB) getter.invoke(instance, NO_ARG);
					} catch (Exception e) {
						log.severe("Could not call " + getter, e);
					}
					return value;
				}

				@SuppressWarnings("restriction")
				@Override
				protected void setModelTo(RGB v) {
					try {
						setter.invoke(instance, v);
					} catch (Exception e) {
						log.severe("Could not call " + setter, e);
					}
				}

				@SuppressWarnings("restriction")
				@Override
				protected void propagateChange() {
					ObjectAdapterFactory.propagateChange(instance);
				}
			};
		} else {
			// Types with no adapter here, int[] among them, are rejected.
			throw new IllegalArgumentException("Unsupported type:" + rtype.getName());
		}
	}

	/** Send property changed to observers
	 * 
	 * @param element
	 *            the changed element
	 */
	@SuppressWarnings("restriction")
	static void propagateChange(Object element) {
		// Only IModelProvider elements report changes; a null root model or a root without a
		// ChangeCore ends quietly. The event names the element's parent as source and the element
		// itself as the changed child.
		if (element instanceof IModelProvider) {
			IModelProvider childElement = (IModelProvider) element;
			Object rootElement = ((IModelProvider) childElement).getModel();

			if (rootElement == null) {
				return;
			}
			ChangeCore changeCore = ChangeCore.getChangeCore(rootElement);
			if (changeCore == null) {
				return;
			}
			changeCore.change(ChangeCore.Change.PROPERTY_CHANGED, ((IModelProvider) childElement).getParent(childElement),
					childElement);
		}
	}

	/**
	 * Appends assoc to the Control[] stored under "assocControls"; repeated calls accumulate, so
	 * associating a and then b stores [a, b], and duplicates are kept.
	 */
	public static void associatedControl(Control control, Control assoc) {
		Control[] controls = (Control[]) control.getData("assocControls");
		if (controls == null) {
			control.setData("assocControls", new Control[] { assoc });
		} else {
			control.setData("assocControls", ArrayUtilities.append(controls, assoc));
		}
	}

	/**
	 * Uses the part after the first dot, translated: "camera.fov" gives "fov", "a.b.c" gives
	 * "b.c", and a name without a dot is used whole because indexOf returns -1. flags is not
	 * consulted.
	 */
	static String getWindowTitle(Flags flags, String field) {
		return I18Ncaf.t(field.substring(field.indexOf('.') + 1));
	}

	private static void createTimeUI(Composite parent, String field, IAdaptableObject object, int cols,
			int labelWidth) {
		createLabelOrLink(parent, field, object, labelWidth);
		Managed<DateTime> dateTime = new Managed<DateTime>(new DateTime(parent, SWT.TIME));

		// The label width is only the width hint; FILL lets the time control stretch over the cols
		// - 1 cells after the label.
		GridData gd = new GridData(labelWidth, -1);
		gd.horizontalSpan = cols - 1;
		gd.horizontalAlignment = GridData.FILL;
		dateTime.get().setLayoutData(gd);
		AbstractAdapter<?> adapter = object.getFieldInfo(field).getAdapter();
		// Only number adapters are bound to the time control; with any other adapter it stays
		// unbound.
		if (adapter instanceof NumberAdapter<?>) {
			((NumberAdapter<?>) adapter).register(dateTime.get());
		}

		addTooltip(object, field, dateTime.get());

	}

	/**
	 * Per-form state for createInputFields: maps each prefix to its container and lazily creates
	 * at most one PShelf and one CTabFolder, each spanning all columns of the form's parent.
	 */
	protected static class UIContainers {
		public UIContainers(Composite parent, int cols) {
			this.parent.set(parent);
			this.columns = cols;
		}

		/**
		 * Filled by createInputFields so that each prefix gets exactly one container.
		 */
		private Map<String, Composite> map = new HashMap<String, Composite>();
		int columns;
		final Managed<PShelf> pshelf = new Managed<PShelf>();
		final Managed<CTabFolder> tabs = new Managed<CTabFolder>();
		final Managed<Composite> parent = new Managed<Composite>();

		/**
		 * The shelf is created on first request and shared by every PSHELF group of the form.
		 */
		public PShelf getPShelf() {
			if (pshelf.get() == null) {
				pshelf.set(new PShelf(parent.get(), SWT.MULTI | SWT.BORDER, getClass().getName()));
				pshelf.get().setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true, columns, 1));
			}
			return pshelf.get();
		}

		/**
		 * The tab folder is created on first request and shared by every TAB group of the form.
		 */
		public CTabFolder getTabFolder() {
			if (tabs.get() == null) {

				tabs.set(new CTabFolder(parent.get(), SWT.NONE));
				tabs.get().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, columns, 1));

			}

			return tabs.get();
		}

		/**
		 * Computes and sets the size of each tab's scrolled content, so the vertical scroll range
		 * covers all fields; a form without tabs is left unchanged.
		 */
		public void pack() {
			if (tabs.get() != null) {
				for (CTabItem ctab : tabs.get().getItems()) {
					Control c = ctab.getControl();
					if (c instanceof ScrolledComposite) {
						Control content = ((ScrolledComposite) c).getContent();
						SWTUtilities.computeAndSetSize(content, -1, -1);
					}
				}
			}

		}

		public Map<String, Composite> getMap() {
			return map;
		}

		public void setMap(Map<String, Composite> map) {
			this.map = map;
		}

	}

	/** Updates the preview loader with the field's file whenever the adapter redraws
	 * 
	 */
	public static class PreviewUpdater implements IUpdater, DisposeListener {

		DeferredLoader loader;
		IAdaptableObject element;
		String field;

		public PreviewUpdater(Control c, DeferredLoader loader, IAdaptableObject element, String field) {
			this.loader = loader;
			this.element = element;
			this.field = field;
			c.addDisposeListener(this);
		}

		@Override
		public void redraw(AbstractAdapter<?> source) {
			loader.setResource(getFile(element, field));
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			if (element != null) {
				if (element.getFieldInfo(field) != null) {
					element.getFieldInfo(field).getAdapter().unregister(this);
				}
				loader = null;
				element = null;
				field = null;
			}
		}
	}

	/**
	 * Listens for changes in the text and hides the error decoration created in the
	 * constructor while the text is a valid path, otherwise shows it.
	 */
	private static final class FileSaveModifyListener implements ModifyListener {
		private final ControlDecoration decoration;

		public FileSaveModifyListener(Control control) {
			this.decoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
			final FieldDecoration deco = FieldDecorationRegistry
					.getDefault().getFieldDecoration(
							FieldDecorationRegistry.DEC_ERROR);
			final Image image = deco.getImage();
			this.decoration.setImage(image);
			final String text = I18N.NOT_A_VALID_PATH.value();
			this.decoration.setDescriptionText(text);
			this.decoration.hide();
		}

		@Override
		public void modifyText(ModifyEvent e) {
			final Text text = (Text) e.getSource();
			final String str = text.getText();
			// Validity is checked with an empty extension array on every modification.
			if (Paths.isValidPath(str, new String[0])) {
				this.decoration.hide();
			} else {
				this.decoration.show();
			}
		}
	}

	/** Handles selections from buttons
	 * 
	 */
	public static class ButtonListener implements SelectionListener {

		public ButtonListener(IAdaptableObject element, String field, ISelectionHandler handler) {
			this.element = element;
			this.field = field;
			this.handler = handler;
		}

		private final IAdaptableObject element;
		private final String field;
		private final ISelectionHandler handler;

		@Override
		public void widgetSelected(SelectionEvent e) {
			handler.handleSelection(((Control) e.getSource()), element, field);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Default selection, such as pressing Enter on the button, is handled like a normal
			// selection.
			widgetSelected(e);
		}
	}

	/**
	 * Turns off the native grid lines; with cellOutlined a PaintItem listener draws borders in the
	 * border colour instead. With firstRowOutlined the header is shown and the border colour is
	 * stored in display data under a win32 table key.
	 */
	public static void styleTable(final Table table, boolean firstRowOutlined,
			boolean cellOutlined) {

		table.setHeaderVisible(firstRowOutlined);
		if (firstRowOutlined) {
			table.getDisplay().setData("org.eclipse.swt.internal.win32.Table.headerLineColor", ColorRegistry.getBorderColor());
		}

		table.setLinesVisible(false);
		if (cellOutlined) {
			table.addListener(SWT.PaintItem, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// For table items the width is replaced by the column width, so lines reach
					// the column edge rather than the item's text width.
					int x = event.x, y = event.y, h = event.height, w = event.width;
					boolean onlyRow = true;
					Widget item = event.item;
					if (item instanceof TableItem) {
						TableItem ti = (TableItem) item;
						if (ti == ti) {
							w = table.getColumn(event.index).getWidth();
							if (table.getItemCount() > 0 && ti != table.getItem(0)) {
								onlyRow = false;
							}
						}
					}
					event.gc.setForeground(ColorRegistry.getBorderColor());
					// top line only for rows below the first one
					if (!onlyRow) {
						event.gc.drawLine(x, y, x + w, y);
					}
					// A left line is drawn only from the second column on; the right line is
					// always drawn one pixel inside the cell, e.g. at x = 99 for a 100 px column
					// starting at 0.
					if (event.index > 0) {
						event.gc.drawLine(x, y, x, y + h);
					}
					event.gc.drawLine(x + w - 1, y, x + w - 1, y + h);
				}
			});
		}

	}

	/**
	 * Fills each row's background while it is erased: the selected row gets the system selection
	 * colour and every other row, or all rows when nothing is selected, the normal background
	 * colour.
	 */
	public static void setTableSelectionBackground(final Table table, Color selectionBackground) {
		table.addListener(SWT.EraseItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int sidx = table.getSelectionIndex();
				TableItem[] items = table.getItems();
				if (sidx >= 0 && sidx < items.length) {
					if (event.item == items[sidx]) {
						event.gc.setBackground(ColorRegistry.getSystemSelectionColor());
					} else {
						event.gc.setBackground(ColorRegistry.getBackgroundColor());
					}
				} else {
					event.gc.setBackground(ColorRegistry.getBackgroundColor());
				}
				event.gc.fillRectangle(event.x, event.y, event.width, event.height);
			}
		});
	}

	/**
	 * Boolean widget kinds for createInputField: COMBO gives a read-only combo, TOGGLE a toggle
	 * button, and RADIO a checkbox.
	 */
	public enum BOOLEAN_WIDGET {
		COMBO, RADIO, TOGGLE
	}
}
