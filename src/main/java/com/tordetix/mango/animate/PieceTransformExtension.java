/*
 * Decodes a big-endian block into per-piece transforms on the owning animation set. First it reads
 * a count of image-frame anchor pairs, then a count of records, each an int key, three shorts and
 * an int. Records fill owner.pieceTransform at flattened piece indexes. Empty slots whose image
 * frame has an anchor then get a default transform, and the rest stay null.
 */
package com.tordetix.mango.animate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

public class PieceTransformExtension implements PipAnimateSetExtension
{
    
    @Override
    public String getTypeID()
    {
        return "PTFM";
    }
    
    /**
     * Animation set whose frameData, framePos and selectPiece are read and whose pieceTransform
     * array is replaced.
     */
    protected PipAnimateSet owner;
    
    public PieceTransformExtension(PipAnimateSet owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void fromByteArray(byte[] data) throws Exception
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // Keys are (imageId << 16) | imageFrame, and values pack anchor x in the high 16 bits and
        // y in the low 16; a repeated key keeps its last value.
        Map<Integer, Integer> imagePieceAnchor = new HashMap<>();
        
        int count = dis.readInt();
        
        for (int i = 0; i < count; i++)
        {
            int key = dis.readInt();
            int value = dis.readInt();
            
            imagePieceAnchor.put(key, value);
        }
        
        count = dis.readInt();
        
        // A fresh array on each call, indexed by framePos[frame] + piece, so transforms from an
        // earlier call are dropped.
        owner.pieceTransform = new PieceTransform[owner.frameData.length];
        
        // One piece object is reused by every selectPiece call, so its fields are read right after
        // each call.
        PipAnimateFramePiece piece = new PipAnimateFramePiece();
        
        for (int i = 0; i < count; i++)
        {
            // high 16 bits: frame index, low 16 bits: piece index within the frame
            int key = dis.readInt();
            
            int frameIndex = key >> 16;
            int pieceIndex = key & 0xFFFF;
            int pindex = owner.framePos[frameIndex] + pieceIndex;
            
            owner.selectPiece(pindex, false, piece);
            
            int imageId = piece.imageID;
            int imageFrame = piece.iframe;
            
            PieceTransform value = owner.pieceTransform[pindex] = new PieceTransform();
            
            key = (imageId << 16) | imageFrame;
            
            if (imagePieceAnchor.containsKey(key))
            {
                int anchor = imagePieceAnchor.get(key);
                
                // Both halves are sign-extended by the short casts, e.g. 0x0003FFFE gives x 3 and
                // y -2.
                value.anchorx = (short)(anchor >> 16);
                value.anchory = (short)anchor;
            }
            else
            {
                value.anchorx = 0;
                value.anchory = 0;
            }
            
            value.rotate = dis.readShort();
            value.scalex = dis.readShort();
            value.scaley = dis.readShort();
            value.color = dis.readInt();
        }
        
        for (int i = 0; i < owner.frameData.length; i++)
        {
            if (owner.pieceTransform[i] == null)
            {
                owner.selectPiece(i, false, piece);
                
                int imageId = piece.imageID;
                int imageFrame = piece.iframe;
                int key = (imageId << 16) | imageFrame;
                
                if (!imagePieceAnchor.containsKey(key))
                {
                    continue;
                }
                
                PieceTransform value = owner.pieceTransform[i] = new PieceTransform();
                
                int anchor = imagePieceAnchor.get(key);
                
                value.anchorx = (short)(anchor >> 16);
                value.anchory = (short)anchor;
                // Defaults for pieces that have only an anchor: no rotation, scale 100 on both
                // axes and color -1, which has all bits set.
                value.rotate = 0;
                value.scalex = 100;
                value.scaley = 100;
                value.color = -1;
            }
        }
    }
    
}
