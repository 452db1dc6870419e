/*
 * Parses the extension block tagged "AFTF" into per-frame transforms stored on the owning
 * PipAnimateSet. The data starts with an item count. Each item then holds an int key, a byte flag
 * where 1 means transform, and the values speedFactor, delay, rotate, scalex, scaley and color.
 * The key's high 16 bits select the animation and its low 16 bits the frame; animatePos gives the
 * animation's start offset. Frames without an item keep a null entry.
 */
package com.tordetix.mango.animate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AnimateFrameTransformExtension implements PipAnimateSetExtension
{
	protected PipAnimateSet owner;
	
	public AnimateFrameTransformExtension(PipAnimateSet as)
	{
		owner = as;
	}
	
	public String getTypeID()
	{
		return "AFTF";
	}
	
	public void fromByteArray(byte[] data) throws Exception
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		int itemCount = dis.readInt();
		
		// Each call replaces any earlier array, so transforms from an earlier parse are discarded.
		owner.animateFrameTransform = new AnimateFrameTransform[owner.animateData.length];
		for(int i = 0; i < itemCount; i++)
		{
			int key = dis.readInt();
			int animateIndex = key >> 16;
			int frameIndex = key & 65535;
			int start = owner.animatePos[animateIndex];
			// Example: key 0x00030005 gives animation 3, frame 5, so the slot is animatePos[3] +
			// 5.
			int findex = start + frameIndex;
			
			AnimateFrameTransform value = owner.animateFrameTransform[findex] = new AnimateFrameTransform();
			value.transform = dis.readByte() == 1;
			value.speedFactor = dis.readInt();
			value.delay = dis.readInt();
			value.rotate = dis.readShort();
			value.scalex = dis.readShort();
			value.scaley = dis.readShort();
			value.color = dis.readInt();
		}
	}
}
