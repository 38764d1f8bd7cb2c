/*
 * Empty interface that declares nothing, so any class can implement it.
 */
package org.welrano.ui;

public interface IFieldAdapter {
  
}
