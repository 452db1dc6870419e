package com.tordetix.mango;

/**
 * One native text editor: its id, kind, colours, bounds, text and limits.
 */
public class EditTextAttr {
	public int editorID;
	public int editType;
	public int textcolor;
	public int textbackcolor;
	public int textSize;
	public boolean useDefault;
	public boolean imeShow;
	public int x, y, w, h;
	public String text;
	public int maxLength;
}
