/*
 * Renderer that forwards GLSurfaceView callbacks to native code. On surface creation it calls
 * gmaincreate with the screen size held in GameGLSurfaceView, then sets NDKMain.ready. Each frame
 * it calls gmainloop. Size changes and the text-input methods do nothing here.
 */
package com.tordetix.mango;

import android.opengl.GLSurfaceView;

import com.tordetix.mango.ndk.NDKMain;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameGLRender implements GLSurfaceView.Renderer {

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gmaincreate(GameGLSurfaceView.mScreenWidth, GameGLSurfaceView.mScreenHeight);
        // Set only after native creation returns, so code waiting on ready sees an initialised
        // native side.
        NDKMain.ready = true;
    }

    /**
     * Surface size changes are not forwarded, so native code keeps the size given at creation.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gmainloop();
    }

    public void handleInsertText(String charSequence) {
    }

    public void handleDeleteBackward() {
    }

    public String getContentText() {
        return "";
    }

    /**
     * 初始化
     *
     * @param width, height 屏幕宽高
     */
    public native void gmaincreate(int width, int height);

    /**
     * 运行前准备
     */
    public native void gmainstart();
    
    /**
     * 循环运算
     */
    public native void gmainloop();

    /**
     * 绘制循环
     */
    public native void gmaingldraw();

    private static native void nativeInsertText(String text);

    private static native void nativeDeleteBackward();

    private static native String nativeGetContentText();
}
