/*
 * Draws the shapes of the page at the static index currentPage, scaling each point from the
 * shape's recorded frame size to the view size. setPageList and the page moves only change state
 * and call invalidate; onDraw then repaints from pageList and currentPage. The page list must be
 * set before the page moves or a draw run.
 */
package com.midero.uclass.blackbord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.midero.uclass.R;

import java.util.List;

/**
 * @ClassName: BlackBordView
 * @Description:绘制黑板的view
 */
public class BlackBordView extends View {
	private List<BlackBordPage> pageList;
	/**
	 * Static, so shared by every instance; BlackBordActivity resets it and reads it to choose the
	 * title.
	 */
	public static int currentPage = 0;
	private Paint paint = null;
	private Paint backGroundPaint = null;

	private Path path = new Path();

	public BlackBordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setDither(true);

		backGroundPaint = new Paint();
		backGroundPaint.setColor(context.getResources().getColor(R.color.background));

	}

	public void setPageList(List<BlackBordPage> pageList) {
		this.pageList = pageList;
		invalidate();
	}

	private void drawBlackBord(Canvas canvas) {
		List<BlackBordShape> shapeList = getShapeList();
		// A page with no shapes draws nothing, not even the background rectangle.
		if (shapeList == null || shapeList.isEmpty()) {
			return;
		}

		canvas.drawRect(0, 0, getWidth(), getHeight(), backGroundPaint);

		int preX = 0;
		int preY = 0;
		if (shapeList != null && !shapeList.isEmpty()) {
			for (BlackBordShape shape : getShapeList()) {
				paint.setARGB(255, shape.getR(), shape.getG(), shape.getB());
				paint.setStrokeWidth(shape.getWidth());
				List<BlackBordPoint> pointList = shape.getPoint();
				for (int i = 0; i < pointList.size(); i++) {
					if (i == 0) {
						// Scales from the shape's frame, e.g. x 400 in an 800-wide frame on a
						// 1200-wide view gives 400*1200/800 = 600; multiplying before the integer
						// division keeps precision.
						preX = pointList.get(i).getX() * getWidth() / shape.getFrmWidth();
						preY = pointList.get(i).getY() * getHeight() / shape.getFrmHeight();
						path.moveTo(preX, preY);
					} else {
						int x = pointList.get(i).getX() * getWidth() / shape.getFrmWidth();
						int y = pointList.get(i).getY() * getHeight() / shape.getFrmHeight();

						// The control point is the previous point itself, so each segment is drawn
						// as a straight line to the new point.
						path.quadTo(preX, preY, x, y);
						preX = x;
						preY = y;
					}
				}
				canvas.drawPath(path, paint);
				// The Path is a reused field, so resetting it keeps one shape's points from
				// joining the next shape.
				path.reset();
			}
		}
	}

	public void prePage() {
		if (currentPage > 0) {
			currentPage--;
			invalidate();
		}
	}

	public void nextPage() {
		if (currentPage < pageList.size() - 1) {
			currentPage++;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBlackBord(canvas);
	}

	private List<BlackBordShape> getShapeList() {
		return pageList.get(currentPage).getShape();
	}
}
