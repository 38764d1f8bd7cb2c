/*
 * Static helpers for SWT user interfaces: shared colors and cursors, timers that hand work to the
 * UI thread, synthetic events, layout and separator helpers, text and button behaviour, and
 * readable dumps of SWT events. The color and cursor fields are static and built or cached in the
 * class, so the first use creates resources on the default Display. Scheduled work goes through
 * one daemon Timer: addTask wraps a Runnable, the timer thread decides whether it should run, and
 * Display.asyncExec runs it on the UI thread. Event names for debugging are read by reflection
 * over the SWT constants and cached in two lazily built maps.
 */
package org.welrano.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrano.collections.IdentityHashMap;
import org.welrano.collections.SortedIntMap;
import org.welrano.collections.SortedLongMap;
import org.welrano.math.MathUtilities;
import org.welrano.rcp.FontRegistry;
import org.welrano.rcp.Log;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.DPIUtilities;
import org.welrano.util.SystemInfo;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

@SuppressWarnings("nls")
public class SWTUtilities {

	/**
	 * Fully transparent 16x16 cursor, created on the first getNoCursor call and kept for the life
	 * of the class.
	 */
	private static Cursor NO_CURSOR;

	private static Cursor DEFUALT_CURSOR;

	/**
	 * Cache of standard SWT cursors, indexed by the SWT cursor constant; unused slots hold null
	 * until getCursor(int) fills them.
	 */
	@SuppressWarnings("unchecked")
	private static final List<Cursor> CURSORS = new ArrayList();

	/**
	 * Cursors built from plugin images, keyed by the plugin id followed by the image path, which
	 * always starts with a slash.
	 */
	private static final Map<String, Cursor> CUSTOM_CURSORS = new HashMap<>();

	/**
	 * Shared logger for the failures this class catches (timer tasks, reflective patches, listener
	 * changes).
	 */
	static Log log = Activator.getDefault().log;

	private static Color getSystemColor(int i) {
		return Display.getDefault().getSystemColor(i);
	}

	public static java.awt.Color toAWTColor(Color color) {
		return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * System colors belong to the Display and come from getDefault, which creates a Display on the
	 * loading thread if none exists yet.
	 */
	public static final Color FOREGROUND = getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);

	public static final Color BACKGROUND = getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

