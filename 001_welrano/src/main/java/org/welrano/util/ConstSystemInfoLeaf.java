package org.welrano.util;

/**
 * A leaf whose value never changes, so the view skips it on refresh.
 */
public class ConstSystemInfoLeaf extends SystemInfoLeaf {

	public ConstSystemInfoLeaf(String name, Object value) {
		super(name, () -> value);
	}
}
