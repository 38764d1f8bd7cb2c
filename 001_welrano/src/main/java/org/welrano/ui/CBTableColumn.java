/*
 * Describes one column of a JFace table or tree viewer, whose cell values come from a subclass's
 * getValue. The constructor picks an editor type once from the value class and the flags.
 * configure(viewer, index) then builds the viewer column and sets its alignment, width, header,
 * editing support and a label provider matched to that type. Colour cells get cached swatch
 * images, while button and checkbox cells are drawn by ButtonPainter, and the column also
 * registers itself as the widget's selection listener. A column is constructed first and
 * configured afterwards against a TableViewer or TreeViewer.
 */
package org.welrano.ui;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.welrano.caf.Flags;
import org.welrano.caf.IIsMutable;
import org.welrano.collections.IdentityHashMap;
import org.welrano.io.MIME;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

@SuppressWarnings("unused")
public abstract class CBTableColumn<RT, CT> implements SelectionListener {
    /**
     * Set only in the constructor; configure switches on it twice, first for alignment and then
     * for the label provider and editing support.
     */
    private CBTableConfigurer.EditorType editorType;
    /**
     * Localized labels taken from I18N when the class is loaded.
     */
    public static final String CONNECT_ATTRIBUTE = I18N.U2192_CONNECT_ATTRIBUTE_.value();
    public static final String DEFAULT = I18N.DEFAULT_.value();
    public static final String PICK_COLOR = I18N.U25A1_PICK_A_COLOR_.value();
    public static final String BROWSE = I18N.BROWSE_.value();

    private Class<? extends CT> type;
    /**
     * Package-private, so the anonymous label providers in configure read it through
     * CBTableColumn.this; constructors that take no flags pass a new Flags.
     */
    Flags flags;
    /**
     * Shown for null values in tooltips and DIGITS-formatted cells; it stays null unless
     * NULL_AS_QESTIONMARK is set, in which case it is "?".
     */
    String nullValue;
    /**
     * Used for TEXT, VALUE_COMBO, ENUM, FIXED_LIST, CHECKBOX and IMAGE columns; COLOR columns are
     * always 28 wide and BUTTON columns take their width from the button image.
     */
    private int width = 16;
    private String label = "?";

    public static final String RANGE_IDS = "rangeIds";
	public static final String RANGE_VALUES = "rangeValues";
    public static final String TYPE = "type";
    /**
     * Localized labels for true and false, filled in the static block below.
     */
    public static final Map<Boolean, String> BOOLEAN_LABELS = new HashMap<Boolean, String>();
    /**
     * Ten colours as "#rrggbb" strings, assigned in the static block.
     */
    public static final String[] DEFAULT_PALETTE;
    static {
    	BOOLEAN_LABELS.put(true, I18N.U2713_ENABLED.value());
    	BOOLEAN_LABELS.put(false, I18N.U00D7_DISABLED.value());
    	DEFAULT_PALETTE = new String[] {
                "#000000", // black
                "#ffffff", // white
                "#ffff00", // bright yellow
                "#ffb400", // bright orange
                "#ff0000", // bright red
                "#ff00ff", // bright magenta
                "#0000ff", // bright blue
                "#00ff00", // bright green
                "#b4b4b4", // bright grey
                "#808080", // grey
                };
    }

    /**
     * Type checks come before flag checks, so an enum type flagged BUTTON still becomes ENUM,
     * while a Boolean type flagged BUTTON becomes BUTTON instead of CHECKBOX; TEXT is the fallback
     * when nothing matches.
     */
    public CBTableColumn(final Class<? extends CT> type, final Flags flags) {
        this.type = type;
        this.flags = flags;
        if (RGB.class.isAssignableFrom(type)) {
            this.editorType = CBTableConfigurer.EditorType.COLOR;
        } else if (Enum.class.isAssignableFrom(type)) {
            this.editorType = CBTableConfigurer.EditorType.ENUM;
        } else if (Image.class.isAssignableFrom(type)) {
            this.editorType = CBTableConfigurer.EditorType.IMAGE;
        } else if (flags != null && flags.contains(Flags.Flag.BUTTON)) {
            this.editorType = CBTableConfigurer.EditorType.BUTTON;
        } else if (flags != null && flags.contains(Flags.Flag.FIXED_LIST)) {
            this.editorType = CBTableConfigurer.EditorType.FIXED_LIST;
        } else if (ClassUtilities.isBoolean(type)) {
            this.editorType = CBTableConfigurer.EditorType.CHECKBOX;
        } else {
            this.editorType = CBTableConfigurer.EditorType.TEXT;
        }
        if (flags != null && flags.contains(Flags.Flag.NULL_AS_QESTIONMARK)) {
            nullValue = "?";
        }
    }

