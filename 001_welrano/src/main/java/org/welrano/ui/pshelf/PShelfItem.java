package org.welrano.ui.pshelf;

import org.welrano.swt.ImageRegistry;
import org.welrano.ui.Activator;
import org.welrano.util.ClassUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * An item for a {@link PShelf}
 */
public final class PShelfItem extends Item
{
  private Composite body;
  Composite addon;
  Hyperlink label;
  private int hyperLinkListenerCnt;
  private boolean showTitle = true;
  /**
   * getLabelBounds returns this same instance, not a copy.
   */
  private Rectangle labelBounds = new Rectangle(0, 0, 0, 0);
  private int titleIndent;
  /**
   * The cached title size is reset to null whenever text, image, font, addon or title mode
   * changes.
   */
  Point titleSize;
  private boolean lightArrows;
  /**
   * This is the basis of hashCode; equality is identity.
   */
  private final long oid = ClassUtilities.getNewObjectID();
  private boolean visible = true;
  /**
   * The title top in canvas coordinates, used for hit testing and painting.
   */
  int yStart = 0;
  int bodyHeight = 0;

  /**
   * Create a new PShelfItem
   * @param parent the parent, this item is assigned to
   * @param style a bit-wise OR'able value of:<ul>
   * <li>SWT.NONE</li></ul>
   * @param index the index to add this item at
   */
  public PShelfItem(final PShelf parent, final int style, final int index)
  {
    super(parent.canvas, style, index);
    // The index may equal the item count, which appends; with 3 items, 0 to 3 are valid.
    if (index < 0 || index > parent.getItems().length)
    {
      SWT.error(SWT.ERROR_INVALID_RANGE);
    }
    init(parent, style, index);
  }

  /**
   * Create a new PShelfItem
   * @param parent the parent, this item is assigned to
   * @param style a bit-wise OR'able value of:<ul>
   * <li>SWT.NONE</li></ul>
   */
  public PShelfItem(final PShelf parent, final int style)
  {
    super(parent.canvas, style);
    // -1 tells createItem to append.
    init(parent, style, -1);
  }

  /**
   * @param parent the parent, this item is assigned to
   * @param style a bit-wise OR'able value of:<ul>
   * <li>SWT.NONE</li></ul>
   * @param index the index to add this item at, will be ignored if not used with first constructor
   */
  private void init(PShelf parent, int style, int index)
  {
    // The body is a child of the canvas, and getParent relies on the chain body, canvas, shelf.
    body = new Composite(parent.canvas, SWT.NONE);
    // Lets controls nested in the body find their item through the data lookups in PShelf.
    body.setData(this);
    // Registered last so that the body already exists when the shelf sees the item.
    parent.createItem(this, index);
  }

  /**
   * @return the Composite where the customer may setup his UI
   */
  public Composite getBody()
  {
    checkWidget();
    return body;
  }

  /**
   * @return the Composite where the customer may setup his UI, same as {@link #getBody()}, for internal use
   */
  public Composite getDirectBody()
  {
    // Has no checkWidget, unlike getBody.
    return body;
  }

  /**
   * @param columns the number of columns for a grid layout to use
   * @return the Composite, where the user can put controls in an {@link GridLayout} and interact with right side of the item
   */
  public Composite getAddon(int columns)
  {
    checkWidget();
    if (addon == null || addon.isDisposed())
    {
      // The addon is a child of the canvas, not of the body.
      addon = new Composite(getParent().getContent(), SWT.NONE);
      GridLayout grid = new GridLayout(columns, false);
      addon.setLayout(grid);
      grid.marginHeight = 0;
      grid.marginWidth = 0;
      grid.verticalSpacing = 0;
      grid.horizontalSpacing = 1;
      // The addon width affects the title, so the cached size is dropped.
      titleSize = null;
    } else
    {
      GridLayout grid = (GridLayout) addon.getLayout();
      // For an existing addon only the column count changes; margins and spacing are kept.
      grid.numColumns = columns;
    }
    return addon;
  }

  /* 
   * @see org.eclipse.swt.widgets.Widget#dispose()
   */
  @Override
  public void dispose()
  {
    checkWidget();
    // The item leaves the shelf's lists before its controls go, so relayout and painting no longer
    // see it.
    getParent().removeItem(this);
    if (addon != null)
    {
      for (Listener listener : addon.getListeners(SWT.Selection))
      {
        addon.removeListener(SWT.Selection, listener);
      }
      for (Listener listener : addon.getListeners(SWT.DefaultSelection))
      {
        addon.removeListener(SWT.DefaultSelection, listener);
      }
      addon.dispose();
    }
    if (label != null)
    {
      label.dispose();
    }
    // The body goes last: isDisposed reports true once it is gone, and super.dispose would then
    // release nothing.
    super.dispose();
    body.dispose();
  }

