/*
 * Draws one dot per page in a row centred in the view, with the dot at the current index in green.
 * Both setters trigger a redraw.
 */
package prilafen.xdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// 每页一个点，当前页的点用绿色显示
public class PointPageView extends View {
	private int mPageSize = 0;
	private int mPageIndex = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PointPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageSize(int size) {
		mPageSize = size;
		invalidate();
	}

	public void setPageIndex(int index) {
		mPageIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getHeight() / 4f;
		// The radius is a quarter of the height, and dots are 2r wide with 2r gaps, so n dots span
		// (2n-1)*2r. Example: width 200, height 20, 3 pages gives r=5, span 50, first centre
		// (200-50)/2+5=80, then centres at 80, 100 and 120.
		float x = (getWidth() - (mPageSize * 2 - 1) * 2 * radius) / 2 + radius;
		for (int i = 0; i < mPageSize; i++) {
			// An index outside 0..size-1 leaves every dot gray, and a size of 0 draws nothing.
			mPaint.setColor(i == mPageIndex ? Color.rgb(0, 170, 0) : Color.LTGRAY);
			canvas.drawCircle(x + i * 4 * radius, getHeight() / 2f, radius, mPaint);
		}
	}
}