    /**
     * Delegates first, then replaces the default width of 16.
     */
    public CBTableColumn(final Class<? extends CT> type, final int width, final Flags flags) {
        this(type, flags);
        this.width = width;
    }

    /**
     * Passes an empty Flags, so the editor type depends on the type alone and nullValue stays
     * null.
     */
    public CBTableColumn(final Class<? extends CT> type, final int width) {
        this(type, width, new Flags());
    }

    public CBTableColumn(final Class<? extends CT> type, final String label, final int width) {
        this(type, label, width, new Flags());
    }

    /**
     * Chains type and flags, then width, then label; each step overwrites only its own field.
     */
    public CBTableColumn(final Class<? extends CT> type, final String label, final int width, final Flags flags) {
        this(type, width, flags);
        this.label = label;
    }

    /**
     *
     * @param t Element
     * @return Content
     */
    public abstract CT getValue(final RT t, final int columIndex);

    /**
     * Unlike getString, a null value yields nullValue, so the tooltip reads "?" when
     * NULL_AS_QESTIONMARK is set.
     */
    public String getTooltipText(final RT t, final int columIndex) {
        final Object v = getValue(t, columIndex);
        return v == null ? this.nullValue : v.toString();
    }

    public String getString(final RT t, final int columIndex) {
        final Object v = getValue(t, columIndex);
        return v == null ? null : v.toString();
    }

    /**
     * Both overloads are empty here, so values are stored only where a subclass overrides them.
     */
    public void setValue(final RT t, final int columIndex, final CT element) {
    }

    public void setValue(final RT t, final int columIndex, final CT element, final boolean forceUpdate) {
    }

    /**
     * Returning null lets the label provider fall back to the viewer's font.
     */
    public Font getFont(final RT t, final int columIndex) {
        return null;
    }

