package com.tordetix.mango.animate;

public class AnimateFrameTransform {
	public boolean transform;
	public int speedFactor;
	public int delay;
	public short rotate;
	public short scalex;
	public short scaley;
	public int color;
}
