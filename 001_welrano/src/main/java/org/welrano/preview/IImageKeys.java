/*
 * Holds icon paths as string constants that are implicitly public static final, each starting at
 * "/icons/", so callers can share one key instead of repeating literals.
 */
package org.welrano.preview;

public interface IImageKeys {

    /**
     * The //$NON-NLS-1$ markers tell Eclipse string externalization to leave these three paths
     * untranslated; the constants after them carry no such marker.
     */
    String HOURGLASS                   = "/icons/hourglass.gif";              //$NON-NLS-1$
    String NO_CLASSIFIER               = "/icons/no_classifier.gif";          //$NON-NLS-1$
    String FAIL                        = "/icons/fail.gif";                   //$NON-NLS-1$
    String MOUSE              = "/icons/mouse_32x32.png";
    /**
     * Sixteen constants follow whose four-digit names run through every combination of 0 and 1,
     * each naming its own 32x32 PNG with the same digits.
     */
    String MOUSE_0000              = "/icons/0000_32x32.png";
    String MOUSE_0001              = "/icons/0001_32x32.png";
    String MOUSE_0010              = "/icons/0010_32x32.png";
    String MOUSE_0011              = "/icons/0011_32x32.png";
    String MOUSE_0100              = "/icons/0100_32x32.png";
    String MOUSE_0101              = "/icons/0101_32x32.png";
    String MOUSE_0110              = "/icons/0110_32x32.png";
    String MOUSE_0111              = "/icons/0111_32x32.png";
    String MOUSE_1000              = "/icons/1000_32x32.png";
    String MOUSE_1001              = "/icons/1001_32x32.png";
    String MOUSE_1010              = "/icons/1010_32x32.png";
    String MOUSE_1011              = "/icons/1011_32x32.png";
    String MOUSE_1100              = "/icons/1100_32x32.png";
    String MOUSE_1101              = "/icons/1101_32x32.png";
    String MOUSE_1110              = "/icons/1110_32x32.png";
    String MOUSE_1111              = "/icons/1111_32x32.png";

}