    /**
     * Expects a TableViewer or a TreeViewer; any other viewer fails the TreeViewer cast.
     * columIndex is captured by every provider created here and passed back to getValue.
     */
    void configure(final ColumnViewer viewer, final int columIndex) {
        // Alignment style of the column
        int columnFlags = 0;
        // COLOR and BUTTON are centred; TEXT and VALUE_COMBO are left-aligned for String or enum
        // types and right-aligned otherwise, so an Integer column aligns right; other editor types
        // keep style 0.
        switch (this.editorType) {
            case COLOR:
            case BUTTON:
                columnFlags |= SWT.CENTER;
                break;
            case TEXT:
            case VALUE_COMBO:
                columnFlags |= this.getType().equals(String.class) || Enum.class.isAssignableFrom(this.getType()) ? SWT.LEFT : SWT.RIGHT;
            default:
                break;
        }

        final ViewerColumn column = viewer instanceof TableViewer ? //
        new TableViewerColumn((TableViewer) viewer, columnFlags) : //
        new TreeViewerColumn((TreeViewer) viewer, columnFlags);

        // The IMAGE flag sets a header image, except on buttons, where the same image is drawn
        // inside each cell instead.
        if (flags.contains(Flags.Flag.IMAGE) && !flags.contains(Flags.Flag.BUTTON) && flags.get(Flags.Flag.IMAGE) != null) {
            CBTableConfigurer.setImage(column, (Image) flags.get(Flags.Flag.IMAGE));
        }

        switch (this.editorType) {
            case COLOR:
                // The colour column ignores the width field and gets a fixed width of 28 and a
                // colour header image.
                CBTableConfigurer.setWidth(column, 28);
                CBTableConfigurer.setImage(column, CBTableConfigurer.COLOR);
                if (!flags.contains(Flags.Flag.GUI_READONLY)) {
                    column.setEditingSupport(new TableEditSupport(viewer, columIndex, this));
                }
                column.setLabelProvider(new ColumnLabelProvider() {

                    // Both caches are keyed by element identity, so two equal but distinct row
                    // objects each get their own swatch.
                    private IdentityHashMap<Object, Image>  element2image = new IdentityHashMap<Object, Image>();
                    private IdentityHashMap<Object, RGB> element2rgb = new IdentityHashMap<Object, RGB>();

                    public String getText(Object element) {
                        return null;
                    }

                    public Image getToolTipImage(Object element) {
                        return getImage(element);
                    }

                    // Builds a swatch on first request and returns the cached one after that. When
                    // the row's RGB differs from the cached RGB (compared with Objects.equals, so
                    // null is handled), the old image is disposed before it is replaced, so the OS
                    // image is not leaked. For example, a row changing from red to blue gets a new
                    // blue image.
                    public Image getImage(Object element) {
                        final RGB rgb = (RGB) getValue((RT) element, columIndex);
                        Image image = element2image.get(element);
                        if (image == null) {
                            // The swatch fills the current column width and row height, with
                            // COLOR_OFF (3) passed as each of the four insets.
                            image = new Image(Display.getDefault(), SWTUtilities.createColorRectangle(CBTableConfigurer.getWidth(column), CBTableConfigurer.getItemHeight(column), CBTableColumn.COLOR_OFF, CBTableColumn.COLOR_OFF, CBTableColumn.COLOR_OFF, CBTableColumn.COLOR_OFF, rgb));
                            element2rgb.put(element, rgb);
                            element2image.put(element, image);
                        } else {
                            if (!Objects.equals(rgb, element2rgb.get(element))) {
                                image.dispose();
                                image = new Image(Display.getDefault(), SWTUtilities.createColorRectangle(CBTableConfigurer.getWidth(column), CBTableConfigurer.getItemHeight(column), CBTableColumn.COLOR_OFF, CBTableColumn.COLOR_OFF, CBTableColumn.COLOR_OFF, CBTableColumn.COLOR_OFF, rgb));
                                element2rgb.put(element, rgb);
                                element2image.put(element, image);
                            }
                        }
                        return image;
                    }
                    // Disposes every cached swatch together with the provider; element2rgb only
                    // holds RGB values.
                    public void dispose() {
                        super.dispose();
                        // Clean up
                        for (final Image image: element2image.values()) {
                            image.dispose();
                        }
                    }

                });
                break;
            case TEXT:
            case VALUE_COMBO:
                CBTableConfigurer.setWidth(column, width);
                if (!flags.contains(Flags.Flag.GUI_READONLY)) {
                    column.setEditingSupport(new TableEditSupport(viewer, columIndex, this));
                }
                CBTableConfigurer.setText(column, label);
                // The DIGITS flag carries an Integer that is passed to decimalFormatFix; any other
                // value type fails the cast.
                if (flags.contains(Flags.Flag.DIGITS)) {
                    column.setLabelProvider(new CBColumnLabelProvider(flags) {
                        private NumberFormat fmt;
                        {
                            fmt = TextUtilities.decimalFormatFix((Integer) CBTableColumn.this.flags.get(Flags.Flag.DIGITS));
                        }

                        // Numbers are formatted through their double value; any other value is
                        // read again and shown with toString, and null shows nullValue.
                        public String getText(final Object t) {
                            final CT v1 = CBTableColumn.this.getValue((RT) t, columIndex);
                            if (v1 instanceof Number) {
                                final Number v = (Number) v1;
                                return v == null ? CBTableColumn.this.nullValue : fmt.format(v.doubleValue());
                            }
                            final Object v = CBTableColumn.this.getValue((RT) t, columIndex);
                            return v == null ? CBTableColumn.this.nullValue : v.toString();
                        }

                        public String getToolTipText(final Object t) {
                            return CBTableColumn.this.getTooltipText((RT) t, columIndex);
                        }
                        public org.eclipse.swt.graphics.Font getFont(final Object t) {
                            return CBTableColumn.this.getFont((RT) t, columIndex);
                        }
                    });
                } else {
                    column.setLabelProvider(new CBColumnLabelProvider(flags) {
                        public String getText(final Object t) {
                            return CBTableColumn.this.getString((RT) t, columIndex);
                        }
                        public String getToolTipText(final Object t) {
                            return CBTableColumn.this.getTooltipText((RT) t, columIndex);
                        }
                        public org.eclipse.swt.graphics.Font getFont(final Object t) {
                            return CBTableColumn.this.getFont((RT) t, columIndex);
                        }

                        // Fills the cell by hand so that rows implementing IColorTable can pick a
                        // foreground per column index; other rows use the provider's foreground.
                        public void update(final ViewerCell cell) {
                            final Object t = cell.getElement();
                            cell.setText(getText(t));
                            cell.setImage(getImage(t));
                            cell.setBackground(getBackground(t));
                            if (t instanceof IColorTable) {
                            	cell.setForeground(((IColorTable)t).getForeground(cell.getColumnIndex()));
                            } else {
                            	cell.setForeground(getForeground(t));
                            }
                            cell.setFont(getFont(t));
                      }
                    });
                }
  			break;
        // Enum and fixed-list columns share the text setup but always use a plain provider,
        // without DIGITS formatting or the IColorTable foreground.
        case ENUM:
        case FIXED_LIST:
            CBTableConfigurer.setWidth(column, width);
            if (!flags.contains(Flags.Flag.GUI_READONLY)) {
                column.setEditingSupport(new TableEditSupport(viewer, columIndex, this));
            }
            CBTableConfigurer.setText(column, label);
            column.setLabelProvider(new CBColumnLabelProvider(flags) {
                public String getText(final Object t) {
                    return CBTableColumn.this.getString((RT) t, columIndex);
                }
                public String getToolTipText(final Object t) {
                    return CBTableColumn.this.getTooltipText((RT) t, columIndex);
                }
                public org.eclipse.swt.graphics.Font getFont(final Object t) {
                    return CBTableColumn.this.getFont((RT) t, columIndex);
                }
            });
            break;
        case BUTTON:
        case CHECKBOX:
            Image uncheckedImage = null, checkedImage = null;
            if (editorType == CBTableConfigurer.EditorType.CHECKBOX) {
                // On Linux the checkbox pictures come from 16x16 icons in the plug-in; elsewhere
                // native check buttons are rendered at the column width and row height, in
                // unchecked and selected states.
                if (Version.getOS() == Version.OS.LINUX) {
                    uncheckedImage = ImageRegistry.getPluginImage(Activator.ID, "/icons/check_box_empty.png", 16, 16);
                    checkedImage = ImageRegistry.getPluginImage(Activator.ID, "/icons/check_box_checked.png", 16, 16);
                } else {
                    uncheckedImage = ImageRegistry.getControlImage(Button.class, SWT.CHECK, width, CBTableConfigurer.getItemHeight(column));
                    checkedImage = ImageRegistry.getControlImage(Button.class, SWT.CHECK | SWT.SELECTED, width, CBTableConfigurer.getItemHeight(column));
                }
                CBTableConfigurer.setWidth(column, width);
                CBTableConfigurer.setText(column, label);
            } else {
                // For buttons the IMAGE flag supplies the picture and the width is image width +
                // 4, for example 20 for a 16-pixel image, or 28 when there is none; checkedImage
                // stays null, so ButtonPainter uses one image for both states.
                uncheckedImage = (Image) flags.get(Flags.Flag.IMAGE);
                CBTableConfigurer.setWidth(column, uncheckedImage == null ? 28 : uncheckedImage.getBounds().width+4);
            }
            // Editing support is attached here whatever GUI_READONLY says, unlike the other editor
            // types.
            CBTableConfigurer.setResizable(column, false);
            column.setEditingSupport(new TableEditSupport(viewer, columIndex, this));
            // The column becomes the widget's selection listener, and the dispose listener removes
            // it again when the widget is destroyed.
            CBTableConfigurer.addSelectionListener(column, this);
            CBTableConfigurer.addDisposeListener(column, new DisposeListener() {
                @Override
                public void widgetDisposed(final DisposeEvent event) {
                    CBTableConfigurer.removeSelectionListener(column, CBTableColumn.this);
                }
            });
            column.setLabelProvider(new ButtonPainter(column, uncheckedImage, checkedImage));
            break;
        // The cell value itself must be an Image; the text is empty so only the picture shows, and
        // the width is fixed.
        case IMAGE:
        	column.setLabelProvider(new ColumnLabelProvider() {

        		@Override
        		public Image getImage(Object element) {
        			return (Image) getValue((RT) element, columIndex);
        		}

				@Override
				public String getText(Object element) {
					return "";
				}
			});
        	CBTableConfigurer.setWidth(column, width);
            CBTableConfigurer.setResizable(column, false);
			break;
        default:
            break;
        }
    }

