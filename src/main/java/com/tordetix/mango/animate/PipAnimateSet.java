package com.tordetix.mango.animate;

import javax.microedition.lcdui.Graphics;

public class PipAnimateSet {
	AnimateFrameTransform[] animateFrameTransform;
	short[][] animateData = new short[0][];
	int[] animatePos = new int[0];
	PieceTransform[] pieceTransform;
	short[][] frameData = new short[0][];
	int[] framePos = new int[0];

	public PipAnimateSet(String name) throws Exception {
	}

	public int getAnimateLength(int anim) {
		return 0;
	}

	public void selectPiece(int pieceIndex, boolean b, PipAnimateFramePiece out) {
	}

	public void drawAnimateFrame(Graphics g, int anim, int frame, int x, int y) {
	}
}
