package org.welrano.caf;

/**
 * Key-addressed read and write of one property on the proxied object(s). null stands for an undefined
 * value, for example one that differs across several objects.
 */
public interface IAccessProxy {

	Object getValue(String key);

	void setValue(String key, Object value);
}
