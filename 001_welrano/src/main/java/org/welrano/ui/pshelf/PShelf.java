package org.welrano.ui.pshelf;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.ui.SWTUtilities;
import org.welrano.util.ClassUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A container that distributes he area among multiple components while providing toggling between them<br>
 * One or more items can be selected at the same time 
 * 
 */
public final class PShelf extends ScrolledComposite
{
  /**
   * the multi selection mode
   */
  private final boolean multi;

  /**
   * the items
   */
  final List<PShelfItem> items = new ArrayList<PShelfItem>();

  /**
   * the opened items
   */
  final Set<PShelfItem> openItems = new IdentityHashSet();

  /**
   * the canvas used for drawing the items
   */
  final Canvas canvas;

  /**
   * the renderer
   */
  private PShelfRenderer renderer;

  /**
   * the focused item
   */
  private PShelfItem focusItem;

  /**
   * flag used to ignore layout requests,
   */
  boolean disposing;

  /**
   * the last item the user clicked on
   */
  PShelfItem mouseDownItem;

  /**
   * the item under the mouse
   */
  PShelfItem hoverItem;

  /**
   * the height of the item title
   */
  int itemTitleHeight = 0;

  /**
   * the id
   */
  final String id;

  /**
   * increment used on scroll events
   */
  public static final int SCROLLBAR_INCREMENT = 40;

  /**
   * @param composite the composite to start the search at
   * @param globalParent the outermost shelf found so far
   * @return the outermost shelf in the parent chain
   */
  protected static PShelf getRootPShelf(Composite composite, PShelf globalParent)
  {
    // The search ends at the parent-less top composite, which is never itself tested. Each shelf
    // found on the way up replaces the previous one, so the outermost shelf is returned.
    if (composite.getParent() == null)
      return globalParent;
    if (composite instanceof PShelf)
      globalParent = (PShelf) composite;
    return getRootPShelf(composite.getParent(), globalParent);
  }

  /**
   * @param style the user specified style
   * @return a valid style suitable for the canvas
   * this method keeps the selection and text direction bits and enables double buffering
   */
  private static int checkStyle(int style)
  {
    int mask = SWT.MULTI | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT;
    // For example, SWT.MULTI | SWT.BORDER becomes SWT.MULTI | SWT.DOUBLE_BUFFERED, because the
    // border belongs to the scrolled composite.
    return (style & mask) | SWT.DOUBLE_BUFFERED;
  }

  /**
   * Creates a new instance
   * @param parent the parent - will also be the parent for all items
   * @param style the style
   */
  public PShelf(final Composite parent, int style)
  {
    // The default id comes from the parent's identity hash, so two shelves with the same parent
    // get the same id.
    this(parent, style, "auto:" + ClassUtilities.identityHashCode(parent));
  }

