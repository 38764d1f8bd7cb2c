package org.welrano.caf;

/**
 * A table row element that may be read-only.
 */
public interface IIsMutable {

	boolean isMutable();
}