	public static final Color DARK_SHADOW = getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);

	public static final Color NORMAL_SHADOW = getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);

	public static final Color SELECTION = getSystemColor(SWT.COLOR_LIST_SELECTION);

	public static final Color SELECTION_TEXT = getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);

	public static final Color RED = getSystemColor(SWT.COLOR_RED);

	public static final Color GREEN = getSystemColor(SWT.COLOR_GREEN);

	public static final Color BLUE = getSystemColor(SWT.COLOR_BLUE);

	public static final Color BLACK = getSystemColor(SWT.COLOR_BLACK);

	public static final Color WHITE = getSystemColor(SWT.COLOR_WHITE);

	public static final Color GRAY = getSystemColor(SWT.COLOR_GRAY);

	public static final Color DARK_GRAY = getSystemColor(SWT.COLOR_DARK_GRAY);

	/**
	 * Unlike the system colors above, this and the following colors are allocated by this class
	 * with new Color.
	 */
	public static final Color LIGHT_GRAY = new Color(Display.getDefault(), new RGB(200, 200, 200));

	public static final Color YELLOW = getSystemColor(SWT.COLOR_YELLOW);

	public static final Color ORANGE = new Color(Display.getDefault(), new RGB(255, 127, 0));

	/**
	 * The three-float RGB constructor takes hue, saturation and brightness, so zero hue and
	 * saturation with brightness 0.95 gives a light gray of about 242 per channel; the GRAYnn
	 * series follows the same pattern.
	 */
	public static final Color GRAY95 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.95f));

	public static final Color GRAY90 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.9f));

	public static final Color GRAY80 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.8f));

	public static final Color GRAY70 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.7f));

	public static final Color GRAY60 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.6f));

	public static final Color GRAY50 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.5f));

	public static final Color GRAY40 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.4f));

	public static final Color GRAY30 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.3f));

	public static final Color GRAY20 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.2f));

	public static final Color GRAY10 = new Color(Display.getDefault(), new RGB(0f, 0f, 0.1f));

	/**
	 * RGB values of the shared colors, for code that builds palettes or compares values instead of
	 * drawing with a Color.
	 */
	public static final RGB RGB_BLACK = BLACK.getRGB();

	public static final RGB RGB_WHITE = WHITE.getRGB();

	public static final RGB RGB_LIGHT_GRAY = LIGHT_GRAY.getRGB();

	public static final RGB RGB_GRAY = GRAY.getRGB();

	public static final RGB RGB_GREEN = GREEN.getRGB();

	/**
	 * One daemon timer thread, named swtTask, fires every task from addTask; being a daemon it
	 * does not keep the JVM alive.
	 */
	static final Timer SWT_TASKS = new Timer("swtTask", true);

	/**
	 * Maps each repeating Runnable, by identity, to its live TimerTask so that a second addTask or
	 * removeTask can cancel it; guarded by synchronizing on the map itself.
	 */
	private static final IdentityHashMap<Runnable, TimerTask> TASK_MAP = new IdentityHashMap<Runnable, TimerTask>();

	public static final String SWTBOT_KEY = "org.eclipse.swtbot.widget.key";

	/**
	 * Listener that hides the native selection highlight of a table item: when the event's detail
	 * marks the item as selected, it switches the graphics context to the normal widget foreground
	 * and clears the SELECTED bit so the item is drawn as unselected.
	 */
	public static final Listener INVISIBLE_TABLE_SELECTION = new Listener() {
		@Override
		public void handleEvent(Event event) {
			if ((event.detail & SWT.SELECTED) != 0) {
				event.gc.setForeground(FOREGROUND);
				event.detail &= ~SWT.SELECTED;
			}
		}
	};

	/**
	 * fit src into targetRectangle
	 * @param src
	 * @param targetRectangle
	 * @return rectangle that fits src into targetRectangle
	 */
	public static Rectangle fitInto(Rectangle src, Rectangle targetRectangle) {
		// The result starts at the target's corner and is then sized and centered; an image
		// smaller in both directions keeps its own size and is only centered, never scaled up.
		Rectangle res = new Rectangle(targetRectangle.x, targetRectangle.y, 0, 0);
		if (src.width < targetRectangle.width && src.height < targetRectangle.height) {
			res.width = src.width;
			res.height = src.height;
			// center
			res.x += (targetRectangle.width - src.width) / 2;
			res.y += (targetRectangle.height - src.height) / 2;
		} else if (src.width < targetRectangle.width && src.height > targetRectangle.height) {
			res.width = src.width * targetRectangle.height / src.height;
			res.height = targetRectangle.height;
			// center
			res.x += (targetRectangle.width - res.width) / 2;
		} else if (src.width > targetRectangle.width && src.height < targetRectangle.height) {
			res.width = targetRectangle.width;
			res.height = src.height * targetRectangle.width / src.width;
			// center
			res.y += (targetRectangle.height - res.height) / 2;
		} else {
			// Both sides too large, or a side equal to the target's: compare aspect ratios and fit
			// the relatively wider side. Example: source 400x300 into 200x200 has ratio 1.33
			// against 1.0, so the result is 200x150 moved down by 25.
			if ((float) src.width / src.height > (float) targetRectangle.width / targetRectangle.height) {
				res.width = targetRectangle.width;
				res.height = src.height * targetRectangle.width / src.width;
				// center
				res.y += (targetRectangle.height - res.height) / 2;
			} else {
				res.width = src.width * targetRectangle.height / src.height;
				res.height = targetRectangle.height;
				// center
				res.x += (targetRectangle.width - res.width) / 2;
			}
		}
		return res;
	}

	public static TableCursor addCursor(Table table) {
		return new TableCursor(table, SWT.NONE);
	}

	public static void addTask(final Runnable task, final int period, boolean repeating) {
		// The timer thread only checks the condition and hands the task to the UI thread; any
		// exception there is logged so the shared Timer keeps running.
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				try {
					// An IConditionalRunnable can skip a tick by returning false from doRun, which
					// is called on the timer thread, not the UI thread.
					if (task instanceof IConditionalRunnable && !((IConditionalRunnable) task).doRun()) {
						return;
					}
					Display.getDefault().asyncExec(task);
				} catch (Throwable t) {
					log.severe("Failed to run task.", t);
				}
			}
		};
		// Repeating tasks first run at once, then every period milliseconds; registering the same
		// Runnable again cancels its earlier schedule, so one instance never runs on two
		// schedules.
		if (repeating) {
			synchronized (TASK_MAP) {
				TimerTask old = TASK_MAP.get(task);
				if (old != null) {
					old.cancel();
				}
				TASK_MAP.put(task, t);
			}
			SWT_TASKS.schedule(t, 0, period);
		} else {
			// A one-shot task runs once after period milliseconds and is not put into TASK_MAP, so
			// removeTask cannot cancel it.
			SWT_TASKS.schedule(t, period);
		}
	}

	/**
	 * Cancels a repeating task added by addTask; passing a Runnable that is not registered does
	 * nothing.
	 */
	public static void removeTask(Runnable task) {
		synchronized (TASK_MAP) {
			TimerTask t = TASK_MAP.remove(task);
			if (t != null) {
				t.cancel();
			}
		}
	}

	public static ImageData createColorRectangle(int width, int height, RGB color) {
		return createColorRectangle(width, height, 0, 0, 0, 0, color);
	}

	public static ImageData createColorRectangle(int width, int height, int top, int bottom, int left, int right,
			RGB rgb) {
		RGB black = new RGB(0, 0, 0);
		// Palette index 0 is transparent, index 1 is the black border and index 2 is the fill
		// color; a new ImageData is all zero, so pixels in the margins stay transparent.
		PaletteData palette = new PaletteData(new RGB[] { black, black, rgb });
		ImageData id = new ImageData(width, height, 4, palette);
		id.transparentPixel = 0;
		// The margins shrink the painted area, which is then moved by left and top. Example: width
		// 10 with left 2 and right 2 paints x from 2 to 7, with the border at 2 and 7.
		height -= top + bottom;
		width -= left + right;
		int maxWidth = width - 1;
		int maxHeight = height - 1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (x == 0 || y == 0 || x == maxWidth || y == maxHeight) {
					id.setPixel(x + left, y + top, 1);
				} else {
					id.setPixel(x + left, y + top, 2);
				}
			}
		}
		return id;
	}

	public static synchronized Cursor getNoCursor() {
		if (NO_CURSOR == null) {
			RGB white = WHITE.getRGB();
			RGB black = BLACK.getRGB();
			PaletteData palette = new PaletteData(new RGB[] { white, black });
			// A one-bit image with every pixel 0 and pixel 0 transparent, so the cursor draws
			// nothing.
			ImageData id = new ImageData(16, 16, 1, palette);
			id.transparentPixel = 0;
			NO_CURSOR = new Cursor(Display.getDefault(), id, 0, 0);
		}
		return NO_CURSOR;
	}

	public static synchronized Cursor getDefaultCursor() {
		if (DEFUALT_CURSOR == null) {
			DEFUALT_CURSOR = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
		}
		return DEFUALT_CURSOR;
	}

	public static Cursor getCursor(int swtCursor) {
		// Grows the list with null slots until the constant is a valid index, then creates the
		// cursor on first request and reuses it afterwards.
		while (CURSORS.size() <= swtCursor) {
			CURSORS.add(null);
		}
		Cursor c = CURSORS.get(swtCursor);
		if (c == null) {
			c = new Cursor(Display.getDefault(), swtCursor);
			CURSORS.set(swtCursor, c);
		}
		return c;
	}

	public static Cursor getCursor(String plugin, String cursor, int hotSpotX, int hotSpotY) {
		// Adds a leading slash so "arrow.png" and "/arrow.png" share one cache entry.
		if (!cursor.startsWith("/")) {
			cursor = "/" + cursor;
		}
		Cursor c;
		c = CUSTOM_CURSORS.get(plugin + cursor);
		if (c == null) {
			// Uses the image data for the cursor zoom level and scales the hot spot by the same
			// factor; Display.getCurrent means this must run on the UI thread.
			c = new Cursor(Display.getCurrent(), ImageRegistry.getPluginImageDescriptor(plugin, cursor)
					.getImageData(DPIUtilities.getDeviceZoomCursor()), DPIUtilities.autoScaleUpCursor(hotSpotX),
					DPIUtilities.autoScaleUpCursor(hotSpotY));
			CUSTOM_CURSORS.put(plugin + cursor, c);
		}
		return c;
	}

	public static void init() {

	}

	public static String getUIPath(Control widget) {
		return getUIPath(widget, new StringBuilder()).toString();
	}

	/**
	 * Builds the path from the widget upward, three characters per level, and stops at the
	 * enclosing Shell, which is not encoded.
	 */
	private static StringBuilder getUIPath(Control widget, StringBuilder sb) {
		if (widget == null || widget instanceof Shell) {
			return sb;
		} else {
			int index = 0;
			for (Control c : widget.getParent().getChildren()) {
				index++;
				if (widget == c) {
					break;
				}
			}
			// Each level is encoded from its 1-based position among its siblings XORed with the
			// hash of its class name, and its parent's path is appended after it, so the leaf
			// comes first.
			return toString(index ^ widget.getClass().toString().hashCode()).append(getUIPath(widget.getParent(), sb));
		}
	}

	//base 62 encoding
	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final int N_CHARS = CHARS.length();

	/**
	 * Writes the three lowest base-62 digits, least significant first, after taking the absolute
	 * value. Example: 100 gives 38, 1 and 0, so "C10"; values of 238328 (62 cubed) and above lose
	 * their higher digits.
	 */
	private static StringBuilder toString(int integer) {
		if (integer < 0) {
			integer = -integer;
		}
		StringBuilder b = new StringBuilder(3);
		b.append(CHARS.charAt(integer % N_CHARS));
		integer = integer / N_CHARS;
		b.append(CHARS.charAt(integer % N_CHARS));
		integer = integer / N_CHARS;
		b.append(CHARS.charAt(integer % N_CHARS));
		return b;
	}

	public static void setMenuMangerText(MenuManager menuMgr, String text) {
		try {
			// MenuManager has no setter for its text, so the private menuText field is written by
			// reflection; any failure is logged and the text stays as it was.
			Field f = MenuManager.class.getDeclaredField("menuText");
			f.setAccessible(true);
			f.set(menuMgr, text);
			// Tells the manager that its text changed so the visible menu item is refreshed.
			menuMgr.update(IAction.TEXT);
		} catch (Exception e) {
			log.severe("Could not patch menu manager.", e);
		}
	}

	public static void hideCursor(Control c) {
		c.setCursor(getNoCursor());
	}

	public static Point computeAndSetSize(Control control, int wHint, int hHint) {
		Point size = control.computeSize(wHint, hHint);
		control.setSize(size);
		return size;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> T findParent(Control control, Class<T> clazz) {
		if (control == null) {
			return null;
		}
		if (clazz.isInstance(control)) {
			return (T) control;
		}
		return findParent(control.getParent(), clazz);
	}

	public static void processPendingEvents(Display display) {
		// readAndDispatch returns false once the event queue is empty, so this drains all pending
		// events; it must run on the display's own thread.
		while (display.readAndDispatch()) {
			// do nothing
		}
	}

	public static Shell getActiveShell() {
		return Display.getDefault().getActiveShell();
	}

	public static Font deriveFont(Font font, int style) {
		FontData fd = FontRegistry.getFontMetrics(font);
		// Font data comes from FontRegistry; the same Font is returned when nothing changes,
		// otherwise the registry supplies the derived font.
		if (fd.getStyle() == style) {
			return font;
		}
		return FontRegistry.getFont(new FontData(fd.getName(), fd.getHeight(), style));
	}

	public static Font deriveFont(Font font, float size) {
		FontData fd = FontRegistry.getFontMetrics(font);
		// The size is cut to a whole number before comparing, so 10.7 matches a 10-point font and
		// returns it unchanged.
		if (fd.getHeight() == (int) size) {
			return font;
		}
		return FontRegistry.getFont(new FontData(fd.getName(), (int) size, fd.getStyle()));
	}

	public static Font deriveFont(Font font, int style, float size) {
		FontData fd = FontRegistry.getFontMetrics(font);
		if (fd.getHeight() == (int) size && fd.getStyle() == style) {
			return font;
		}
		return FontRegistry.getFont(new FontData(fd.getName(), (int) size, style));
	}

	public static RGB addHSB(RGB rgb, float hue, float hue2, float brightness) {
		// Adds the offsets to hue, saturation (the hue2 parameter) and brightness, then clamps hue
		// to 0..360 and the other two to 0..1 before converting back.
		float[] hsb = rgb.getHSB();
		return new RGB(MathUtilities.clamp(0f, 360f, hsb[0] + hue), MathUtilities.clamp01(hsb[1] + hue2),
				MathUtilities.clamp01(hsb[2] + brightness));
	}

	/**
	 * One buffer shared by every call; calls are serialized on it so channels cannot mix.
	 */
	private static byte[] HEX_BUF = new byte[3];

	public static String toHexRGB(RGB color) {
		synchronized (HEX_BUF) {
			// The byte casts keep the low eight bits of each channel, which RGB holds in 0..255,
			// in red, green, blue order.
			HEX_BUF[0] = (byte) color.red;
			HEX_BUF[1] = (byte) color.green;
			HEX_BUF[2] = (byte) color.blue;
			return TextUtilities.toHex(HEX_BUF);
		}
	}

	public static int getNumberOfColumns(Composite p) {
		Layout layout = p.getLayout();
		// Any layout that is not a GridLayout, including none, counts as one column.
		if (layout instanceof GridLayout) {
			return ((GridLayout) layout).numColumns;
		}
		return 1;
	}

	public static void workedAndRedraw(IProgressMonitor monitor, int work) {
		monitor.worked(work);
		Display display = Display.getCurrent();
		// getCurrent is null off the UI thread, so events are pumped only when the call comes from
		// the UI thread; elsewhere only the work is reported.
		if (display != null) {
			processPendingEvents(display);
		}
	}

	public static boolean isParentOf(Composite parent, Control control) {
		// Strict ancestor check: the control itself is not its own parent, and reaching the top
		// without meeting parent returns false.
		if (control.getParent() == null) {
			return false;
		}
		return control.getParent() == parent ? true : isParentOf(parent, control.getParent());
	}

	public static Label hline(Composite parent, int numColumn) {
		Label hline = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_NONE);
		GridData hlineData = new GridData(SWT.FILL, SWT.DEFAULT, true, false, numColumn, 1);
		hline.setLayoutData(hlineData);
		return hline;
	}

	public static Label filler(Composite parent, int numColumn) {
		Label filler = new Label(parent, SWT.NONE);
		GridData fillerData = new GridData(SWT.FILL, SWT.DEFAULT, true, false, numColumn, 1);
		filler.setLayoutData(fillerData);
		return filler;
	}

	public static void configure(SashForm sash, int... weights) {
		// The sash width is set before the weights are checked, so a wrong count throws after this
		// change has been made.
		sash.setSashWidth(4);
		if (weights.length != 2) {
			throw new IllegalArgumentException("Expected two weights");
		}
		sash.setWeights(weights);
		// The sash gets GRAY90, which shows in the gaps between panes, while each child is given
		// the sash's previous background so the panes look unchanged.
		Color backgroundC = sash.getBackground();
		sash.setBackground(GRAY90);
		for (Control c : sash.getChildren()) {
			c.setBackground(backgroundC);
		}
	}

	public static Event newEvent() {
		Event event = new Event();
		event.display = Display.getDefault();
		event.doit = true;
		event.time = SystemInfo.getMessageTime();
		// The synthetic event is aimed at the control that has keyboard focus, which may be null.
		event.widget = Display.getDefault().getFocusControl();
		return event;
	}

	public static Event newEvent(TypedEvent orig, int eventType) {
		Event e = new Event();
		e.display = orig.display;
		e.time = orig.time;
		e.widget = orig.widget;
		e.data = orig.data;
		// Copies only the fields every typed event has; doit is always true, whatever the original
		// said.
		e.doit = true;
		e.type = eventType;
		return e;
	}

	public static Event newEvent(MouseEvent orig, int eventType) {
		Event e = newEvent((TypedEvent) orig, eventType);
		e.button = orig.button;
		e.stateMask = orig.stateMask;
		e.x = orig.x;
		e.y = orig.y;
		e.count = orig.count;
		return e;
	}

	public static Event newEvent(KeyEvent orig, int eventType) {
		Event e = newEvent((TypedEvent) orig, eventType);
		e.character = orig.character;
		e.keyCode = orig.keyCode;
		e.keyLocation = orig.keyLocation;
		e.stateMask = orig.stateMask;
		return e;
	}

	/**
	 * Field-by-field copy of an Event; objects such as gc, item, widget and data are shared with
	 * the original, not copied.
	 */
	public static Event newEvent(Event orig) {
		Event e = new Event();
		e.display = orig.display;
		e.widget = orig.widget;
		e.type = orig.type;
		e.detail = orig.detail;
		e.item = orig.item;
		e.gc = orig.gc;
		e.x = orig.x;
		e.y = orig.y;
		e.width = orig.width;
		e.height = orig.height;
		e.count = orig.count;
		e.time = orig.time;
		e.button = orig.button;
		e.character = orig.character;
		e.keyCode = orig.keyCode;
		e.keyLocation = orig.keyLocation;
		e.stateMask = orig.stateMask;
		e.start = orig.start;
		e.end = orig.end;
		e.text = orig.text;
		e.doit = orig.doit;
		e.data = orig.data;
		return e;
	}

	public static void removeFocus() {
		Shell shell = Display.getDefault().getActiveShell();
		if (shell != null) {
			// Giving focus to the active shell takes it away from any child; with no active shell
			// nothing changes.
			shell.setFocus();
		}
	}

	@SuppressWarnings("cast")
	public static void addListenersForTextSelection(final Control control) {
		// The toBeSelected flag kept on the control marks that the next click follows a focus
		// gain.
		control.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				control.setData("toBeSelected", false);
			}

			@Override
			public void focusGained(FocusEvent e) {
				control.setData("toBeSelected", true);
			}
		});
		control.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Before the first focus event the key is unset, which counts as false.
				boolean toBeSelected =
						control.getData("toBeSelected") == null ? false : (boolean) control.getData("toBeSelected");
				if (control instanceof Combo) {
					Combo c = (Combo) control;
					// Only an empty selection is changed, so a range the user dragged survives;
					// the first click after focus selects all text and clears the flag, later
					// plain clicks clear the selection.
					if (c.getSelection().x == c.getSelection().y) {
						if (toBeSelected) {
							c.setSelection(new Point(0, c.getText().length()));
							c.setData("toBeSelected", false);
						} else {
							c.clearSelection();
						}
					}
				} else if (control instanceof CBCombo) {
					CBCombo c = (CBCombo) control;
					if (c.getSelection().x == c.getSelection().y) {
						if (toBeSelected) {
							c.setSelection(new Point(0, c.getText().length()));
							c.setData("toBeSelected", false);
						} else {
							c.clearSelection();
						}
					}
				} else if (control instanceof Text) {
					Text t = (Text) control;
					if (t.getSelection().x == t.getSelection().y) {
						if (toBeSelected) {
							t.selectAll();
							t.setData("toBeSelected", false);
						} else {
							t.clearSelection();
						}
					}
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}

	public static Color getTextColor(Color c) {
		return isBrightColor(c) ? BLACK : WHITE;
	}

	public static boolean isBrightColor(Color c) {
		float r = c.getRed();
		float g = c.getGreen();
		float b = c.getBlue();
		// Weighted perceived brightness on the 0..255 scale. Example: pure blue gives
		// sqrt(255²·0.068) ≈ 66, so dark; pure yellow gives about 246, so bright.
		int res = (int) (Math.sqrt(r * r * .241f + g * g * .691f + b * b * .068f));
		if (res > 127)
			return true;
		else
			return false;
	}

	//creates a one pixel colored separator
	//style should be one of SWT.VERTICAL or SWT.HORIZONTAL
	public static Control createColoredSeparator(Composite parent, int style, int horizontalSpan) {
		int labelStyle = style | SWT.SHADOW_NONE;
		// On macOS the label is created without SWT.SEPARATOR; on other systems it is a native
		// separator.
		if (Version.getOS() != Version.OS.MACOSX) {
			labelStyle |= SWT.SEPARATOR;
		}
		final Control separator = new Label(parent, labelStyle);
		GridData data;
		if (style == SWT.HORIZONTAL) {
			data = new GridData(GridData.FILL_HORIZONTAL);
			// The span is used only for horizontal separators and only when at least 1; a vertical
			// one always takes one cell, 1 pixel wide.
			if (horizontalSpan >= 1) {
				data.horizontalSpan = horizontalSpan;
			}
			data.heightHint = 1;
		} else { //Vertical
			data = new GridData(GridData.FILL_VERTICAL);
			data.widthHint = 1;
		}
		separator.setLayoutData(data);
		return separator;
	}

	public static void setTooltipText(ToolItem toolbarItem, String text) {
		if (Version.getOS() == Version.OS.WINDOWS) {
			StringBuffer sb = new StringBuffer();
			// On Windows each run of ampersands is lengthened: the first adds 6, the second 5, the
			// third 4 and each further one 4. Example: "&" becomes 6, "&&" 11, "&&&" 15, "&&&&"
			// 19.
			Matcher m = Pattern.compile("&+").matcher(text);
			while (m.find()) {
				int cnt = m.end() - m.start();
				int n = 6;
				int e = 0;
				while (cnt-- > 0) {
					e += n--;
					if (n == 3) {
						n = 4;
					}
				}
				m.appendReplacement(sb, TextUtilities.repeat('&', e));
			}
			m.appendTail(sb);
			text = sb.toString();
		}
		toolbarItem.setToolTipText(text);
	}

	public static void setEnabledRecursive(Composite c, boolean enable) {
		// Depth first: a nested Composite is handled by the recursive call, whose last step
		// enables or disables that composite itself.
		for (Control ch : c.getChildren()) {
			if (ch instanceof Composite) {
				setEnabledRecursive((Composite) ch, enable);
			} else {
				ch.setEnabled(enable);
			}
		}
		c.setEnabled(enable);
	}

	public static RGB fromRGBString(String string) {
		RGB rgb = new RGB(0, 0, 0);
		try {
			// Keeps only hex digits, so "#FF8000" becomes "FF8000"; any other length than 6 or 8
			// is replaced by 777777, a middle gray.
			String str = TextUtilities.filter(string, "0123456789ABCDEFabcdef");
			if (str.length() != 6 && str.length() != 8) {
				str = "777777";
			}

			// Parsed as a long so eight digits above the int range still parse; the cast keeps all
			// 32 bits.
			int rgbString = (int) Long.parseLong(str, 16);
			// With eight digits the top three bytes are red, green and blue and the last byte is
			// dropped. Example: "FF800011" gives 255, 128, 0.
			if (str.length() == 8) {
				rgb = new RGB((rgbString >> 24) & 0xFF, (rgbString >> 16) & 0xFF, (rgbString >> 8) & 0xFF);
			} else {
				rgb = new RGB((rgbString >> 16) & 0xFF, (rgbString >> 8) & 0xFF, (rgbString) & 0xFF);
			}
		} catch (Throwable e) {
			//do nothing
		}
		return rgb;
	}

	public static void addSWTBotKey(Widget widget, String key) {
		// The key is stored only when the runtime flag is on; otherwise the widget is untouched.
		if (Version.getFlag(Version.RuntimeFlags.ADD_SWTBOT_KEYS)) {
			widget.setData(SWTBOT_KEY, key);
		}
	}

	public static void addButtonPaintListener(final Button button, final Image img, final String text, final Font font) {
		button.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				int width = 0;
				int height = 0;
				float scaledWidth = 0;
				float scaledHeight = 0;
				float textWidth = 0;
				float aboveText = 0;
				float halfScaledWidth = 0;

				boolean drawText = text != null && !text.equals("");

				Point size = ((Button) e.widget).getSize();
				int buttonWidth = size.x;
				int buttonHeight = size.y;

				// The button's own image is removed so only the image painted here is shown.
				if (((Button) e.widget).getImage() != null) {
					((Button) e.widget).setImage(null);
				}
				if (font != null) {
					e.gc.setFont(font);
				}

				if (img != null) {
					width = img.getBounds().width;
					height = img.getBounds().height;
					// The image is scaled to at most half the button width and half its height,
					// and never enlarged. Example: a 32x32 image on a 100x40 button gets scale
					// min(1, 1.56, 0.625) = 0.625, so 20x20.
					double scale = Math.min(1.0, Math.min((double) buttonWidth / (double) width / 2.0,
							(double) buttonHeight / (double) height / 2.0));
					scaledWidth = (float) (width * scale);
					scaledHeight = (float) (height * scale);
				}

				if (drawText) {
					// center between leading end icon and end oft the button
					textWidth = e.gc.textExtent(text).x;
					// Half the image width is the gap left between image and text in the centered
					// group.
					halfScaledWidth = scaledWidth / 2f;
					aboveText =
							Math.round(Math.max(
									e.gc.getFontMetrics().getLeading() + e.gc.getFontMetrics().getAscent() / 2., scaledWidth / 2));
				}

				if (img != null) {
					// Image and text are centered as one block. Example: button width 100, image
					// 20, gap 10, text 40 puts the image at x 15 and the text at x 45; without
					// text the image is simply centered.
					e.gc.drawImage(img, 0, 0, width, height,
							Math.round((buttonWidth - scaledWidth - halfScaledWidth - textWidth) / 2f),
							Math.round((buttonHeight - scaledHeight) / 2f) - 1, // shift it one pixel up
							Math.round(scaledWidth), Math.round(scaledHeight));
				}
				if (drawText) {
					// The text's top sits aboveText above the middle, one pixel higher still;
					// aboveText is the larger of leading plus half the ascent and half the image
					// width.
					e.gc.drawText(text, Math.round((buttonWidth + scaledWidth + halfScaledWidth - textWidth) / 2f),
							Math.round(buttonHeight / 2 - aboveText - 1f), true);
				}
			}
		});
	}

	public static void workedCheckCanceled(SubMonitor subMonitor, int i) throws InterruptedException {
		// Cancellation is checked before the work is counted, so a cancelled monitor gets no
		// further progress.
		if (subMonitor.isCanceled()) {
			throw new InterruptedException();
		}
		subMonitor.worked(i);
	}

	private static int AUTOMATIC_SCROLL_PADDING = 5;

	public static void automaticVerticalScrollToControl(Control control) {
		Composite parent = control.getParent();
		while (parent != null) {
			// Only the nearest ScrolledComposite ancestor with a vertical bar is adjusted; the
			// loop ends there.
			if (parent instanceof ScrolledComposite && ((ScrolledComposite) parent).getVerticalBar() != null) {
				// How far the control's bottom lies below the visible bottom of the scrolled area,
				// in display coordinates; a positive value means it is cut off below.
				int overlapp = control.toDisplay(0, 0).y - parent.toDisplay(1, parent.getBounds().height).y
						+ control.getBounds().height;
				org.eclipse.swt.graphics.Point p = ((ScrolledComposite) parent).getOrigin();
				if (overlapp > 0) {
					((ScrolledComposite) parent).setOrigin(p.x, p.y + overlapp + AUTOMATIC_SCROLL_PADDING);
				} else {
					// Not cut off below: if the control's top is above the area's top, scroll up
					// by that amount plus the padding. Example: 30 pixels too low moves the origin
					// down by 35.
					int overTop = (control.toDisplay(0, 0).y - parent.toDisplay(0, 0).y);
					if (overTop < 0) {
						((ScrolledComposite) parent).setOrigin(p.x, p.y + overTop - AUTOMATIC_SCROLL_PADDING);
					}
				}
				break;
			} else {
				parent = parent.getParent();
			}
		}
	}

	public static boolean isChildOf(Control control, Composite parent) {
		// Iterative strict-ancestor test; note the argument order is reversed compared with
		// isParentOf.
		Composite p = control.getParent();
		while (p != null) {
			if (p == parent) {
				return true;
			}
			p = p.getParent();
		}
		return false;
	}

	//Prepends a listener for the given event type to the display's filter table
	public static void prependFilter(Display display, int type, Listener listener) {
		try {
			Class<Display> c = Display.class;
			Field filterTable = ClassUtilities.getField(c, "filterTable");
			Class<?> eventTable = Class.forName("org.eclipse.swt.widgets.EventTable");

			Field listeners = ClassUtilities.getField(eventTable, "listeners");
			Field types = ClassUtilities.getField(eventTable, "types");
			Object table = filterTable.get(display);
			// Puts the listener and its type at the front of Display's private filter arrays, so
			// this filter runs before the filters already there. The two arrays must stay the same
			// length and order. With no filter table yet, or on a reflection failure, the filter is
			// added the plain way.
			listeners.set(table, ArrayUtilities.prepend(listener, (Listener[]) listeners.get(table)));
			types.set(table, ArrayUtilities.prepend(type, (int[]) types.get(table)));
		} catch (Throwable t) {
			display.addFilter(type, listener);
		}
	}

	public static <T> void removeListeners(Object o, Class<T> listener, List<T> listeners) {
		try {
			// The remove method is found by name, "remove" plus TextUtilities.getShortName of the
			// listener type, taking that type as its parameter; getMethod finds only public
			// methods. Any failure is logged without a dialog, and listeners removed before it
			// stay removed.
			Method m = o.getClass().getMethod("remove" + TextUtilities.getShortName(listener), listener);
			for (T l : listeners) {
				m.invoke(o, l);
			}
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}
	}

	public static <T> void addListeners(Object o, Class<T> listener, List<T> listeners) {
		try {
			// Mirror of removeListeners using the "add" method; if a call fails partway, the
			// listeners already added stay registered.
			Method m = o.getClass().getMethod("add" + TextUtilities.getShortName(listener), listener);
			for (T l : listeners) {
				m.invoke(o, l);
			}
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}
	}

	public static String toString(Event event) {
		return "Event {" + "type=" + toStringType(event.type) + " " + event.widget + " time=" + event.time + " data="
				+ event.data + " x=" + event.x + " y=" + event.y + " width=" + event.width + " height=" + event.height
				+ " detail=" + toStringDetail(event.type, event.detail) + "}";
	}

	static SortedIntMap<String> type2str;

	private static String toStringType(int type) {
		if (type2str == null) {
			type2str = new SortedIntMap<>();
			// Built once, on first use. SWT's event types have mixed-case names, while its style
			// and detail constants are all upper case; only integral mixed-case fields are taken.
			for (Field f : ClassUtilities.getAllFields(SWT.class)) {
				if (isEventConst(f) && ClassUtilities.isIntegral(f.getType())) {
					try {
						type2str.put(f.getInt(null), f.getName());
					} catch (Throwable t) {
						//do nothing
					}
				}
			}
		}
		String str = type2str.get(type);
		return str == null ? Integer.toString(type) : str;
	}

	private static boolean isEventConst(Field f) {
		// A name counts as an event type when upper-casing it changes it.
		return !f.getName().toUpperCase().equals(f.getName());
	}

	/**
	 * Pairs of (event type name prefix, detail constant prefix); an empty type prefix means the
	 * detail constants apply to every event type, while for example COMPOSITION_ constants only
	 * apply to types whose names start with ImeComposition.
	 */
	private static final String[] DETAIL_PREFIXES =
			new String[] { "", "DRAG", "", "SELECTED", "", "FOCUSED", "", "BACKGROUND", "", "FOREGROUND", "", "HOT",
					"ImeComposition", "COMPOSITION_", "Traverse", "TRAVERSE_", "Gesture", "GESTURE_", "Touch",
					"TOUCHSTATE_", "MenuDetect", "MENU_" };

	static SortedLongMap<String> detail2str;

	private static String toStringDetail(int type, int detail) {
		if (detail2str == null) {
			// The detail table is matched against the type names, so type2str must exist first; -1
			// only forces it to be built.
			toStringType(-1); //force type2str to init
			detail2str = new SortedLongMap<>();
			for (Field f : ClassUtilities.getAllFields(SWT.class)) {
				if (ClassUtilities.isIntegral(f.getType())) {
					String name = f.getName();
					for (int t : type2str.keySet()) {
						for (int i = 0; i < DETAIL_PREFIXES.length; i += 2) {
							if (type2str.get(t).startsWith(DETAIL_PREFIXES[i]) && name.startsWith(DETAIL_PREFIXES[i + 1])) {
								try {
									// The key packs the event type into the high 32 bits and the
									// constant's value into the low 32 bits.
									long key = ((long) t) << 32 | f.getInt(null);
									detail2str.put(key, name);
								} catch (Throwable e) {
									//do nothing;
								}
							}
						}
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("(" + detail + ") ");
		long typeKey = ((long) type) << 32;
		// Looks up each of the low 16 bits of detail on its own, so values that take more than one
		// bit are not named.
		for (int i = 0; i < 16; i++) {
			long key = typeKey | (1 << i);
			if ((detail & (1 << i)) != 0) {
				String s = detail2str.get(key);
				if (s != null) {
					sb.append(s).append('|');
				}
			}
		}
		// Drops the trailing '|' or, when no bit had a name, the trailing space. Example: detail 0
		// yields "(0)".
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public static Point mapPoint(Point point, Control from, Control to) {
		// Converts through display coordinates, so the two controls may sit in different parents
		// or shells.
		return to.toControl(from.toDisplay(point));
	}

}