  /**
   * @param parent the parent - will also be the parent for all items
   * @param style1 the style
   * @param id the id
   */
  public PShelf(final Composite parent, int style1, String id)
  {
    // Only SWT.BORDER is passed on to the ScrolledComposite. Both scroll bars are added unless
    // SWT.NO_SCROLL is set.
    super(parent, style1 & (SWT.BORDER) | ((style1 & SWT.NO_SCROLL) != 0 ? 0 : (SWT.H_SCROLL | SWT.V_SCROLL)));
    this.id = id;
    // The renderer is still null here, so the overridden setBackground does not replace it yet.
    setBackground(parent.getBackground());
    setForeground(parent.getForeground());
    setAlwaysShowScrollBars(true);
    int style = checkStyle(style1);
    canvas = new Canvas(this, style);
    canvas.setBackground(getBackground());
    canvas.setForeground(getForeground());
    setRenderer(new PShelfRenderer());
    // The selection mode is read from the unfiltered style.
    multi = (style1 & SWT.MULTI) != 0;
    canvas.addPaintListener(new PaintListener()
    {
      public void paintControl(PaintEvent e)
      {
        onPaint(e.gc);
      }
    });
    addListener(SWT.Resize, new Listener()
    {
      public void handleEvent(Event event)
      {
        layoutItems(false);
      }
    });
    canvas.addMouseListener(new MouseListener()
    {
      public void mouseUp(MouseEvent e)
      {
        // Title hit testing uses only y, because titles span the full width; any x works.
        PShelfItem item = getItem(new Point(1, e.y));
        if (item == null)
          return;
        // The item toggles only when press and release land on the same title. mouseDown clears
        // the target for presses right of the icon.
        if (item == mouseDownItem)
        {
          if (openItems.contains(item))
            closeItem(item);
          else
            openItem(item);
          PShelfState.storeCurrentSelectionState(PShelf.this);
        }
      }

      public void mouseDown(MouseEvent e)
      {
        mouseDownItem = getItem(new Point(1, e.y));
        // clicks right of the title icon do not toggle the item
        if (mouseDownItem != null && mouseDownItem.getImage() != null && e.x > (6 + mouseDownItem.getImage().getBounds().width + 8))
          mouseDownItem = null;
      }

      public void mouseDoubleClick(MouseEvent e)
      {
      }
    });
    addDisposeListener(new DisposeListener()
    {
      public void widgetDisposed(DisposeEvent e)
      {
        onDispose();
      }
    });
    canvas.addMouseTrackListener(new MouseTrackListener()
    {
      public void mouseHover(MouseEvent e)
      {
      }

      public void mouseExit(MouseEvent e)
      {
        hoverItem = null;
        canvas.redraw();
      }

      public void mouseEnter(MouseEvent e)
      {
      }
    });
    canvas.addMouseMoveListener(new MouseMoveListener()
    {
      public void mouseMove(MouseEvent e)
      {
        PShelfItem lastUnderMouse = hoverItem;
        PShelfItem item = getItem(new Point(1, e.y));
        // This uses the same icon zone as mouseDown: 6 px margin plus icon width plus 8 px. With a
        // 16 px icon, x > 30 shows no hover, so hover and clickability agree.
        if (item != null && item.getImage() != null && e.x > (6 + item.getImage().getBounds().width + 8))
        {
          hoverItem = null;
        } else
        {
          if (item != hoverItem)
            hoverItem = item;
        }
        // The canvas is redrawn only when the hovered item actually changes.
        if (lastUnderMouse != hoverItem)
          canvas.redraw();
      }
    });
    setExpandHorizontal(true);
    setExpandVertical(true);
    if (parent instanceof ScrolledComposite)
    {
      ((ScrolledComposite) parent).setExpandHorizontal(true);
      ((ScrolledComposite) parent).setExpandVertical(true);
    }
    setContent(canvas);
    canvas.setLayout(new PShelfLayout(this));
    // Scroll bars are null when the shelf was created with SWT.NO_SCROLL.
    if (getVerticalBar() != null)
      getVerticalBar().setIncrement(SCROLLBAR_INCREMENT);
    // The content expands horizontally, so only vertical scrolling is offered.
    if (getHorizontalBar() != null)
      getHorizontalBar().setVisible(false);
  }

