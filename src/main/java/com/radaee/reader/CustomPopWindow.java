/*
 * Popup window that tells an optional PopWinListener when it is being dismissed, before the window
 * itself closes.
 */
package com.radaee.reader;

import android.view.View;
import android.widget.PopupWindow;

public class CustomPopWindow extends PopupWindow {

	private PopWinListener listener;
	public CustomPopWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}
	
	public void setListener(PopWinListener listen){
		listener = listen;
	}
	
	@Override
	public void dismiss() {
		// Without a listener the popup just dismisses.
		if(listener != null){
			listener.dismissListen();
		}
		super.dismiss();
	}
}
