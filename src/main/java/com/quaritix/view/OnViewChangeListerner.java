/*
 * Callback interface with one method that receives a single int argument.
 */
package com.quaritix.view;

public interface OnViewChangeListerner {

	void OnViewChange(int view);
}
