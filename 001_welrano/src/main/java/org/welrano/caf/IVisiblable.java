package org.welrano.caf;

/**
 * A registered item that an adapter can show and hide.
 */
public interface IVisiblable {

	void setVisible(boolean visible);
}