  /**
   * @return the shelf this item belongs to
   */
  public PShelf getParent()
  {
    // Depends on the body staying a direct child of the canvas.
    return (PShelf) body.getParent().getParent();
  }

  /* 
   * @see org.eclipse.swt.widgets.Item#setImage(org.eclipse.swt.graphics.Image)
   */
  @Override
  public void setImage(Image image)
  {
    // The cached title size is invalidated before the shelf repaints.
    titleSize = null;
    super.setImage(image);
    getParent().redraw();
  }

  /* 
   * @see org.eclipse.swt.widgets.Item#getImage()
   */
  @Override
  public Image getImage()
  {
    Image image = super.getImage();
    if (image == null)
    {
      // Without an explicit image, an arrow reflects the open state; lightArrows picks the
      // variant. The shelf's click and hover zone is measured from this image.
      image = lightArrows ? ImageRegistry.getPluginImage(Activator.ID, getParent().isOpen(this) ? "/icons/CE-pShelf-arrowUp-2.svg" : "/icons/CE-pShelf-arrowDown-2.svg")
              : ImageRegistry.getPluginImage(Activator.ID, getParent().isOpen(this) ? "/icons/CE-pShelf-arrowUp-1.svg" : "/icons/CE-pShelf-arrowDown-1.svg");
    }
    return image;
  }

  /* 
   * (non-Javadoc)
   * @see org.eclipse.swt.widgets.Item#setText(java.lang.String)
   */
  @Override
  public void setText(String text)
  {
    titleSize = null;
    super.setText(text);
    getParent().redraw();
  }

  /* 
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // The long id is narrowed to int, which keeps hashCode consistent with identity equals.
    return (int) oid;
  }

  /* 
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    return obj == this;
  }

  /**
   * @param x the x coordinate of the 'addon' area
   * @param y the y coordinate of the 'addon' area
   */
  public void setAddonLocation(final int x, final int y)
  {
    titleSize = null;
    if (addon != null)
    {
      Point point = addon.getLocation();
      // The addon is moved only when its position actually changes.
      if (point.x != x || point.y != y)
      {
        addon.setLocation(x, y);
      }
    }
  }

  /**
   * @param image the background image
   */
  void setBackgroundImage(final Image image)
  {
    titleSize = null;
    if (addon != null)
    {
      if (addon.getBackgroundImage() != image)
      {
        // Children get the image explicitly as well. The identity check limits this to actual
        // changes.
        for (Control control : addon.getChildren())
        {
          control.setBackgroundImage(image);
        }
        addon.setBackgroundImage(image);
      }
    }
    if (label != null)
    {
      if (label.getBackgroundImage() != image)
      {
        label.setBackgroundImage(image);
      }
    }
  }

  /**
   * 
   * @param text set the text to be displayed by the label
   */
  public void setLabelText(String text)
  {
    // The label is created lazily on the first non-null text; null before then does nothing.
    if (label == null && text != null)
    {
      label = new Hyperlink(getParent().getContent(), SWT.DOUBLE_BUFFERED)
      {
        @Override
        protected String shortenText(GC gc, String t, int width)
        {
          if (t == null)
          {
            return null;
          }
          StringBuilder sb = new StringBuilder("");
          int i = 0;
          int w = 0;
          // No ellipsis is added: characters are appended until the extent reaches width, so the
          // last one may extend past it.
          while (w < width && i < t.length())
          {
            sb.append(t.substring(i, i + 1));
            w = gc.textExtent(sb.toString()).x;
            i++;
          }
          return sb.toString();
        }
      };
      // Lets PShelf.getItem resolve the item from the label.
      label.setData(this);
    }
    if (label != null)
    {
      label.setText(text);
      // Null text hides the label instead of disposing it.
      label.setVisible(text != null);
      getParent().itemChanged(this);
    }
  }

  /**
   * @return the label text
   */
  public String getLabelText()
  {
    // Falls back to the item text when no label exists.
    return label == null ? getText() : label.getText();
  }

