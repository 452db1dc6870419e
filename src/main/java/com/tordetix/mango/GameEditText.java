/*
 * EditText that, when the back key is pressed, hands focus back to the game surface view given to
 * setMainView.
 */
package com.tordetix.mango;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class GameEditText extends EditText {
	private GameGLSurfaceView mView;

	public GameEditText(Context context) {
		super(context);
	}
	
	public GameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/** 设置主窗口 **/
	public void setMainView(GameGLSurfaceView glSurfaceView) {
		mView = glSurfaceView;
	}

	/**
	 * Always reports the key as handled. setMainView must be called before a back key arrives,
	 * because mView is used unchecked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mView.requestFocus();
		}
		return true;
	} 
}
