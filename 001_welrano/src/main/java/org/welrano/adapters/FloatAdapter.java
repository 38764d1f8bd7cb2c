/*
 * NumberAdapter for Float values: text is parsed with Float.valueOf and doubles are narrowed to
 * float. Equality and ordering compare the Float values the adapters hold, and createMultiProxy
 * gives an adapter kept under a proxy key.
 */
package org.welrano.adapters;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAccessProxy;
import org.welrano.util.NumberUtilities;

public abstract class FloatAdapter extends NumberAdapter<Float> {

	@Override
	protected Float parse(String text) {
		return Float.valueOf(text);
	}

	@Override
	protected Float fromDouble(double d) {
		// The cast to float rounds, so precision beyond float is lost.
		return NumberUtilities.valueOf((float)d);
	}

	
	@Override
	public boolean equals(Object obj) {
		try {
		// Any other class fails the cast, and the exception turns into false.
		return obj != null && this.compareTo(((FloatAdapter) obj)) == 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int compareTo(AbstractAdapter<Float> o) {
		return get().compareTo(o.get());
	}
	
	public AbstractAdapter<Float> createMultiProxy(final String key, final IAccessProxy proxy) {
		return new FloatAdapter() {

			@Override
			protected Float getFromModel() {
				return (Float) proxy.getValue(key);
			}

			@Override
			protected void setModelTo(Float modelValue) {
				proxy.setValue(key, modelValue);
			}

		};
	}
	
}
