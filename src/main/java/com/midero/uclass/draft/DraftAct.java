/*
 * Runs a scratch pad where finger strokes are drawn in red onto an offscreen bitmap held by the
 * inner DraftView, with buttons for pen, eraser, clear and close. For the homework type, the
 * intent carries a homework and topic id, DraftUtils resolves that topic's draft file, and the
 * view loads it, stretched to its own size, as the starting canvas. onClick configures the shared
 * mPaint, and the view reads it when committing paths. On destroy, if the user made any drag
 * stroke, the view's drawing cache is written back to the same topic file.
 */
package com.midero.uclass.draft;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midero.uclass.R;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.UclassUtils;

import java.io.File;

public class DraftAct extends Activity implements View.OnClickListener {

	public static String TYPE = "type";
	public static String HOMEWORK_TYPE = "homework";
	public static String EXERCISE_TYPE = "excercise";
	private static float PEN_WIDTH = 2.5f;
	private static float ERASE_WIDTH = 20F;

	private DraftView myView;
	private LinearLayout rootView;
	private Paint mPaint;
	private Button penBtn;
	private Button eraseBtn;
	private Button clearBtn;
	private Button closeBtn;
	private String draftType = null;
	private String homeworkId = null;
	private String topicId = null;
	private File oldDraftBitmapFile = null;
	/**
	 * View size in pixels, set by DraftView.onSizeChanged and zero before the first layout; it
	 * sizes a blank canvas and is the target size when scaling a loaded draft.
	 */
	private int SCREEN_W = 0;
	private int SCREEN_H = 0;
	/**
	 * Set by any move event and cleared by the clear button; onDestroy writes the draft only while
	 * this is true.
	 */
	private boolean needSave = false;

