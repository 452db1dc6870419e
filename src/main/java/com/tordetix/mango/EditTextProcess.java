/*
 * Creates and drives text-input descriptors. The factory methods hand out EditTextAttr objects
 * with increasing IDs and editType flag bits, and the setters store bounds, colours, size and
 * length limits on them. requestFocus and requestFocus2 open the display's text input through
 * getInput2. Its listener copies the result back, truncated to maxLength, then calls native
 * txtfieldFinishInput and clears pauseUIEvent and imeShow. While imeShow is true, setBound also
 * moves the live input and releaseFocus stops it.
 */
package com.tordetix.mango;

import com.tordetix.android.Platform;
import com.tordetix.mango.ndk.NDKMIDlet;

import javax.microedition.lcdui.Display;

public class EditTextProcess {

	/**
	 * Shared ID counter, starting at 1001 and incremented after each descriptor is created.
	 */
	private static int editTextID = 1001;
	
	/**
	 * Black opaque text on a fully transparent background; multi-line sets editType bit 2.
	 */
	public static EditTextAttr createOneEditText(boolean isMultiLine){  
		
		EditTextAttr aNewEditText = new EditTextAttr();
		aNewEditText.textcolor = 0xFF000000;
		aNewEditText.textbackcolor = 0x00000000;
		aNewEditText.editorID = editTextID;
		if(isMultiLine){
			aNewEditText.editType |= 2;
		}
		
		editTextID++;
		return aNewEditText;
	}

	/**
	 * editType always starts with bit 4, then the caller's bits are ORed in; for example, passing
	 * 2 gives 6.
	 */
	public static EditTextAttr createOneEditText2(int editType){  
		
		EditTextAttr aNewEditText = new EditTextAttr();
		aNewEditText.textcolor = 0xFF000000;
		aNewEditText.textbackcolor = 0x00000000;
		aNewEditText.editorID = editTextID;
		aNewEditText.editType = 4;
		aNewEditText.editType |= editType;
		
		editTextID++;
		return aNewEditText;
	}
	
	/**
	 * Same as the first factory but with a light opaque text colour and bit 4 always set.
	 */
	public static EditTextAttr createOneEditText3(boolean isMultiLine){  
		
		EditTextAttr aNewEditText = new EditTextAttr();
		aNewEditText.textcolor = 0xFFEDDDAE;
		aNewEditText.textbackcolor = 0x00000000;
		aNewEditText.editorID = editTextID;
		if(isMultiLine){
			aNewEditText.editType |= 2;
		}
		aNewEditText.editType |= 4;
		
		editTextID++;
		return aNewEditText;
	}
	
	public static void useDefaultSet(EditTextAttr aEditText, boolean useDefault)
	{
		aEditText.useDefault = useDefault;
	}

	public static void setTextSize(EditTextAttr aEditText, int tSize)
	{
		aEditText.textSize = tSize;
	}
	
	/**
	 * When input is already showing, the display's edit box is moved as well as the stored bounds.
	 */
	public static void setBound(EditTextAttr aEditText, int x, int y, int width, int height)
	{
		if(aEditText.imeShow){
			NDKMIDlet.display.resetEditPosition(x, y, width, height);
		}
		aEditText.x = x;
		aEditText.y = y;
		aEditText.w = width;
		aEditText.h = height;
	}
	
	public static void setText(EditTextAttr aEditText, String text)
	{	
		aEditText.text = text;
	}

	public static String getText(EditTextAttr aEditText) {
		
		return aEditText.text;
	}

	public static void requestFocus(EditTextAttr aEditText) {

		showIme(aEditText);
	}
	
	public static void requestFocus2(EditTextAttr aEditText) {

		showIme2(aEditText);
	}
	
	/**
	 * Stops the display's input only if this descriptor opened it, then marks it closed.
	 */
	public static void releaseFocus(EditTextAttr aEditText) {
		
		if(aEditText.imeShow){
			NDKMIDlet.display.stopInput();
		}
		
		aEditText.imeShow = false;
	}
	
	public static void setVisible(EditTextAttr aEditText, boolean show)
	{
		
	}
	
