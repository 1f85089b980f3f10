/*
 * Callback that receives a color, as an int, on change.
 */
package com.stealthcopter.nexusshared;

public interface OnColorChangeListner {
	public void onChange(int color);
}
