package com.tordetix.mango.animate;

public class PipAnimateFramePiece {
	public int imageID;
	public int iframe;
}
