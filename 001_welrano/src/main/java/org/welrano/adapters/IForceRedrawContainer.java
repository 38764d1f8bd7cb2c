package org.welrano.adapters;

/**
 * Marker interface.
 */
public interface IForceRedrawContainer {


}
