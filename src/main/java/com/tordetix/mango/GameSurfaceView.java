/*
 * Drives a native game loop on a SurfaceView. A Timer task posts message 1 to a Handler, and the
 * handler runs gameSurfaceViewInvalidate. That method calls native gmainloop, then Draw, which
 * copies the shared bitmap to the surface with timing text. surfaceCreated sets isReady, passes
 * the screen size and bitmap to native gmaincreate, then starts the timer through run.
 * surfaceDestroyed clears isReady, cancels the timer and builds a new timer and task for the next
 * surfaceCreated.
 */
package com.tordetix.mango;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback,Runnable {
	private boolean mbLoop = false; 
	private SurfaceHolder mSurfaceHolder = null; 
	private int miCount=0;
	private int y=50;
	private Paint mPaint = null;
	private Canvas mCanvas = null;
	private Bitmap mBitmap = null;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private boolean isReady = false;
	
	private Timer mTimer=null;
	private TimerTask mTask=null;
	private Handler mHandler=null;
	private Message mMessage=null;
	
	private long mDiffer=0;
	private long mDifferDraw=0;
	private long mDifferTotal=0;
	/**
	 * Only this constructor sets up the holder callback, bitmap, paint, timer, handler and task.
	 * The two AttributeSet constructors leave them null, so the view must be built through this
	 * one for the frame cycle to work.
	 */
	public GameSurfaceView(Context context,int ScreenWidth,int ScreenHeight) 
	{ 		
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		mSurfaceHolder=this.getHolder();
		
		// The bitmap is sized to the screen. surfaceCreated hands it to native gmaincreate, and
		// Draw copies it to the surface at the origin on every frame.
		mBitmap = Bitmap.createBitmap(ScreenWidth, ScreenHeight, Bitmap.Config.ARGB_8888);
		
		mSurfaceHolder.addCallback(this); 
		this.setFocusable(true); 
		mPaint = new Paint();  
		
		mbLoop=true;
		mScreenWidth = ScreenWidth;
		mScreenHeight = ScreenHeight;
		
		
		mTimer= new Timer();
		mMessage =new Message();
		
		// A Handler built with no looper argument binds to the thread that runs this constructor,
		// so gmainloop and Draw run on that thread rather than on the Timer's background thread.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				   switch(msg.what)
				   {
				      case 1:
				    	  gameSurfaceViewInvalidate();
				    	  break;
				   }
				   super.handleMessage(msg);
			}
	    };
	    
	    // The task only posts message 1 and never touches the surface itself, which keeps all
	    // drawing on the handler's thread.
	    mTask = new TimerTask(){
			  public void run(){
				  Message msg=mHandler.obtainMessage();
				  msg.what=1;
				  mHandler.sendMessage(msg);
			  }
		};

	} 
	
	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

    public void surfaceChanged(SurfaceHolder holder, int format, int width, 
                               int height) 
    {
    } 
    /**
     * gmaincreate runs before run schedules the timer, so the native side is set up before the
     * first frame arrives 50 ms later.
     */
    public void surfaceCreated(SurfaceHolder holder) 
    { 
    	// make sure we can focus 
    	isReady = true;
    	this.requestFocus(); 
    	gmaincreate(mScreenWidth,mScreenHeight,mBitmap);
    	run();
    } 
    public void surfaceDestroyed(SurfaceHolder holder) 
    {       
    	mbLoop = false; 
    	isReady = false;
    	
    	// A cancelled Timer and a scheduled TimerTask cannot be scheduled again, so a new pair is
    	// made for run() when the surface is created a second time.
    	mTimer.cancel();
    	mTimer = new Timer();
    	mTask = new TimerTask(){
    		public void run(){
    			mHandler.sendEmptyMessage(1);
    		}
    	};
    	
    } 
    
    /**
     * A TimerTask can be scheduled only once, so run may be called only once per task. With 50 and
     * 75 the first frame comes 50 ms after the call and later ones about every 75 ms, roughly 13
     * per second.
     */
    public void run() {  	
    	mTimer.schedule(mTask, 50,75); 
    } 

	
	public void gameSurfaceViewInvalidate() 
	{
		if(isReady)
		{
			// Synchronizing on the holder keeps frames from overlapping when this method is
			// reached from more than one thread.
			synchronized(mSurfaceHolder)
            {
				long startTime=System.currentTimeMillis();
            	gmainloop(); 
            	
            	long differTime=System.currentTimeMillis();
            	
            	Draw();
            	
            	long EndTime=System.currentTimeMillis();
            	// These are assigned after Draw, so the text Draw shows belongs to the previous
            	// frame. Example: start 1000, differTime 1012 and end 1020 give 12 ms for
            	// gmainloop, 8 ms for Draw and 20 ms in total.
            	mDiffer=differTime-startTime;
            	mDifferDraw=EndTime-differTime;
            	mDifferTotal=EndTime-startTime;
            }
		}
	}
	
	
	public void Draw() 
	{
		// lockCanvas returns null while the surface is unavailable. In that case nothing is drawn
		// and unlockCanvasAndPost is skipped, since only a locked canvas may be posted.
		mCanvas = mSurfaceHolder.lockCanvas();
		if (mSurfaceHolder != null && mCanvas != null)
		{
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			// Filling the whole screen black first keeps transparent bitmap pixels from showing
			// the previous frame.
			mCanvas.drawRect(0, 0, mScreenWidth, mScreenHeight,mPaint);
		
			if (mBitmap != null)
			    mCanvas.drawBitmap(mBitmap, 0.0F, 0.0F, mPaint);
			
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(16);
			
			mCanvas.drawText("Cycle cost:"+mDiffer, 0, 100, mPaint);
			mCanvas.drawText("Screen cost:"+mDifferDraw, 0, 200, mPaint);
        	mCanvas.drawText("Total cost:"+mDifferTotal, 0, 250, mPaint);
			mSurfaceHolder.unlockCanvasAndPost(mCanvas);
			
		}   
	
		
	}
	
	/**
	 * These are implemented in native code, so their library must be loaded before surfaceCreated
	 * calls gmaincreate.
	 */
	public native void gmainstart();
	
    public native void gmaincreate(int width,int height,Bitmap pBitmap);
	
    public native void gmainloop();

}
