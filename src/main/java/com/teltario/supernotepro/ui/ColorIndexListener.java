/*
 * Single-method callback that is given an int index by whoever fires it.
 */
package com.teltario.supernotepro.ui;

public interface ColorIndexListener {
	public void onColorIndexChanged(int brushIndex);
}
