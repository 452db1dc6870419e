package com.tordetix.mango.animate;

public class PieceTransform {
	public short anchorx;
	public short anchory;
	public short rotate;
	public short scalex;
	public short scaley;
	public int color;
}
