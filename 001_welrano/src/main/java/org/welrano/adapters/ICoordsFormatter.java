/*
 * Formats coordinates and angles as strings and describes a coordinate system: axis orientation,
 * axis labels, a factor to meters, an id and labels. Formatters can be ordered against each other.
 */
package org.welrano.adapters;

public interface ICoordsFormatter extends Comparable<ICoordsFormatter> {

    String format(String indent, Type type, double cx, double cy, double cz, int wish);

    String format(Type type, double d, int nf);

    String format(Type type, double d, int nf, int minusTrailingZeros);

    /** Axis orientation of the coordinate system */
    Orientation getOrientation();

    /** Name for axes */
    String[] getAxesLabels();

    double getToMeter();

    String getId();

    String getLabel();

    String getGridSizeLabel();

    public static enum Type {
        COORD, ANGLE_DEG
    }

    public static enum Orientation {
        RIGHT_HAND_YUP, RIGHT_HAND_ZUP;
    }

}
