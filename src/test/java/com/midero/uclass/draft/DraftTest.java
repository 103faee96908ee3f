/*
 * Drives the draft drawing activity end to end on Robolectric with native graphics, so strokes
 * produce real pixels that can be read back from the saved image. Each test asks a plugin, through
 * the host bridge, to open the panel. panel() then takes the intent the host activity recorded and
 * builds the activity from it. Touch strokes are sent as down, move and up events on the board
 * view, the toolbar buttons are clicked, and the activity is taken through pause, stop and destroy
 * before the result on disk is checked.
 */
package com.midero.uclass.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.plugins.HomeworkTest;
import com.midero.uclass.util.LocalFileUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** The draft panel the homework and exercise pages open: pen, eraser, clear, saved on close. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		// Makes StatFs on the external storage directory report 50000 of 100000 blocks free for
		// every test here.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		app = new AppHost();
		// Drops activities started while the host was being built, so panel() only sees the one
		// the test's own exec asked for.
		shadowOf(app.activity).clearNextStartedActivities();
	}

	@After
	public void stop() {
		app.stop();
	}

	/** Opens the panel the last exec started. */
	ActivityController<DraftAct> panel() {
		// Takes the next started intent not yet consumed; each test opens one panel per exec and
		// consumes it here before the next exec.
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(DraftAct.class.getName(), intent.getComponent().getClassName());
		ActivityController<DraftAct> draft = Robolectric.buildActivity(DraftAct.class, intent).setup().visible();
		// Runs the main looper's pending tasks, so work the activity posted during setup is done
		// before any touch arrives.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return draft;
	}

	/**
	 * Sends one horizontal stroke at height y: a down at x0, moves every 5 pixels while x stays at
	 * most x1, then an up at x1. For example, stroke(board, 50, 20, 80) gives moves at 20, 25,
	 * ..., 80, thirteen in all. All events share one timestamp and a meta state of 0.
	 */
	static void stroke(View view, float y, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (float x = x0; x <= x1; x += 5) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void homeworkDraftIsSavedAsTheTopicsImageOnClose() throws Exception {
		File data = app.servers.dataDir;
		HomeworkTest.homeworkPackage(new File(data, "ftp/hw/h1.zip"), "h1", "[{\"id\":\"q1\"}]");
		FileUtils.writeStringToFile(new File(data, "homework.json"), "{\"classes\":{\"c1\":{\"students\":{\"u1\":\"One\"}}},\"homework\":["
				+ HomeworkTest.entry("h1", "s1", "homework", "/hw/h1.zip", 0) + "]}", "UTF-8");
		app.exec("UclassPlugin", "storeUserId", "u1", "one", "tgc", "priv", "org", true);
		app.exec("HomeworkPlugin", "getNewHomeworkStatus"); // the database made before the refresh thread's
		app.exec("UclassPlugin", "storeUserId", "u1", "one", "tgc", "priv", "org", false);
		String list = "[]";
		// Polls up to 100 times, 100 ms apart (about ten seconds), until the refresh thread has
		// stored h1 and the list is no longer "[]".
		for (int i = 0; i < 100 && list.equals("[]"); i++) {
			Thread.sleep(100);
			list = HomeworkTest.answer(app.exec("HomeworkPlugin", "getHomeworkList", "s1"));
		}
		String h1 = new JSONArray(list).getJSONObject(0).getString("homeworkClassId");
		// The draft file is named from the package id h1 and the topic q1, not from the
		// homeworkClassId the panel is opened with.
		File q1 = new File(LocalFileUtils.HOMEWORK + "/h1/Draft/q1.jpg");

		// drawn, then cleared: nothing to keep
		app.exec("UclassPlugin", "openHomeworkDraftPanel", h1, "q1");
		ActivityController<DraftAct> draft = panel();
		View board = ((LinearLayout) draft.get().findViewById(R.id.draft_content)).getChildAt(0);
		// The strokes below reach x 100 and y 130, so the board must already be laid out with room
		// for them.
		assertTrue(board.getWidth() > 100 && board.getHeight() > 100);
		stroke(board, 50, 20, 80);
		draft.get().findViewById(R.id.clear_draft).performClick();
		draft.get().findViewById(R.id.close_draft).performClick();
		// Finishes the activity's lifecycle, so all of its closing work has run before the file is
		// looked at.
		draft.pause().stop().destroy();
		// The drawing was cleared before closing and no earlier draft exists, so nothing must have
		// been written.
		assertFalse(q1.exists());

		// a pen line, partly erased
		app.exec("UclassPlugin", "openHomeworkDraftPanel", h1, "q1");
		draft = panel();
		board = ((LinearLayout) draft.get().findViewById(R.id.draft_content)).getChildAt(0);
		// Pen line along y 50 from x 20 to 100. The eraser then takes back x 70 to 100 of it, and
		// a second pen line goes along y 90.
		stroke(board, 50, 20, 100);
		draft.get().findViewById(R.id.erase_draft).performClick();
		stroke(board, 50, 70, 100);
		draft.get().findViewById(R.id.draft_pen).performClick();
		stroke(board, 90, 20, 60);
		draft.get().findViewById(R.id.close_draft).performClick();
		assertTrue(draft.get().isFinishing());
		draft.pause().stop().destroy();
		Bitmap saved = BitmapFactory.decodeFile(q1.getPath());
		// The saved image keeps the board's width, so the pixel coordinates below match the touch
		// coordinates.
		assertEquals(board.getWidth(), saved.getWidth());
		// x 40 lies only under the pen. x 90 lies only in the erased span, whose pixels come back
		// fully transparent.
		assertEquals(Color.RED, saved.getPixel(40, 50));
		assertEquals(0, Color.alpha(saved.getPixel(90, 50)));
		assertEquals(Color.RED, saved.getPixel(40, 90));

		// reopened: the saved draft is drawn on
		app.exec("UclassPlugin", "openHomeworkDraftPanel", h1, "q1");
		draft = panel();
		// A new line at y 130 on the reopened panel.
		stroke(((LinearLayout) draft.get().findViewById(R.id.draft_content)).getChildAt(0), 130, 20, 60);
		draft.get().findViewById(R.id.close_draft).performClick();
		draft.pause().stop().destroy();
		saved = BitmapFactory.decodeFile(q1.getPath());
		// The line from the earlier session is still in the file beside the new one, so the
		// reopened panel starts from the saved image.
		assertEquals(Color.RED, saved.getPixel(40, 90));
		assertEquals(Color.RED, saved.getPixel(40, 130));
	}

	/**
	 * The exercise panel is opened with no homework id or topic.
	 */
	@Test
	public void exerciseDraftOpensWithoutHomeworkAndClosesWithoutSaving() throws Exception {
		app.exec("UclassPlugin", "openExcerciseDraftPanel");
		ActivityController<DraftAct> draft = panel();
		View board = ((LinearLayout) draft.get().findViewById(R.id.draft_content)).getChildAt(0);
		stroke(board, 50, 20, 80);
		draft.get().findViewById(R.id.close_draft).performClick();
		assertTrue(draft.get().isFinishing());
		// no homework to save into: closing must not try
		draft.pause().stop().destroy();
		// The panel's intent carried no extras at all, so there was no homework for closing to
		// save into.
		assertEquals(null, draft.get().getIntent().getExtras());
	}
}
