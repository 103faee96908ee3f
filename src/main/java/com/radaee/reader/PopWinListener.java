package com.radaee.reader;

/**
 * Callback for CustomPopWindow, called as the popup is being dismissed.
 */
public interface PopWinListener {
	void dismissListen();
}