  /**
   * Return the preferred addon size
   * @return the preferred size of the addon
   */
  public Point getDefaultAddonSize()
  {
    return addon != null ? addon.computeSize(SWT.DEFAULT, SWT.DEFAULT) : new Point(0, 0);
  }

  /**
   * Add an IHyperlinkListener
   * @param listener the listener to add
   */
  public void addHyperlinkListener(IHyperlinkListener listener)
  {
    if (label != null)
    {
      label.addHyperlinkListener(listener);
      // The label is underlined while the count of listeners added here is above zero. Calls made
      // before the label exists are not counted.
      label.setUnderlined(++hyperLinkListenerCnt > 0);
    }
  }

  /**
   * Remove an IHyperlinkListener
   * @param listener the listener to remove
   */
  public void removeHyperlinkListener(IHyperlinkListener listener)
  {
    if (label != null)
    {
      label.removeHyperlinkListener(listener);
      label.setUnderlined(--hyperLinkListenerCnt > 0);
    }
  }

  /* 
   * (non-Javadoc)
   * @see org.eclipse.swt.widgets.Widget#isDisposed()
   */
  @Override
  public boolean isDisposed()
  {
    // The item also counts as disposed once its body is, even if the Item itself is not.
    if ((body != null && body.isDisposed()) || super.isDisposed())
    {
      return true;
    }
    return false;
  }

  /**
   * @return true if this PShelfItem has a label added
   */
  boolean hasLabel()
  {
    return label != null ? true : false;
  }

  /**
   * Set the location of the label
   * @param locationx the x coordinate
   * @param locationy the y coordinate
   */
  void setLabelLocation(int locationx, int locationy)
  {
    if (label != null)
    {
      Point point = label.getLocation();
      if (point.x != locationx || point.y != locationy)
      {
        label.setLocation(locationx, locationy);
      }
    }
  }

  /**
   * Set the label font
   * @param font the font
   */
  public void setLabelFont(Font font)
  {
    titleSize = null;
    if (label != null && label.getFont() != font)
    {
      label.setFont(font);
    }
  }

  /**
   * Set the tooltip
   * @param text the tooltip text
   */
  public void setLabelTooltip(String text)
  {
    if (label != null)
    {
      label.setToolTipText(text);
    }
  }

  /**
   * @param color the color
   */
  public void setLabelForeground(Color color)
  {
    if (label != null && label.getForeground() != color)
    {
      label.setForeground(color);
    }
  }

  /**
   * Defer redraw of the label and addon
   * @param redraw false to pause redraw
   */
  public void setRedraw(boolean redraw)
  {
    if (label != null)
    {
      label.setRedraw(redraw);
    }
    if (addon != null)
    {
      addon.setRedraw(redraw);
    }
  }

  /**
   * Whether to show the title bar
   * @param show whether it should the title bar
   */
  public void setShowTitle(boolean show)
  {
    titleSize = null;
    // No relayout or open-state update is triggered here.
    this.showTitle = show;
  }

  /**
   * @return true if this item shows a title bar
   */
  public boolean showTtitle()
  {
    return showTitle;
  }

  /**
   * Get the label bounds
   * @return the label bounds
   */
  public Rectangle getLabelBounds()
  {
    return labelBounds;
  }

  /**
   * Set the title indent
   * @param indent the indent in pixel
   */
  public void setTitleIndent(int indent)
  {
    this.titleIndent = indent;
  }

  /**
   * Get the title indent
   * @return the title indent
   */
  public int getTitleIndent()
  {
    return titleIndent;
  }

  /**
   * Enable the light arrows
   * @param use whether the light arrows should be used
   */
  public void setLightArrows(boolean use)
  {
    this.lightArrows = use;
  }

  /**
   * @return true if the light arrows are used
   */
  public boolean hasLightArrows()
  {
    return lightArrows;
  }

  /**
   * @param visible true to set this item visible
   */
  public void setVisible(boolean visible)
  {
    if (this.visible != visible)
    {
      this.visible = visible;
      body.setVisible(visible);
      if (addon != null)
      {
        addon.setVisible(visible);
      }
      // A label is shown again only if it has text.
      if (label != null && label.getText().length() > 0)
      {
        label.setVisible(visible);
      }
      getParent().itemsChanged();
    }
  }

  /**
   * @return true if this item is visible
   */
  public boolean isVisible()
  {
    return visible;
  }

  /**
   * @return The title height
   */
  int getTitleHeight()
  {
    // Hidden and title-less items take up no title space.
    return showTtitle() && isVisible() ? getParent().itemTitleHeight : 0;
  }
}
