/*
 * Draws a figure bitmap on a transparent SurfaceView. The figure is placed in proportion to how
 * far a current value has moved from a start value toward a target, with an optional dashed line
 * to the target point and a value badge. setData stores the values and derives pixel scales from
 * the view size and the figure bitmap, and draw maps them to coordinates. A DrawThread started in
 * surfaceCreated redraws about once a second until surfaceDestroyed stops it and recycles the
 * bitmaps. A value of -1 marks an unset target, start or current value.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.util.GuiUtils;

/**
 * 
 * 自定义控件：人像视图 
 * 类描述：在目标路线上画出人像、虚线与数值 
 */ 
public class PersonView extends SurfaceView implements SurfaceHolder.Callback 
{

	// 上下文 
	private Context mContext; 
	
	// 目标位置
	private float mTarget;
	// 起点位置 
	private float mFirst; 
	// 终点位置 
	private float mLast; 
	
	// 人像
	private Bitmap mPerson;
	// 数值
	private Bitmap mValue; 
	
	// 虚线的画笔
	private Paint mPaintLine; 
	// 文字的画笔
	private Paint mPaintText; 
	/**
	 * Badge label. draw measures it whenever mLast is set, so it must then be non-null.
	 */
	private String mLastStr;
	
	// 是否显示虚线
	private boolean mShowLine;
	
	/**
	 * Pixels per unit of value on each axis and the figure's pixel origin, all set by setData.
	 */
	private float xInterval;
	private float yInterval;
	private float xOffset;
	private float yOffset;
	
	private DrawThread mDrawThread;

