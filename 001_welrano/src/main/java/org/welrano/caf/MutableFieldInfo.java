/*
 * A FieldInfo whose id, flags, adapter and sort key can be set after construction, writing the
 * protected fields its getters read.
 */
package org.welrano.caf;

/**
 * A field descriptor that its owner fills in.
 */
public class MutableFieldInfo extends FieldInfo {

	public MutableFieldInfo(String fieldId) {
		super(fieldId);
	}

	public void setField(String fieldId) {
		field = fieldId;
	}

	public void setFlags(Flags flags) {
		this.flags = flags;
	}

	public void setAdapter(AbstractAdapter<?> adapter) {
		this.adapter = adapter;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
}