    public CBTableConfigurer.EditorType getEditorType() {
        return editorType;
    }

    public Class<?> getType() {
        return type;
    }

    public Flags getFlags() {
        return flags;
    }

    /**
     * Inset passed four times to createColorRectangle when colour swatches are built.
     */
    private static final int COLOR_OFF = 3;

    /**
     * Draws one of two fixed images per cell instead of text; it is used for both checkboxes and
     * buttons.
     */
    public class ButtonPainter extends OwnerDrawLabelProvider {

        private final int width;
		private final Image defaultImage;
		private final Image alternateImage;

        public ButtonPainter(final ViewerColumn column, Image image) {
			this(column, image, image);
		}

        public ButtonPainter(final ViewerColumn column, Image uncheckedImage, Image checkedImage) {
            // With no image, a native button labelled "..." is rendered 4 pixels narrower than the
            // column and as tall as a row; a null checked image falls back to the default image.
            defaultImage = uncheckedImage == null ? uncheckedImage = ImageRegistry.getControlImage(Button.class, 0, CBTableConfigurer.getWidth(column)-4, CBTableConfigurer.getItemHeight(column), "...") : uncheckedImage;
            this.alternateImage = checkedImage == null ? this.defaultImage: checkedImage;
            // The width is captured once, so measure keeps reporting it even if the column is
            // resized later.
            this.width = CBTableConfigurer.getWidth(column);
        }