	public PersonView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init(); 
	} 

	public PersonView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initAttrs(context, attrs);
		init(); 
	} 
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
		if (mPerson == null)
			mPerson = BitmapFactory.decodeResource(getResources(), R.drawable.target_bear);
		if (mValue == null)
			mValue = BitmapFactory.decodeResource(getResources(), R.drawable.target_block3);
		// 画面重建时需要新的绘制线程
		if (mDrawThread == null)
			mDrawThread = new DrawThread(this);
		mDrawThread.start();
	} 
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, 
			int height) 
	{
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (mDrawThread != null)
		{
			// Clearing flag ends the loop after its current pass and sleep. draw returns early
			// once mPerson is null below.
			mDrawThread.flag = false;
			mDrawThread = null;
		}
		if (mPerson != null)
		{
			mPerson.recycle();
			mPerson = null;
		}
		if (mValue != null)
		{
			mValue.recycle();
			mValue = null;
		}
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		super.draw(canvas);

		if (mPerson == null)
			return;
		// Nothing is drawn until a target is set.
		if (mTarget == -1.0f)
			return;

		float first = mFirst;
		float last = mLast;
		// An unset start or current value counts as 0, and both are capped at the target.
		if (first == -1.0f)
			first = 0.0f;
		if (last == -1.0f)
			last = 0.0f;
		
		if (first > mTarget)
			first = mTarget;
		if (last > mTarget)
			last = mTarget;

		
		// The figure moves right and up with the distance covered. With xOffset 80, xInterval 87,
		// first 50 and last 55: currX = 80 + 87 * 5 = 515. currY is clamped so the figure stays
		// inside the top edge.
		float currX = xOffset + xInterval * Math.abs(last-first);
		float currY = getHeight() - yOffset - yInterval * Math.abs(last-first);
		if (currY < 0)
			currY = 0;
		
		// 画出人像：终点
		canvas.drawBitmap(mPerson, currX, currY, null);
		
		// 画出虚线
		if (mShowLine)
		{
			float tragetPaddingTop = GuiUtils.convertTypeValueToPixel(mContext, 60, TypedValue.COMPLEX_UNIT_DIP);
			// The line runs from the figure's bottom-right corner to the target's x position, at a
			// fixed height of 60dp plus the figure height minus 15 px.
			float targetX = xOffset + xInterval * Math.abs(mTarget-first) + mPerson.getWidth();
			float targetY = tragetPaddingTop + mPerson.getHeight() - 15;
			canvas.drawLine(currX + mPerson.getWidth(), currY + mPerson.getHeight(), targetX, targetY, mPaintLine);
		}

		
		// 画出数值:终点和新编数值
		if(mLast != -1.0f)
		{
			// The badge is centred on the figure's right edge, just above it. The text is centred
			// horizontally inside the badge, with its baseline two thirds of the leftover height
			// down.
			float posx = (currX + mPerson.getWidth() - mValue.getWidth()/2);
			float posy = (currY - mValue.getHeight());
			canvas.drawBitmap(mValue, posx, posy, null);
			
			Rect rect = new Rect(); 
			mPaintText.getTextBounds(mLastStr, 0, mLastStr.length(), rect); 
			int h = rect.height(); 
			int w = rect.width(); 
			
			posx += ((mValue.getWidth() - w) / 2);
			posy += ((mValue.getHeight() - h) / 3 * 2);
			
			canvas.drawText(mLastStr, posx, posy, mPaintText);
		} 
	}

	private void init() 
	{
		// Drawn above the window with a transparent format, so only the bitmaps, line and text
		// cover the views behind.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		getHolder().addCallback(this);
		initPaints();
		
		mTarget = -1.0f;
		mFirst = -1.0f;
		mLast = -1.0f;
		
		
		mDrawThread = new DrawThread(this);
	}
	
	private void initPaints() 
	{
		mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG); 
		mPaintLine.setStyle(Paint.Style.FILL_AND_STROKE); 
		mPaintLine.setStrokeWidth(5); 
		mPaintLine.setColor(Color.GRAY);
		mPaintLine.setPathEffect(new DashPathEffect(new float[]{10,10,10,10},0)); 
		
		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG); 
		mPaintText.setStyle(Paint.Style.FILL_AND_STROKE); 
		mPaintText.setTextAlign(Paint.Align.LEFT); 
		mPaintText.setTextSize(30); 
		mPaintText.setColor(Color.BLACK);
	} 

	/**
	 * Must run after surfaceCreated has decoded mPerson and after layout, since it reads the
	 * bitmap size and getWidth()/getHeight(). The scales are not recomputed when the view resizes.
	 */
	public void setData(float target, float first, float last, String lastStr, boolean showLine) 
	{
		mTarget = target;
		mFirst = first;
		mLast = last;
		mLastStr = lastStr;
		mShowLine = showLine;

		float first1 = first;
		if (first1 == -1.0f)
			first1 = 0.0f;
		
		float rightPadding = GuiUtils.convertTypeValueToPixel(mContext, 50, TypedValue.COMPLEX_UNIT_DIP);
		float leftPadding = GuiUtils.convertTypeValueToPixel(mContext, 30, TypedValue.COMPLEX_UNIT_DIP);
		float buttomPadding = GuiUtils.convertTypeValueToPixel(mContext, 35, TypedValue.COMPLEX_UNIT_DIP);
		float tragetPaddingTop = GuiUtils.convertTypeValueToPixel(mContext, 60, TypedValue.COMPLEX_UNIT_DIP);
		
		// Example at density 1, on a 1000 px wide view with a 100 px figure: target 60 and first
		// 50 give deltaValue 10, xInterval (1000 - 50 - 30 - 50) / 10 = 87 and xOffset 50 + 30 =
		// 80. Equal target and first make deltaValue 0, and float division then yields infinite or
		// NaN scales rather than an exception.
		float deltaValue = Math.abs(mTarget - first1);
		xInterval = (getWidth() - rightPadding - leftPadding - mPerson.getWidth()/2) / deltaValue;
		yInterval = (getHeight() - buttomPadding - 70 - tragetPaddingTop) / deltaValue;
		xOffset = mPerson.getWidth()/2 + leftPadding;
		yOffset = mPerson.getHeight() + buttomPadding;
	} 
	
	private void initAttrs(Context context, AttributeSet attrs)
	{
		mContext = context;
	}
	
	private class DrawThread extends Thread
	{
		
		private SurfaceHolder holder; 
		private PersonView view; 
		private boolean flag = true;
		/**
		 * Milliseconds between redraws, so new data appears within about a second.
		 */
		private int sleepSpan = 1000; 

		public DrawThread(PersonView view) 
		{
			this.view = view;
			this.holder = view.getHolder(); 
		} 
		
		public void run() 
		{
			while (flag) 
			{
				Canvas canvas = null; 
				
				try 
				{
					// The canvas is posted in finally, so it is released even when draw throws.
					canvas = holder.lockCanvas();
					synchronized (holder) 
					{
						view.draw(canvas);
					} 
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				} 
				finally 
				{
					if (canvas != null) 
						holder.unlockCanvasAndPost(canvas);
				} 
				
				try 
				{
					Thread.sleep(sleepSpan); 
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
			}
		} 

	}
	
}
