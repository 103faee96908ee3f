/*
 * Drives PDFReaderAct under Robolectric on book rb1, which start() shelves for user r1 before
 * every test. Each test checks what the reader shows and what it stores: the page label, rows read
 * back through DbHelper, ink annotations read from the book's PDF with PDFBox, and clipboard,
 * toast and dialog output. Persistence is checked by driving the controller through
 * pause().stop().destroy() and opening the book again. The helpers page(), back(), ink() and row()
 * turn the views and the file into values the tests can assert on.
 */
package com.radaee.reader;

import static com.radaee.reader.ReaderBooks.click;
import static com.radaee.reader.ReaderBooks.next;
import static com.radaee.reader.ReaderBooks.open;
import static com.radaee.reader.ReaderBooks.popup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.BookPageData;
import com.midero.uclass.util.Books;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The reader on a downloaded book: opening at the saved page, turning, chapters, bookmarks, notes, ink, selection. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * Created in start() and stopped in stop(), so each test runs against its own AppHost.
	 */
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
		// Signing in comes before shelving; the page-data ids read later (r1_rb1_0, r1_rb1_1)
		// start with this user and book.
		Books.signIn(app, "r1");
		ReaderBooks.shelve(app, "rb1");
	}

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Reads the current/total label; for example, two turns from the first of rb1's four pages
	 * give "3/4".
	 */
	private static String page(PDFReaderAct act) {
		return ((TextView) act.findViewById(R.id.page_num_show)).getText().toString();
	}

	@Test
	public void opensAtTheSavedPageTurnsAndComesBack() {
		ActivityController<PDFReaderAct> reader = open(app, "rb1");
		PDFReaderAct act = reader.get();
		assertEquals("1/4", page(act));
		next(act);
		next(act);
		assertEquals("3/4", page(act));
		// go_back only finishes the activity. The lifecycle is then run to destroy, so the page
		// seen after reopening must come from what was stored, not from the live activity.
		click(act, R.id.go_back);
		assertTrue(act.isFinishing());
		reader.pause().stop().destroy();
		reader = open(app, "rb1");
		act = reader.get();
		assertEquals("3/4", page(act));
		back(act);
		back(act);
		click(act, R.id.go_back);
		reader.pause().stop().destroy();
		assertEquals("1/4", page(open(app, "rb1").get())); // the first page is kept too
	}

	/**
	 * A rightward drag of 240 pixels at y 300. As the asserts show, it turns back one page.
	 */
	private static void back(PDFReaderAct act) {
		ReaderBooks.drag(act, 40, 300, 280, 300);
	}

	@Test
	public void aBookThatCannotBeOpenedSaysSoAndCloses() throws Exception {
		Books.Book book = Books.book("rb2", "One chapter", "Page");
		book.chapters = new String[] {"Only:1"}; // a chapter list needs two entries
		Books.shelve(app, book);
		// The opening fails: the activity is already finishing and the open_book_failed toast was
		// shown.
		ActivityController<PDFReaderAct> reader = open(app, "rb2");
		assertTrue(reader.get().isFinishing());
		assertEquals(app.activity.getString(R.string.open_book_failed), ReaderBooks.toast());
		reader.pause().stop().destroy();
		FileUtils.write(new File(UclassUtils.getBookById("rb1").getFilePath()), "damaged", "UTF-8"); // a damaged book file
		reader = open(app, "rb1");
		// Only the finishing is checked for the damaged file, not the toast.
		assertTrue(reader.get().isFinishing());
		reader.pause().stop().destroy();
	}

	@Test
	public void chapterTreeAndBookmarksGoToTheirPages() {
		PDFReaderAct act = open(app, "rb1").get();
		next(act);
		click(act, R.id.add_bookmark);
		assertEquals(View.VISIBLE, act.findViewById(R.id.bookmark_added_flag).getVisibility());
		BookPageData row = new DbHelper(act).getAllBookmarkInfo("rb1").get(0);
		// pageNum is zero-based: the second page is stored as 1, while the bookmark list below
		// shows it as "第 2 页".
		assertEquals(1, row.pageNum);
		// The stored title is the lesson whose range holds the page, not the unit's name.
		assertEquals("Lesson 1.2", row.bookmarkTittle);
		click(act, R.id.show_chapter);
		View popup = popup();
		ListView list = (ListView) popup.findViewById(R.id.chapter_list);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking a unit goes to its first page and expands it. Two rows become four, with Lesson
		// 1.2 third. Clicking row 0 again collapses the list back to two.
		row(list, 0).performClick(); // Unit 1: its first page, and its lessons shown
		assertEquals("1/4", page(act));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Lesson 1.2", ((TextView) row(list, 2).findViewById(R.id.chapter_lablle)).getText().toString());
		row(list, 3).performClick();
		assertEquals("3/4", page(act));
		row(list, 0).performClick();
		assertEquals(2, list.getAdapter().getCount());
		// Switches the same list to the bookmarks: one row, for the page bookmarked above.
		popup.findViewById(R.id.bookmark_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("第 2 页", ((TextView) row(list, 0).findViewById(R.id.page_num)).getText().toString());
		row(list, 0).performClick();
		assertEquals("2/4", page(act));
		assertEquals(View.VISIBLE, act.findViewById(R.id.bookmark_added_flag).getVisibility());
		// add_bookmark on a page already marked removes the mark. The flag is hidden, bookMark
		// drops to 0 in page row r1_rb1_1 (user r1, book rb1, zero-based page 1) and no bookmark
		// rows are left.
		click(act, R.id.add_bookmark);
		assertEquals(View.GONE, act.findViewById(R.id.bookmark_added_flag).getVisibility());
		assertEquals(0, new DbHelper(act).loadPageDataById("r1_rb1_1").bookMark);
		assertEquals(0, new DbHelper(act).getAllBookmarkInfo("rb1").size());
	}

	@Test
	public void notesOfAPageAreStoredAndShownOnItAgain() {
		PDFReaderAct act = open(app, "rb1").get();
		click(act, R.id.notes_edit);
		TextView notes = (TextView) popup().findViewById(R.id.notes_edit_text);
		notes.setText("Learn the lesson");
		next(act);
		// The notes field follows the page: it is empty on the next page and shows the text again
		// on return, stored under r1_rb1_0.
		assertEquals("", notes.getText().toString());
		back(act);
		assertEquals("1/4", page(act));
		assertEquals("Learn the lesson", notes.getText().toString());
		assertEquals("Learn the lesson", new DbHelper(act).loadPageDataById("r1_rb1_0").notes);
	}

	@Test
	public void inkIsDrawnErasedDiscardedAndKeptInTheBook() throws Exception {
		ActivityController<PDFReaderAct> reader = open(app, "rb1");
		PDFReaderAct act = reader.get();
		click(act, R.id.graffiti);
		// Graffiti mode swaps the tools bar for the ink bar.
		assertEquals(View.VISIBLE, act.findViewById(R.id.graffi_bar).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.tools_bar).getVisibility());
		click(act, R.id.blue_pen);
		ReaderBooks.drag(act, 100, 150, 200, 150);
		click(act, R.id.exit_graffi);
		// After exiting, the stroke is already in the file, since ink() reads the PDF itself.
		assertEquals(1, ink().size());
		click(act, R.id.graffiti);
		// This second session starts with graffi_discard and ends with two strokes and an eraser
		// tap. The count read after the reader is destroyed is still 1, so none of this session's
		// ink reaches the file.
		click(act, R.id.graffi_discard);
		ReaderBooks.drag(act, 100, 200, 200, 200);
		ReaderBooks.drag(act, 100, 300, 200, 300);
		click(act, R.id.eraser_btn);
		ReaderBooks.drag(act, 150, 200, 150, 200); // a tap on the first of the two
		click(act, R.id.exit_graffi);
		click(act, R.id.go_back);
		reader.pause().stop().destroy();
		List<PDAnnotation> ink = ink();
		assertEquals(1, ink.size());
		// The pen colour as a packed int. The annotation stores red, green and blue each divided
		// by 255, so the check allows 0.01. The same int must also be saved as the pen colour.
		int blue = -15568480;
		assertArrayEquals(new float[] {Color.red(blue) / 255f, Color.green(blue) / 255f, Color.blue(blue) / 255f},
				ink.get(0).getColor().getComponents(), 0.01f);
		assertEquals(blue, new PrefereStore(act).getPenColor());
	}

	/** The ink annotations of the book's first page, read from its file. */
	private static List<PDAnnotation> ink() throws Exception {
		// The second argument is the password PDFBox opens the file with. The document is closed
		// in finally, even when reading fails.
		PDDocument pd = PDDocument.load(new File(UclassUtils.getBookById("rb1").getFilePath()), "rb1");
		try {
			List<PDAnnotation> ink = new ArrayList<PDAnnotation>();
			// Only the first page is scanned, and only annotations whose subtype is "Ink" count.
			for (PDAnnotation a : pd.getPage(0).getAnnotations()) {
				if ("Ink".equals(a.getSubtype())) {
					ink.add(a);
				}
			}
			return ink;
		} finally {
			pd.close();
		}
	}

	@Test
	public void selectedTextIsCopiedOrAddedToNotes() {
		PDFReaderAct act = open(app, "rb1").get();
		click(act, R.id.select_text);
		// Dragging along the first line selects "Alpha beta" and shows a SelectTextDialog.
		ReaderBooks.drag(act, 38, 70, 150, 70);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SelectTextDialog && dialog.isShowing());
		dialog.findViewById(R.id.copy_selected).performClick();
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Alpha beta", clip.getText().toString());
		assertEquals(act.getString(R.string.already_copy) + "Alpha beta", ReaderBooks.toast());
		// Copying closes the dialog. The later drags show this same instance again, which is why
		// its buttons are clicked without fetching the latest dialog.
		assertFalse(dialog.isShowing());
		ReaderBooks.drag(act, 38, 70, 150, 70);
		String dicUrl = UclassConfig.DIC_URL;
		UclassConfig.DIC_URL = "http://127.0.0.1:9/dic?q="; // the dictionary site is not reached from here
		try {
			dialog.findViewById(R.id.dictionary).performClick();
		} finally {
			// DIC_URL is static and shared, so it is restored in finally. The dialog has already
			// built its URL during the click, with the space in the selection encoded as '+'.
			UclassConfig.DIC_URL = dicUrl;
		}
		Dialog dic = ShadowDialog.getLatestDialog();
		assertTrue(dic instanceof DicDialog && dic.isShowing());
		assertEquals("http://127.0.0.1:9/dic?q=Alpha+beta",
				shadowOf((WebView) dic.findViewById(R.id.dic_webview)).getLastLoadedUrl());
		ReaderBooks.drag(act, 38, 70, 150, 70);
		dialog.findViewById(R.id.add_to_notes).performClick();
		assertEquals("Alpha beta", ((TextView) popup().findViewById(R.id.notes_edit_text)).getText().toString());
		click(act, R.id.select_text); // leaves select mode
		next(act);
		next(act);
		next(act);
		click(act, R.id.select_text);
		// On the fourth page, selecting text is refused with a toast instead of entering select
		// mode.
		assertEquals(act.getString(R.string.not_support_select_text), ReaderBooks.toast());
	}

	/**
	 * Builds a fresh row view from the adapter, not one the ListView laid out, so it reflects the
	 * adapter after an expand, a collapse or the switch to bookmarks.
	 */
	private static View row(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		ReaderBooks.idle();
		return row;
	}
}
