/*
 * Tests for the update check VersionManager runs when the app starts. Each test writes the update
 * server's android_update.xml (and optionally the APK) through an AppHost.Prepare, starts the
 * host, and runs the main looper until an UpdateDialog appears or time runs out. They cover:
 * fetching a newer APK and handing it to the installer, reusing a complete APK on a later start,
 * ignoring an equal version, and fetching again over a short file and its .temp partial.
 */
package com.midero.uclass.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update check VersionManager runs at start against the update server's android_update.xml. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final byte[] APK = "new version of the app".getBytes();

	/** The update folder: android_update.xml for versionCode, and the APK it names when apk. */
	private static AppHost.Prepare update(int versionCode, boolean apk) {
		// Runs against the update server's data folder before the host starts. Size is the APK's
		// byte count, so a local file of any other length is incomplete, and each Item is one line
		// of release notes.
		return data -> {
			FileUtils.writeStringToFile(new File(data, "update/android_update.xml"), "<Update><Name>uclass-new.apk</Name><Size>"
					+ APK.length + "</Size><VersionCode>" + versionCode + "</VersionCode><VersionName>2.0</VersionName>"
					+ "<PackageName>com.midero.uclass</PackageName><Item>notes fixed</Item><Item>faster shelf</Item></Update>", "UTF-8");
			if (apk) {
				FileUtils.writeByteArrayToFile(new File(data, "update/uclass-new.apk"), APK);
			}
		};
	}

	/** The APK's place in the app's shared folder (with suffix: its download file). */
	private static File apk(String suffix) {
		// The suffix ".temp" gives the download file that is written before the APK is complete.
		return new File(Environment.getExternalStorageDirectory(), "Uclass/app/uclass-new.apk" + suffix);
	}

	/** The latest dialog shown other than before, running the main looper for up to ms. */
	private static Dialog dialogAfter(Dialog before, long ms) throws InterruptedException {
		// Runs the main looper every 20 ms and returns the first dialog that differs from before,
		// or null when ms passes first.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowDialog.getLatestDialog() != before) {
				return ShadowDialog.getLatestDialog();
			}
		}
		return null;
	}

	@Test
	public void newerVersionIsFetchedOnceOfferedWithItsNotesAndHandedToTheInstaller() throws Exception {
		// Version code 2 is newer than the running app, while code 1 shows nothing in
		// equalVersionShowsNothingAndFetchesNothing.
		AppHost app = new AppHost(update(2, true));
		Dialog dialog = dialogAfter(null, 10000);
		File apk = apk("");
		try {
			assertTrue(dialog instanceof UpdateDialog);
			assertArrayEquals(APK, FileUtils.readFileToByteArray(apk));
			LinearLayout notes = (LinearLayout) dialog.findViewById(R.id.update_info);
			// One child view for each Item, in order.
			assertEquals(2, notes.getChildCount());
			assertEquals("faster shelf", ((TextView) notes.getChildAt(1)).getText().toString());
			dialog.findViewById(R.id.btn_confirm).performClick();
			// Confirming starts an ACTION_VIEW intent on the APK's file Uri with the
			// package-archive type, and closes the dialog.
			Intent install = shadowOf(app.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertFalse(dialog.isShowing());
		} finally {
			app.stop();
		}
		// The next start finds the complete APK and offers it without fetching it (the server has none now).
		app = new AppHost(update(2, false));
		try {
			// The server now has no APK, so this dialog can only come from the complete file the
			// first start saved.
			Dialog again = dialogAfter(dialog, 10000);
			assertTrue(again instanceof UpdateDialog);
			assertNotSame(dialog, again);
			assertArrayEquals(APK, FileUtils.readFileToByteArray(apk));
		} finally {
			app.stop();
		}
	}

	@Test
	public void equalVersionShowsNothingAndFetchesNothing() throws Exception {
		// A version code equal to the app's: no dialog within 2 s and no APK written.
		AppHost app = new AppHost(update(1, true));
		try {
			assertNull(dialogAfter(null, 2000));
			assertFalse(apk("").exists());
		} finally {
			app.stop();
		}
	}

	@Test
	public void anIncompleteEarlierDownloadIsFetchedAnew() throws Exception {
		// A 3-byte file and a 5-byte .temp, both shorter than the advertised Size; the start must
		// replace the first and remove the second.
		FileUtils.writeByteArrayToFile(apk(""), "new".getBytes());
		FileUtils.writeByteArrayToFile(apk(".temp"), "new v".getBytes());
		AppHost app = new AppHost(update(2, true));
		try {
			assertTrue(dialogAfter(null, 10000) instanceof UpdateDialog);
			assertArrayEquals(APK, FileUtils.readFileToByteArray(apk("")));
			assertFalse(apk(".temp").exists());
		} finally {
			app.stop();
		}
	}
}