  /**
   * Sets the renderer.
   *
   * @param renderer the new renderer
   */
  public void setRenderer(PShelfRenderer renderer)
  {
    checkWidget();
    // SWT.error throws, so a null renderer never reaches the else branch.
    if (renderer == null)
    {
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
    } else
    {
      if (renderer.isDisposed())
        SWT.error(SWT.ERROR_WIDGET_DISPOSED);
      // The previous renderer is disposed before it is replaced.
      if (this.renderer != null)
        this.renderer.dispose();
      this.renderer = renderer;
      renderer.initialize(this);
      // The title height only grows, because it is a max with the current value.
      computeItemTitleHeight();
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.widgets.Control#setBackground(org.eclipse.swt.graphics.Color)
   */
  @Override
  public void setBackground(Color color)
  {
    super.setBackground(color);
    // Skipped while the constructor runs; afterwards a new renderer is installed so it picks up
    // the new color.
    if (getRenderer() != null)
    {
      getRenderer().dispose();
      setRenderer(new PShelfRenderer());
    }
  }

  /**
   * Gets the renderer.
   *
   * @return the renderer
   */
  public PShelfRenderer getRenderer()
  {
    checkWidget();
    return renderer;
  }

  void onDispose()
  {
    PShelfState.onDispose(this);
    // disposing is set before the items are disposed. removeItem then only drops them from the
    // lists, with no reopening or relayout.
    setRedraw(false);
    disposing = true;
    // getItems returns an array, so disposing items that remove themselves does not disturb the
    // iteration.
    for (PShelfItem item : getItems())
      item.dispose();
    renderer.dispose();
  }

  void onPaint(GC gc)
  {
    // getAdvanced stays false if advanced graphics are unavailable, and then antialiasing is
    // skipped.
    gc.setAdvanced(true);
    if (gc.getAdvanced())
    {
      gc.setTextAntialias(SWT.ON);
    }
    Rectangle area = getClientArea();
    for (PShelfItem item : items)
    {
      if (!item.isVisible())
        continue;

      // Only titles are painted here; bodies, labels and addons are child controls. One renderer
      // is reconfigured for each item before it paints.
      if (item.showTtitle())
      {
        renderer.setBounds(0, item.yStart, area.width, itemTitleHeight);
        renderer.setSelected(openItems.contains(item));
        renderer.setFocus(isFocusControl() && focusItem == item);
        renderer.setHover(item == hoverItem);
        // The title background image is passed on so the label and addon blend into the title.
        item.setBackgroundImage(renderer.getBackgroundImage());
        renderer.paint(gc, item);
      }
    }
  }

  /**
   * Creates a new item, can not be called by the user, use PShelfItem
   * 
   * @param item the item to add
   * @param index the index the item is added, or -1 to add to the end
   * 
   * @see PShelfItem#PShelfItem(PShelf, int, int)
   */
  void createItem(PShelfItem item, int index)
  {
    if (index == -1)
      items.add(item);
    else
      items.add(index, item);
    computeItemTitleHeight();
    // Items without a title bar count as permanently open.
    if (!item.showTtitle())
      openItems.add(item);
  }

  /**
   * Remove all items.
   */
  public void removeAllItems()
  {
    try
    {
      disposing = true;
      // This iterates over a copy because each dispose removes the item from items.
      for (PShelfItem item : new ArrayList<PShelfItem>(items))
      {
        item.dispose();
      }
    } finally
    {
      // Reset in finally so later removals lay out again even if a dispose throws; then one
      // relayout follows.
      disposing = false;
    }
    itemChanged(null);
  }

  /**
   * Removes an item, can not be called by the user, use PShelfItem
   * 
   * @param item the item to remove
   */
  void removeItem(PShelfItem item)
  {
    if (disposing)
    {
      items.remove(item);
      openItems.remove(item);
    } else
    {
      items.remove(item);
      if (openItems.remove(item))
      {
        // When the last open item is removed, the first remaining item opens so something stays
        // visible.
        if (openItems.isEmpty() && items.size() > 0)
          openItem(items.get(0));
      }
      itemChanged(null);
    }
  }

  /**
   * Opens an item
   * @param item the item to open
   */
  public void openItem(PShelfItem item)
  {
    if (!item.showTtitle())
      return;
    // In single mode, opening an item closes every other item, including title-less ones.
    if (!multi)
      openItems.clear();
    openItems.add(item);
    focusItem = item;
    PShelfState.setScroll(this);
    sendExpandEvent(item, true);
    itemChanged(item, true);
  }

  /**
   * Close an item
   * @param item the item
   */
  void closeItem(PShelfItem item)
  {
    if (!item.showTtitle())
      return;
    // In single mode an item is removed only while another is also open, so one always stays open.
    // The collapse event is still sent.
    if (multi || openItems.size() > 1)
      openItems.remove(item);
    // Focus moves to an arbitrary remaining open item, or to null.
    focusItem = openItems.isEmpty() ? null : openItems.iterator().next();
    PShelfState.setScroll(this);
    sendExpandEvent(item, false);
    itemChanged(item);
  }

  /**
   * @param item  the item that triggered the event
   * @param open true for open, false for close
   * Fire an expand event to the listeners
   */
  private void sendExpandEvent(PShelfItem item, boolean open)
  {
    Event e = new Event();
    e.item = item;
    notifyListeners(open ? SWT.Expand : SWT.Collapse, e);
  }

  /**
   * Signals that the item changed, it will check if one of the parent items changed and notifies this one
   * @param item  the changed item
   */
  public void itemChanged(PShelfItem item, boolean showItem)
  {
    itemChanged(item);
    if (showItem)
    {
      showItem(item);
    }
  }

  /**
   * Signals that the item changed, it will check if one of the parent items changed and notifies this one
   * @param item  the changed item
   */
  public void itemChanged(PShelfItem item)
  {
    // When this shelf sits inside another shelf's item, the change is forwarded so that the outer
    // shelf lays out. Only a shelf that is not nested inside an item lays itself out.
    PShelfItem parentItem = findParentPShelfItem(getParent());
    if (parentItem != null)
    {
      parentItem.getParent().itemChanged(parentItem);
    } else
    {
      // The layout caches are flushed only when a specific item changed.
      layoutItems(item != null);
    }
  }

  /**
   * Signals that the item changed, it will check if one of teh parent items changed and notifies this one
   */
  public void itemsChanged()
  {
    itemChanged(null);
  }

  /**
   * @param control the control that is nested in an item
   * @return the item or null
   */
  PShelfItem findParentPShelfItem(Composite control)
  {
    if (control == null)
      return null;
    // Item bodies carry their PShelfItem as data, which is set in PShelfItem.init.
    if (control.getData() instanceof PShelfItem)
      return (PShelfItem) control.getData();
    return findParentPShelfItem(control.getParent());
  }

  /**
   * Scrolls the item into view unless a scroll position is already pending
   * @param item the item to show
   */
  void showItem(PShelfItem item)
  {
    // A pending scroll position set by open or close takes precedence.
    if (PShelfState.getScroll(this) != null)
      return;
    Rectangle irect = item.getBody().getBounds();
    // The body bounds are extended upward to include the title.
    irect.y -= item.getTitleHeight();
    irect.height += item.getTitleHeight();
    Point size = getSize();
    Point origin = getOrigin();
    // This scrolls only when the top is below the origin and the bottom is past the viewport. For
    // example, body y=300 h=200 with a 24 px title gives y=276, bottom 500; with size.y=400 the
    // scroll target is 100.
    if (irect.y > origin.y && irect.y + irect.height > origin.y + size.y)
      PShelfState.setScrollIfNone(this, (irect.y + irect.height) - size.y);
  }

  /**
   * Layout items.
   */
  void layoutItems(boolean changed)
  {
    canvas.layout(changed, changed);
    canvas.redraw();
  }

  /**
   * Computes the title height from the visible items
   */
  void computeItemTitleHeight()
  {
    for (PShelfItem item : items)
    {
      if (item.isVisible())
      {
        // For example, a renderer height of 20 gives 26 because of the 6 px padding. Hidden items
        // are ignored.
        itemTitleHeight = Math.max(renderer.computeSize(0, SWT.DEFAULT, item).y + 6, itemTitleHeight);
      }
    }
  }

  /**
   * Gets the item.
   *
   * @param point the point
   * @return the item
   */
  public PShelfItem getItem(Point point)
  {
    checkWidget();
    if (point == null)
    {
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
      return null;
    }
    // Items are tested in order with the shared title height, and the first match wins.
    for (int i = 0; i < items.size(); i++)
    {
      int itemy = items.get(i).yStart;
      if (point.y >= itemy && point.y < itemy + itemTitleHeight)
      {
        return items.get(i);
      }
    }
    return null;
  }

  /**
   * Sets the selected.
   *
   * @param item the selected item
   */
  public void setSelected(PShelfItem item)
  {
    checkWidget();
    if (item == null)
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
    if (!items.contains(item))
      return;
    // Already-open items are skipped, so no duplicate expand event is sent.
    if (openItems.contains(item))
      return;
    openItem(item);
  }

  /**
   * @return a set of bits, which bits=true means: this item is opened
   */
  BitSet getOpenIndices()
  {
    BitSet set = new BitSet();
    for (int i = 0; i < items.size(); i++)
    {
      // Bit i refers to position i in items.
      if (openItems.contains(items.get(i)))
        set.set(i);
    }
    return set;
  }

  /**
   * Gets the items.
   *
   * @return the items
   */
  public PShelfItem[] getItems()
  {
    checkWidget();
    return items.toArray(new PShelfItem[items.size()]);
  }

  /* 
   * (non-Javadoc)
   * @see org.eclipse.swt.custom.ScrolledComposite#getContent()
   */
  @Override
  public Composite getContent()
  {
    // The content is always the canvas set in the constructor.
    return (Composite) super.getContent();
  }

  /**
   * Adds the specified expand listener.
   *
   * @param expandListListener the expand list listener
   */
  public void addExpandListener(ExpandListener expandListListener)
  {
    checkWidget();
    if (expandListListener == null)
      SWT.error(SWT.ERROR_NULL_ARGUMENT);

    TypedListener listener = new TypedListener(expandListListener);
    addListener(SWT.Expand, listener);
    addListener(SWT.Collapse, listener);
  }

  /**
   * Remove expand listener.
   *
   * @param listener the listener
   */
  public void removeExpandListener(ExpandListener listener)
  {
    checkWidget();
    if (listener == null)
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
    removeListener(SWT.Expand, listener);
    removeListener(SWT.Collapse, listener);
  }

  /**
   * Sets the open indices.
   *
   * @param indices the new open indices
   */
  public void setOpenIndices(BitSet indices)
  {
    if (indices == null)
      return;
    BitSet oldOpen = new BitSet();
    BitSet newOpen = new BitSet();
    oldOpen.or(getOpenIndices());
    newOpen.or(indices);
    int index = 0;
    for (PShelfItem item : items)
    {
      // The caller's BitSet is modified in place: bits for title-less items are set.
      if (!item.showTtitle())
        indices.set(index);
      index++;
    }
    if (oldOpen.equals(newOpen))
      return;
    PShelfItem firstItem = null;
    for (int i = 0; i < items.size(); i++)
    {
      PShelfItem item = items.get(i);
      boolean isOpen = indices.get(i);
      if (isOpen)
      {
        if (firstItem == null)
        {
          firstItem = item;
          // openItems is replaced only when at least one index is set.
          openItems.clear();
        }
        openItems.add(item);
      }
      // An expand or collapse event is sent for every item, even an unchanged one.
      sendExpandEvent(item, isOpen);
    }
    if (firstItem != null)
    {
      // A relayout follows, and the first open item is scrolled into view.
      itemChanged(firstItem, true);
    }
  }

  /**
   * Gets the open status.
   *
   * @param item the item
   * @return true, if open
   */
  public boolean isOpen(PShelfItem item)
  {
    return openItems.contains(item);
  }

  /**
   * Gets the item.
   *
   * @param control the control
   * @return the item
   */
  public PShelfItem findItem(Control control)
  {
    for (PShelfItem item : getItems())
    {
      if (SWTUtilities.isParentOf(item.getBody(), control))
        return item;
    }
    return null;
  }

  /**
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @param control the control nested somewhere within an item
   * @return the item which (grand*)parent is a PShelfItem
   */
  public static PShelfItem getItem(final Control control)
  {
    if (control == null)
      return null;
    // Bodies and labels carry their item as data; addons do not, so controls inside an addon are
    // not resolved.
    if ((control.getData() instanceof PShelfItem))
      return (PShelfItem) control.getData();
    return getItem(control.getParent());
  }

  /**
   * @param control the control nested somewhere within an item
   * @return the item which (grand*)parent is a PShelfItem
   */
  public static PShelf getPShelf(final Control control)
  {
    PShelfItem item = getItem(control);
    return item == null ? null : item.getParent();
  }
}
