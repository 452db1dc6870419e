/*
 * Runs the same native game loop through a plain View. startView sets up the native side and
 * starts a Timer. Each tick posts message 1 to a Handler, which asks for a redraw once isReady is
 * set, and onDraw runs gmainloop and then draws the shared bitmap. The timer is cancelled when the
 * view leaves its window.
 */
package com.tordetix.mango;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class GameView extends View implements Runnable  {

	private Bitmap mBitmap = null;
	private Canvas mCanvas = null;
	private int mCount=0;
	private boolean isReady = false;
	private Paint mPaint;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	private Timer mTimer=null;
	private TimerTask mTask=null;
	private Handler mHandler=null;
	private Message mMessage=null;
	
	public GameView(Context context,int ScreenWidth,int ScreenHeight) 
	{ 		
		super(context);
	    // 图片必须是ARGB_8888 位图，否则不能赋值到mBitmap
		mBitmap = Bitmap.createBitmap(ScreenWidth, ScreenHeight, Bitmap.Config.ARGB_8888);
		
		mPaint = new Paint();
		mScreenWidth = ScreenWidth;
		mScreenHeight = ScreenHeight;
		
		mTimer= new Timer();
		mMessage =new Message();
		// Built without a looper argument, this Handler runs on the constructing thread, so ticks
		// reach gameViewInvalidate there and not on the Timer thread.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				   switch(msg.what)
				   {
				      case 1:
				    	  gameViewInvalidate();
				    	  break;
				   }
				   super.handleMessage(msg);
			}
	    };
	    
	    // Each tick only posts message 1; the redraw itself happens later in onDraw.
	    mTask = new TimerTask(){
			  public void run(){
				  Message msg=mHandler.obtainMessage();
				  msg.what=1;
				  mHandler.sendMessage(msg);
			  }
		};


	} 
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}
	
	/**
	 * gmaincreate runs before isReady is set and before the timer starts, so no onDraw from the
	 * timer reaches gmainloop before native setup.
	 */
	public void startView()
    {
		gmaincreate(mScreenWidth,mScreenHeight,mBitmap);
    	
    	isReady = true;
    	requestFocus();
    	run();
    }
	
	 public void gameViewInvalidate() 
	 {
		// isReady stays false until startView, so ticks before that request no redraw.
		if(isReady)
		{
			postInvalidate();
		}
	}
	@Override 
	public void onDraw(Canvas canvas) 
	{       
		super.onDraw(canvas);
		// gmainloop runs on every draw the system performs, such as after a layout pass, not only
		// on timer ticks; isReady does not guard this call.
		gmainloop(); 
		
        if (mBitmap != null)
        	canvas.drawBitmap(mBitmap, 0.0F, 0.0F, mPaint);
		
	}
	
	public void run() 
    { 
    	// The first tick comes 50 ms after the call, then about every 75 ms. A cancelled Timer
    	// accepts no new tasks, so startView cannot restart ticking after onDetachedFromWindow.
    	mTimer.schedule(mTask, 50,75);
    	
    } 
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view leaves its window when its activity is destroyed; the timer stops with it.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * These are implemented in native code, and startView needs their library loaded before it
	 * calls gmaincreate.
	 */
	public native void gmainstart();
	
    public native void gmaincreate(int width,int height,Bitmap pBitmap);
	
    public native void gmainloop();
}
