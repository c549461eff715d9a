/*
 * Lets a widget report whether it is currently in a checked state.
 */
package com.peldetix.phone.widget;

public interface Checked {
	boolean isChecked();
}