	/**
	 * Created only for the homework type and null otherwise; each later use sits behind a
	 * homework-type check.
	 */
	private DraftUtils draftUtils = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the view exists, so oldDraftBitmapFile is known before the view receives its
		// first size.
		handleIntent();
		myView = new DraftView(this);
		setContentView(R.layout.draft_view);
		initView();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFF0000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(PEN_WIDTH);
	}

	private void handleIntent() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.draftType = bundle.getString(TYPE);
			if (HOMEWORK_TYPE.equals(draftType)) {
				this.homeworkId = bundle.getString("localHomeworkId");
				this.topicId = bundle.getString("topicId");
				draftUtils = new DraftUtils(this, this.homeworkId);
				this.oldDraftBitmapFile = draftUtils.getDraftFile(this.topicId);
			}
		}
	}

	private void initView() {
		this.rootView = (LinearLayout) findViewById(R.id.draft_content);
		this.rootView.addView(myView);
		this.closeBtn = (Button) findViewById(R.id.close_draft);
		this.penBtn = (Button) findViewById(R.id.draft_pen);
		this.eraseBtn = (Button) findViewById(R.id.erase_draft);
		this.clearBtn = (Button) findViewById(R.id.clear_draft);
		this.closeBtn.setOnClickListener(this);
		this.penBtn.setOnClickListener(this);
		this.eraseBtn.setOnClickListener(this);
		this.clearBtn.setOnClickListener(this);
		setPenFocus();
	}

	public class DraftView extends View {
		private Bitmap mBitmap;
		private Bitmap oldDraftBitmap = null;
		private Canvas mCanvas;
		private Path mPath;
		private float mX, mY;
		private static final float TOUCH_TOLERANCE = 4;

		public DraftView(Context c) {
			super(c);
			mPath = new Path();
		}

		private void initCanvas() {
			// A loaded draft, already scaled to the view, becomes the starting content; otherwise
			// the canvas is a blank transparent bitmap of the view size.
			if (oldDraftBitmap != null) {
				mBitmap = Bitmap.createBitmap(oldDraftBitmap);
			} else {
				mBitmap = Bitmap.createBitmap(SCREEN_W, SCREEN_H,
						Bitmap.Config.ARGB_8888);
			}
			mCanvas = new Canvas(mBitmap);
		}

		private void clearCanvasContent() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
				mCanvas = null;
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			SCREEN_W = w;
			SCREEN_H = h;
			initOldDraftBitmap();
			initCanvas();
		}

		private void initOldDraftBitmap() {
			if (oldDraftBitmapFile != null && oldDraftBitmapFile.exists()) {
				this.oldDraftBitmap = BitmapFactory.decodeFile(oldDraftBitmapFile
						.getAbsolutePath());
				if (oldDraftBitmap != null) {
					// Bitmaps returned by decodeFile are immutable by default, so a mutable
					// ARGB_8888 copy is made before scaling.
					this.oldDraftBitmap = oldDraftBitmap.copy(
							Bitmap.Config.ARGB_8888, true);
					Matrix mt = new Matrix();
					// The x and y factors are independent, so the image is stretched to fill the
					// view; e.g. an 800x600 file in a 1600x1200 view scales by 2 and 2.
					float xScale = (float) SCREEN_W / oldDraftBitmap.getWidth();
					float yScale = (float) SCREEN_H / oldDraftBitmap.getHeight();
					mt.setScale(xScale, yScale);
					this.oldDraftBitmap = Bitmap.createBitmap(oldDraftBitmap, 0,
							0, this.oldDraftBitmap.getWidth(),
							this.oldDraftBitmap.getHeight(), mt, true);
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0xffffff);
			canvas.drawBitmap(mBitmap, 0f, 0f, null);
			mCanvas.drawPath(mPath, mPaint);
		}

		public void clearDraft() {
			// oldDraftBitmap is nulled before initCanvas, so the rebuilt canvas starts blank, and
			// the file is deleted so a later resize does not reload it.
			clearCanvasContent();
			if (oldDraftBitmap != null) {
				oldDraftBitmap.recycle();
				oldDraftBitmap = null;
			}
			if (HOMEWORK_TYPE.equals(draftType) && (oldDraftBitmapFile != null && oldDraftBitmapFile.exists())) {
				oldDraftBitmapFile.delete();
			}
			initCanvas();
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			// Any move marks the draft as dirty, even one below the tolerance.
			needSave = true;
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Moves under 4 px on both axes are dropped. Otherwise a quadratic curve uses the last
			// point as its control and ends at the midpoint; e.g. x moving from 10 to 16 ends the
			// curve at 13.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// Returning true for every event keeps the gesture's later MOVE and UP events coming
			// to this view.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each click first restores plain pen mode, so only the eraser branch leaves the paint in
		// clearing mode.
		this.mPaint.setXfermode(null);
		this.mPaint.setAlpha(255);
		updateBtnBackground(id);
		if (id == R.id.close_draft) {
			finish();
		} else if (id == R.id.draft_pen) {
			mPaint.setStrokeWidth(PEN_WIDTH);
			myView.invalidate();
		} else if (id == R.id.erase_draft) {
			// With alpha 0 under DST_IN, stroked pixels keep the destination multiplied by zero
			// alpha, so the wide stroke erases to transparency.
			mPaint.setAlpha(0);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(ERASE_WIDTH);
			myView.invalidate();
		} else if (id == R.id.clear_draft) {
			myView.clearDraft();
			// The clear already deleted the stored file, so nothing is saved unless the user draws
			// again.
			needSave = false;
			mPaint.setStrokeWidth(PEN_WIDTH);
			myView.invalidate();
			resetBtnBackground();
			setPenFocus();
		}
	}

	private void saveDraftToBitmap() {
		// Captures the view as rendered rather than mBitmap, and passes it to saveDraftBitmap to
		// write to the topic's file.
		myView.setDrawingCacheEnabled(true);
		myView.buildDrawingCache();
		Bitmap bitmap = myView.getDrawingCache();
		draftUtils.saveDraftBitmap(bitmap, draftUtils.getDraftFile(this.topicId));
	}

	private void updateBtnBackground(int id) {
		resetBtnBackground();
		switch (id) {
		case R.id.clear_draft:
			clearBtn.setBackgroundResource(R.drawable.draft_clear_down);
			break;
		case R.id.erase_draft:
			eraseBtn.setBackgroundResource(R.drawable.draft_erase_down);
			break;
		case R.id.draft_pen:
			penBtn.setBackgroundResource(R.drawable.draft_pen_down);
			break;
		default:
			break;
		}
	}

	private void resetBtnBackground() {
		penBtn.setBackgroundResource(R.drawable.draft_pen_up);
		clearBtn.setBackgroundResource(R.drawable.draft_clear_up);
		eraseBtn.setBackgroundResource(R.drawable.draft_erase_up);
	}

	private void setPenFocus() {
		penBtn.setBackgroundResource(R.drawable.draft_pen_down);
	}

	@Override
	protected void onDestroy() {
		// The tip toast appears only while the stored flag is unset, but the save runs on every
		// exit with unsaved strokes.
		if (HOMEWORK_TYPE.equals(draftType) && needSave) {
			PrefereStore ps = new PrefereStore(this);
			if (!ps.getDraftSaveTipFlag()) {
				UclassUtils.showToastMsg(this,
						getString(R.string.draft_save_tips));
				ps.setDraftSaveTipFlag(true);
			}
			saveDraftToBitmap();
		}
		super.onDestroy();
	}

}
