// Stands in for the sign-in SDK's DatabaseManager: one shared SQLite database holding the config
// table, opened on the first openDatabase and closed when every open is matched by a closeDatabase.
package com.quaralia.auth.sdk.db;

import android.app.ActivityThread;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
	private static DatabaseManager sInstance;
	private final SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCount;

	private DatabaseManager(Context context) {
		mHelper = new SQLiteOpenHelper(context, "auth_sdk.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table config (key text, value text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	// No caller hands in a Context, so the running application's is used.
	public static synchronized DatabaseManager getInstance() {
		if (sInstance == null) {
			sInstance = new DatabaseManager(ActivityThread.currentApplication());
		}
		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCount++ == 0) {
			mDatabase = mHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (--mOpenCount == 0) {
			mDatabase.close();
		}
	}
}