	public static void setMaxLength(EditTextAttr aEditText, int maxLength)
	{
		aEditText.maxLength = maxLength;
	}
	
	public static int getEditID(EditTextAttr aEditText) {
		return aEditText.editorID;
	}

	public static boolean isImeShow(EditTextAttr aEditText) {
		return aEditText.imeShow;
	}
	
	public static void removeEditText(EditTextAttr aEditText) {
	
	}
	
	public static void setEditTextColor(EditTextAttr aEditText, int color, int backcolor){
		
			aEditText.textcolor = color;
			aEditText.textbackcolor = backcolor;
		
	}
	
	public static native void txtfieldFinishInput();
	
	/**
	 * Sets both GlobalVar flags even when input is already open; in that case it only pushes the
	 * current text. With useDefault, a fixed box replaces the stored settings: black on white,
	 * text size 0, at the top, 100 pixels in from each side and 100 high.
	 */
	private static void showIme(final EditTextAttr aEditText)
	{
		GlobalVar.formBackAction = true;
		GlobalVar.pauseUIEvent = true;
		if(!aEditText.imeShow){
		
			aEditText.imeShow = true;
			

			int textcolor = aEditText.textcolor;
			int textbkcolor = aEditText.textbackcolor;
			
			int textSize = aEditText.textSize;
				
			int x = aEditText.x;
			int y = aEditText.y;
			int w = aEditText.w;
			int h = aEditText.h;
			
			if (aEditText.useDefault) {
				textcolor = 0xFF000000;
				textbkcolor = 0xFFFFFFFF;
				textSize = 0;
				x = 100;
				y = 0;
				w = Platform.displayWidth - 200;
				h = 100;
			}

			
			NDKMIDlet.display.getInput2(aEditText.editType, aEditText.text, new Display.TextInputListener(){

				@Override
				public void onTextInputEnd(String result) {
					// A maxLength of 0 or less means no limit. For example, maxLength 5 and result
					// "abcdefg" store "abcde".
					if (aEditText.maxLength > 0 && (result.length() > aEditText.maxLength)) {
						aEditText.text = result.substring(0, aEditText.maxLength);
					}
					else {
						aEditText.text = result;
					}
					txtfieldFinishInput();
					GlobalVar.pauseUIEvent = false;
					aEditText.imeShow = false;
				}}
			, textcolor, textbkcolor, textSize, x,y,w,h);
		}
		else {
			NDKMIDlet.display.setText(aEditText.text);
		}
		
	}
/**
 * Forces text size 26 onto the descriptor and uses the stored text only as the initial content. It
 * empties text first, so getText returns "" until input ends. There is no default-box override.
 */
private static void showIme2(final EditTextAttr aEditText)
{
	GlobalVar.formBackAction = true;
	GlobalVar.pauseUIEvent = true;
	if(!aEditText.imeShow){
	
		aEditText.imeShow = true;
		
		aEditText.textSize = 26;
		
		int textcolor = aEditText.textcolor;
		int textbkcolor = aEditText.textbackcolor;
		
		int textSize = aEditText.textSize;
		
		String textDesc = aEditText.text;
		aEditText.text = "";
		
		int x = aEditText.x;
		int y = aEditText.y;
		int w = aEditText.w;
		int h = aEditText.h;
		
		NDKMIDlet.display.getInput2(aEditText.editType, textDesc, new Display.TextInputListener(){

			@Override
			public void onTextInputEnd(String result) {
				if (aEditText.maxLength > 0 && (result.length() > aEditText.maxLength)) {
					aEditText.text = result.substring(0, aEditText.maxLength);
				}
				else {
					aEditText.text = result;
				}
				txtfieldFinishInput();
				GlobalVar.pauseUIEvent = false;
				aEditText.imeShow = false;
			}}
		, textcolor, textbkcolor, textSize, x,y,w,h);
	}
	else {
		// After the first open, text was emptied, so this pushes "" unless setText has stored new
		// text since.
		NDKMIDlet.display.setText(aEditText.text);
	}
	
}	
}
