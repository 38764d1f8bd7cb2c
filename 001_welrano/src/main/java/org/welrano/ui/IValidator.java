/*
 * Checks a value of type T and returns a String result.
 */
package org.welrano.ui;

public interface IValidator<T> {
    public String isValid(T text);
}
