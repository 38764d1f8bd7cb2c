package org.welrano.caf;

/**
 * A registered item that an adapter can enable and disable.
 */
public interface IEnableable {

	void setEnabled(boolean enabled);
}
