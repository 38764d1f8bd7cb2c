package org.welrano.caf;

/**
 * Told each time an adapter has pushed its value to its widgets.
 */
public interface IUpdater {

	void redraw(AbstractAdapter<?> source);
}
