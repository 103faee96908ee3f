/*
 * Helpers the reader tests share. shelve downloads a four-page book, then overwrites its chapter
 * file with a two-level tree. open sends openPdfBook through the bridge and builds PDFReaderAct
 * from the intent the app started; the rest drive that activity under Robolectric. Work posted to
 * the main looper runs only when idle is called, so each helper that causes UI work idles
 * afterwards, and await keeps idling while background threads finish.
 */
package com.radaee.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.util.Books;
import com.midero.uclass.util.UclassUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The reader's input and its opening, as the app does them (helper of the reader tests). */
class ReaderBooks {
	/** Four pages, the last without text; chapters: Unit 1 (pages 1-2: Lesson 1.1, 1.2), Unit 2 (3-4). */
	static final String[] PAGES = {"Alpha beta", "Gamma delta", "Epsilon", ""};

	/**
	 * Puts book id on the shelf through downloadBook (Books), then gives its chapter file a two-level
	 * tree under the root "-1" that DataProvider builds from.
	 */
	static void shelve(AppHost app, String id) throws Exception {
		// The package's default one-level chapter.xml is replaced right after, once download has
		// put the chapter file at the path the book info gives.
		Books.shelve(app, Books.book(id, "Reader book", PAGES));
		// Unit 1 covers pages 1-2 with children Lesson 1.1 on page 1 and Lesson 1.2 on page 2, and
		// Unit 2 covers pages 3-4; the file is written without an XML declaration.
		FileUtils.write(new File(UclassUtils.getBookById(id).getChapterPath()), "<chapters>"
				+ node("Unit 1", 1, 1, 2, "u1", "-1") + node("Lesson 1.1", 2, 1, 1, "l11", "u1")
				+ node("Lesson 1.2", 2, 2, 2, "l12", "u1") + node("Unit 2", 1, 3, 4, "u2", "-1") + "</chapters>", "UTF-8");
	}

	/**
	 * ordernum takes the level value, and pageNumber and startIndex both take start.
	 */
	private static String node(String label, int level, int start, int end, String pid, String parent) {
		return "<node label=\"" + label + "\" name=\"" + label + "\" level=\"" + level + "\" pageNumber=\"" + start
				+ "\" startIndex=\"" + start + "\" endIndex=\"" + end + "\" pid=\"" + pid + "\" ordernum=\"" + level
				+ "\" parentid=\"" + parent + "\"/>";
	}

	/** openPdfBook through the bridge, then the reader built from the intent it sent. */
	static ActivityController<PDFReaderAct> open(AppHost app, String id) {
		app.exec("UclassPlugin", "openPdfBook", id);
		// The reader is not launched by itself here: the intent the host activity started is read
		// from its shadow and used to build the activity.
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		// setup takes the activity through create, start and resume, and the idle after it runs
		// whatever those posted.
		ActivityController<PDFReaderAct> reader = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
		idle();
		return reader;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch on the page view from (x0, y0) to (x1, y1), through a middle point. */
	static void drag(PDFReaderAct act, float x0, float y0, float x1, float y1) {
		View view = act.findViewById(R.id.view);
		// All three events share one down time, with move and up 10 and 20 ms later and the move
		// halfway, so the view sees a single gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/** Turns to the next page (a sideways drag to the left). */
	static void next(PDFReaderAct act) {
		// From x 280 to 40 on the same y: 240 pixels leftwards.
		drag(act, 280, 300, 40, 300);
	}

	/** The text of the latest toast, one of the app's own (UclassUtils) or a plain one. */
	static String toast() {
		View view = ShadowToast.getLatestToast().getView();
		// The app's own toasts carry a view with R.id.toast_msg; without a view, the text is read
		// from the shadow.
		return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.toast_msg)).getText().toString();
	}

	/** Runs the main looper until cond holds (worker threads post their results there); fails after 20 s. */
	static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// A condition already true returns at once without idling.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			// The deadline is checked after each false result, so a condition that never holds
			// fails after about 20 s instead of hanging.
			org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** The content of the popup window shown last. */
	static View popup() {
		// Returns the popup the application's shadow recorded last, so it is the resources popup
		// only if nothing else was shown after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void click(PDFReaderAct act, int id) {
		// Idles after the click so work posted by the click handler has run.
		act.findViewById(id).performClick();
		idle();
	}
}
