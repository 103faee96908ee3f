/*
 * Runs once at process start and loads UclassConfig from assets before any activity reads the
 * configured URLs.
 */
package com.midero.uclass;

import android.app.Application;
import android.content.Context;

public class UclassApplication extends Application{
	private Context mContext;
	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		init(mContext);
		super.onCreate();
	}
	private void init(Context context){
		UclassConfig.getHostFromAssets(context);
	}
}