        protected void measure(final Event event, final Object element) {
            event.width = width;
        }

        protected void erase(final Event event, final Object element) {
            // Do nothing
        }

        /**
         * Nothing is drawn for rows that report themselves as not mutable. A value of Boolean.TRUE
         * draws the alternate (checked) image; false, null or any other value draws the default
         * image at the cell origin.
         */
        protected void paint(final Event event, final Object element) {
            if (element instanceof IIsMutable) {
				if (!((IIsMutable)element).isMutable()) {
					return;
				}
			}
            final Object value = CBTableColumn.this.getValue((RT) element, event.index);
            if (value instanceof Boolean && ((Boolean)value).booleanValue()) {
                event.gc.drawImage(alternateImage, event.x, event.y);
            } else {
                event.gc.drawImage(defaultImage, event.x, event.y);
            }
        }
    }

    /**
     * Default selection, such as a double-click or Enter, is handled the same way as a plain
     * selection.
     */
    @Override
    public void widgetDefaultSelected(final SelectionEvent event) {
        widgetSelected(event);
    }

    /**
     * Empty here; subclasses override it to react to clicks on button or checkbox columns, which
     * configure registers as listeners.
     */
    @Override
	public void widgetSelected(final SelectionEvent event) {
        // Do nothing
    }

    /**
     * Lowercases the extension and checks it against every extension known to MIME; for example,
     * "Photo.JPG" is checked as "jpg".
     */
    public static boolean mayBeFileName(final String fileName) {
        return MIME.getAllExtensions().contains(TextUtilities.getFileExtensionWithoutDot(fileName).toLowerCase());
    }
}
