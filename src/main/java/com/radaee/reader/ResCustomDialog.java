/*
 * Builds a Dialog styled by the given theme resource and sets the given view as its content in the
 * constructor, so a caller only has to show it.
 */
package com.radaee.reader;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog that shows the given view with the given theme.
 */
public class ResCustomDialog extends Dialog {

	public ResCustomDialog(Context context, View view, int theme) {
		super(context, theme);
		setContentView(view);
	}
}
