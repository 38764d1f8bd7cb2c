package org.welrano.rcp;

/**
 * An object, not a widget, that can tell whether it was disposed.
 */
public interface IDisposable {

	boolean isDisposed();
}
