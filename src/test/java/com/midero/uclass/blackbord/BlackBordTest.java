/*
 * Builds a .dbb the way the downloader leaves it, opens it in BlackBordActivity and checks what
 * the view draws. The zip holds one XML file with two boards. unzipFile unpacks it into a folder
 * named after the file, and the activity is given only the .dbb path. draw lays the view out at
 * 400x200 and renders it onto a bitmap canvas whose shadow records every path and paint for the
 * asserts. Legacy graphics mode keeps that recording available.
 */
package com.midero.uclass.blackbord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.util.LocalFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

/**
 * The blackboard: a downloaded .dbb (a zip of the board's XML, unpacked beside it as the
 * downloader does) opened as the resource list opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BlackBordTest {
	/**
	 * One stroke in a 200x100 frame with three points. The format fills in r, g and width.
	 */
	private static final String SHAPE = "<Shape Frmheight=\"100\" Frmwidth=\"200\" r=\"%d\" g=\"%d\" b=\"0\" width=\"%d\">"
			+ "<Point X=\"10\" Y=\"20\"/><Point X=\"100\" Y=\"50\"/><Point X=\"150\" Y=\"90\"/></Shape>";
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
		// Signs in offline, so the app has a user before the board opens.
		app.exec("UclassPlugin", "storeUserId", "u1", "acc", "tgc", "priv", "org", true);
	}

	@After
	public void stop() {
		app.stop();
	}

	private static ShadowCanvas draw(BlackBordView view) {
		// Twice the frame size in each direction, so every recorded point doubles.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		// Layout gives the view the size the drawing scales to.
		view.layout(0, 0, 400, 200);
		view.draw(canvas);
		return shadowOf(canvas);
	}

	@Test
	public void showsEachPagesStrokesWithItsBoardsName() throws Exception {
		// Board A has two strokes, red with width 3 and green with width 5. Board B has one black
		// stroke with width 7.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROOT>\n<black name=\"Board A\">\n<page>\n"
				+ String.format(SHAPE, 255, 0, 3) + String.format(SHAPE, 0, 255, 5) + "\n</page>\n</black>"
				+ "<black name=\"Board B\"><page>" + String.format(SHAPE, 0, 0, 7) + "</page></black>\n</ROOT>";
		File dbb = new File(LocalFileUtils.SHARED_ATT, "board.dbb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dbb));
		zip.putNextEntry(new ZipEntry("board.xml"));
		zip.write(xml.getBytes("UTF-8"));
		zip.close();
		// Unpacked beside the .dbb into board/, because the activity reads the XML from there, as
		// the broken-XML check at the end shows.
		LocalFileUtils.unzipFile(dbb.getPath(), new File(LocalFileUtils.SHARED_ATT, "board").getPath());

		BlackBordActivity act = Robolectric.buildActivity(BlackBordActivity.class,
				new Intent(app.activity, BlackBordActivity.class).putExtra("blackBordPath", dbb.getPath())).setup().get();
		TextView title = (TextView) act.findViewById(R.id.title);
		BlackBordView view = (BlackBordView) act.findViewById(R.id.black_bord);
		assertEquals("Board A", title.getText().toString());
		ShadowCanvas canvas = draw(view);
		// One path per stroke on the first board.
		assertEquals(2, canvas.getPathPaintHistoryCount());
		// The first stroke's r=255, g=0, b=0 gives red.
		assertEquals(Color.rgb(255, 0, 0), canvas.getDrawnPathPaint(0).getColor());
		assertEquals(5f, canvas.getDrawnPathPaint(1).getStrokeWidth(), 0f);
		// points scaled from the 200x100 frame to the 400x200 view
		assertEquals(new ShadowPath.Point(20, 40, ShadowPath.Point.Type.MOVE_TO),
				((ShadowLegacyPath) shadowOf(canvas.getDrawnPath(0))).getPoints().get(0));

		// Next moves on to Board B, the following black element.
		act.findViewById(R.id.nextPage).performClick();
		assertEquals("Board B", title.getText().toString());
		canvas = draw(view);
		assertEquals(1, canvas.getPathPaintHistoryCount());
		assertEquals(7f, canvas.getDrawnPathPaint(0).getStrokeWidth(), 0f);
		// Next on the last board stays there.
		act.findViewById(R.id.nextPage).performClick();
		assertEquals("Board B", title.getText().toString());
		// Previous goes back to Board A and its two strokes.
		act.findViewById(R.id.prePage).performClick();
		assertEquals("Board A", title.getText().toString());
		assertEquals(2, draw(view).getPathPaintHistoryCount());

		// Overwrites the unpacked XML, not the .dbb, so the next start has to read broken XML.
		FileUtils.write(new File(LocalFileUtils.SHARED_ATT, "board/board.xml"), "<ROOT><black name=", "UTF-8"); // cut short
		// Rebuilt from the same intent. Board XML that cannot be parsed makes the activity finish
		// at once.
		act = Robolectric.buildActivity(BlackBordActivity.class, act.getIntent()).setup().get();
		assertTrue(act.isFinishing());
	}
}
