/*
 * Collects a handwritten signature as a single Path built from touch events. A press starts a
 * subpath, and moves add smoothed curves. A release with no real movement adds a dot instead.
 * onDraw fills the background and strokes the path. Paint, path and settings are static, so every
 * instance shares them.
 */
package kr.co.zendero.KiccSaveBmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class KiccSignView extends View {
	/**
	 * Holds whichever canvas onDraw received most recently.
	 */
	public static Canvas mCanvas;
	public Bitmap mBitmap = null;
	public static Paint mPaint; // 펜값 상태 지정하는 것.
	private static Path mPath; // 도형을 그린다.
	private float mPos_X, mPos_Y;// 전위치 저장값.
	/**
	 * Dot diameter; mInit_SignView overwrites this with 4.
	 */
	public static int mDotSize = 2;
	public static int bgColor = Color.WHITE;
	/**
	 * Number of consecutive taps that wipes the signature; setResetNum turns values of zero or
	 * less into 3.
	 */
	public static int resetnum = 3;

	static Context ctMainActivity;
	
	private boolean mDot_flag;  // 점 찍기 여부
	private int click_num=0;

	public KiccSignView(Context context) {
		super(context);
		mInit_SignView();
	}

	public KiccSignView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInit_SignView();
	}

	public KiccSignView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInit_SignView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;
		canvas.drawColor(bgColor);
		canvas.drawPath(mPath, mPaint);
	}

	/**
	 * Must run after some view is constructed, because mPaint is created in mInit_SignView.
	 */
	public static void setSignSize(int size) {
		mDotSize = size;
		if (mDotSize <= 0) {
			mDotSize = 1;
		}
		mPaint.setStrokeWidth(mDotSize);
	}
	
	public static void setResetNum(int size) {
		resetnum = size;
		if (resetnum <= 0) {
			resetnum = 3;
		}
	}
	
	public void clear() {
		mPath.reset();
		invalidate();
		click_num=0;
	}

	public static void setBackground(int color) {
		bgColor = color;
	}

	/**
	 * Each new instance replaces the shared static paint and path, so older instances then draw
	 * the new path.
	 */
	public void mInit_SignView() {
		mPaint = new Paint(); // 객체 생성.
		mPath = new Path(); // 객체 생성.
		Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		
		mPaint.setStyle(Paint.Style.STROKE); // open selected type
		mPaint.setStrokeJoin(Paint.Join.ROUND); // open selected type
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		String p_color = Integer.toString(Color.BLACK);
		mPaint.setColor(Integer.parseInt(p_color)); // setting default mPaint.
													// color.

		String p_thick = "8";
		mPaint.setStrokeWidth(Integer.parseInt(p_thick)); 

		mDotSize = Integer.parseInt("4");
		mDot_flag = true;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		float x = event.getX(); // Event 값을 잡는다.
		float y = event.getY(); // Event 값을 잡는다.

		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN: // 눌렸을때.
				mTouch_Press(x, y);
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE: // 움직였을 때.
				mTouch_Move(x, y);
				invalidate();
				break;

			case MotionEvent.ACTION_UP: // 떼졌을때.
				mTouch_Release();
				invalidate();
				break;

			default:
				// Returning false leaves other actions, such as cancel, unconsumed.
				return false;
		}
		return true;
	}

	private void mTouch_Press(float x, float y) 
	{
		mPath.moveTo(x, y);
		mPos_X = x;
		mPos_Y = y;
		
		mDot_flag = true;
	}

	private void mTouch_Move(float x, float y) 
	{
		float dx = Math.abs(x - mPos_X);
		float dy = Math.abs(y - mPos_Y);
		final float TOUCH_TOLERANCE = 4;

		// Curves to the midpoint of the old and new points. From (10,10), a move to (12,13) is
		// ignored, but (15,10) adds a curve ending at (12.5,10).
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mPos_X, mPos_Y, (x + mPos_X) / 2, (y + mPos_Y) / 2);
			mPos_X = x;
			mPos_Y = y;
			mDot_flag = false;	
		}
		// Any move event, even one under tolerance, breaks a run of taps.
		click_num=0;

	}

	private void mTouch_Release() 
	{
		if (mDot_flag) 
		{ 
			// Radius uses integer division, so a dot size of 3 gives radius 1.
			mPath.addCircle(mPos_X,mPos_Y,	mDotSize/2, Path.Direction.CW);
			click_num++;
		}
		
		if ( click_num >= resetnum ) 
		{
			mPath.reset();
			clear();
		}
	}
}
