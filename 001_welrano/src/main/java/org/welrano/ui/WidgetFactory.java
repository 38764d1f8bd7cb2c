/*
 * Builds labels that work as a 3x3 anchor picker and maps picked images back to positions. A click
 * chooses a cell, the cell's Location image is stored for the label in a static map, and painting
 * draws that image, or a shared disabled image when the label is disabled. Disposing a label
 * removes its map entry. Location also converts a point, size and location ordinal into coordinate
 * ranges.
 */
package org.welrano.ui;

import java.util.HashMap;
import java.util.Map;

import org.welrano.math.MathUtilities;
import org.welrano.swt.ImageRegistry;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public class WidgetFactory {

  //-------------------------------------------
  private static LocationListener locationListener = new LocationListener();

  /**
   * Chosen image per label, shared by all labels and cleared when a label is disposed.
   */
  private static Map<Label, Image> label2Image = new HashMap<Label, Image>();

  private static Image getDefaultDisabledImage() {
    return ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-position_sw-disabled.svg");
  }

  public static Label location(Composite parent, int style) {
    Label label = new Label(parent, style);
    // One static listener instance serves every location label.
    label.addMouseListener(locationListener);
    label.addPaintListener(locationListener);
    label.addDisposeListener(locationListener);
    return label;
  }

  public static void setLabelImage(Label label, Image loc) {
    label2Image.put(label, loc);
  }

  public static Image getLabelImage(Label label) {
    // Disabled labels always show the default disabled image, whatever was picked.
    if (label.getEnabled()) {
      return label2Image.get(label);
    }
    return getDefaultDisabledImage();
  }

  //-------------------------------------------
  static class LocationListener implements MouseListener, DisposeListener, PaintListener {

    //-------------------------------------------

    @Override
    public void mouseDoubleClick(MouseEvent event) {
      // empty
    }

    //-------------------------------------------

    @Override
    public void mouseDown(MouseEvent mouseEvent) {

      Label label = (Label) mouseEvent.getSource();
      // Each cell is 5 pixels, and the index is clamped into 0..2; a click at (12, 3) gives posx 2
      // and posy 0, which selects NORTH_EAST.
      int posx = MathUtilities.clamp(0, 2, mouseEvent.x / 5);
      int posy = MathUtilities.clamp(0, 2, mouseEvent.y / 5);
      switch (posx) {
        case 0:
          switch (posy) {
            case 0:
              setLabelImage(label, Location.NORTH_WEST.getImage());
              break;
            case 1:
              setLabelImage(label, Location.WEST.getImage());
              break;
            case 2:
              setLabelImage(label, Location.SOUTH_WEST.getImage());
              break;
          }
          break;
        case 1:
          switch (posy) {
            case 0:
              setLabelImage(label, Location.NORTH.getImage());
              break;
            case 1:
              setLabelImage(label, Location.CENTER.getImage());
              break;
            case 2:
              setLabelImage(label, Location.SOUTH.getImage());
              break;
          }
          break;
        case 2:
          switch (posy) {
            case 0:
              setLabelImage(label, Location.NORTH_EAST.getImage());
              break;
            case 1:
              setLabelImage(label, Location.EAST.getImage());
              break;
            case 2:
              setLabelImage(label, Location.SOUTH_EAST.getImage());
              break;
          }
          break;
      }
      // The redraw makes the paint listener show the newly stored image.
      label.redraw();
    }

    //-------------------------------------------

    @Override
    public void mouseUp(MouseEvent event) {
      // empty
    }

    //-------------------------------------------

    @Override
    public void widgetDisposed(DisposeEvent event) {
      ((Control) event.getSource()).removeMouseListener(this);
      ((Control) event.getSource()).removePaintListener(this);
      // Dropping the entry keeps the static map from holding disposed labels and their images.
      label2Image.remove(event.getSource());
    }

    //-------------------------------------------    

    @Override
    public void paintControl(PaintEvent paintEvent) {
      Widget  widget = paintEvent.widget;
      if (widget instanceof Label) {
        Label label = (Label) widget;
        if (label != widget) {
          return;
        }
        // The damaged area is cleared before the image is drawn at the top-left corner.
        paintEvent.gc.fillRectangle(paintEvent.x, paintEvent.y, paintEvent.width, paintEvent.height);
        Image loc = getLabelImage(label);
        if (loc != null) {
          paintEvent.gc.drawImage(loc, 0, 0);
        }
      }
    }

  }

  public enum Location {

    //-------------------------------------------
    NORTH_WEST("nw"), NORTH("n"), NORTH_EAST("ne"), //
    EAST("e"), SOUTH_EAST("se"), SOUTH("s"), //
    SOUTH_WEST("sw"), WEST("w"), //
    CENTER("c"), NONE("none");

    /**
     * Suffix used in the icon path and for lookup by name.
     */
    private String name;
    private Image  image;

    private Location(String name) {
      this.name = name;
    }

    public Image getImage() {
      if (image == null) {
        // Loaded on first use and kept on the constant.
        image = ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-resolution-position_" + name + ".svg");
      }
      return image;
    }

    public String getName() {
      return name;
    }

    private static Location[] valuesro;

    public static Location getLocation(String name) {
      // Linear search by name; returns null when no constant matches.
      for (Location loc : valuesro()) {
        if (loc.name.equals(name))
          return loc;
      }
      return null;
    }

    public static Location getLocation(Label label) {
      for (Location loc : valuesro()) {
        // Matches by image identity against the label's stored image; a label with no stored or
        // unmatched image yields CENTER.
        if (loc.getImage() == label2Image.get(label))
          return loc;
      }
      return CENTER;
    }

    public static Location getLocation(double idx) {
      // The value is truncated to an ordinal, so 2.7 gives 2, NORTH_EAST; values outside the
      // ordinal range give null.
      int i = (int)idx;
      if (i>=0 && i<Location.values().length)
        return Location.values()[i];
      else
        return null;
    }

    public final static Location[] valuesro() {
      // Caches the values() array so repeated lookups do not copy it.
      return valuesro != null ? valuesro : (valuesro = values());
    }

    public static double[] toMinMax(double[] point) {
      // Input is {x, y, width, height, locationOrdinal}; output is the x range then the y range,
      // placed around the anchor, so {10, 20, 4, 6, 0} (NORTH_WEST) yields {10, 14, 14, 20}.
      Location loc = getLocation(point[4]);
      if (loc==null) return null;
      switch (loc) {
        case NORTH_WEST:
          return new double[] { point[0], point[0] + point[2], point[1] - point[3], point[1] };
        case NORTH:
          return new double[] { point[0] - point[2] / 2, point[0] + point[2] / 2, point[1] - point[3], point[1] };
        case NORTH_EAST:
          return new double[] { point[0] - point[2], point[0], point[1] - point[3], point[1] };
        case EAST:
          return new double[] { point[0] - point[2], point[0], point[1] - point[3] / 2, point[1] + point[3] / 2 };
        case SOUTH_EAST:
          return new double[] { point[0] - point[2], point[0], point[1], point[1] + point[3] };
        case SOUTH:
          return new double[] { point[0] - point[2] / 2, point[0] + point[2] / 2, point[1], point[1] + point[3] };
        case SOUTH_WEST:
          return new double[] { point[0], point[0] + point[2], point[1], point[1] + point[3] };
        case WEST:
          return new double[] { point[0], point[0] + point[2], point[1] - point[3] / 2, point[1] + point[3] / 2 };
        case CENTER:
          return new double[] { point[0] - point[2] / 2, point[0] + point[2] / 2, point[1] - point[3] / 2, point[1] + point[3] / 2 };
        // NONE has no box and yields null.
        default:
          return null;
      }
    }
  }

}
