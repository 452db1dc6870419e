/*
 * Shows MIDP Alerts on NDKMIDlet.display. showSystemMessageBox adds one confirm button.
 * showSystemConfirm adds one Command per button label and passes the chosen command's type to
 * native showSystemConfirmNotify.
 */
package com.tordetix.mango;

import com.tordetix.mango.ndk.NDKMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MessageBoxProcess {
	// 确定对话框
	public static void showSystemMessageBox(final String title,
			final String content) 
	{
		Alert alert = new Alert(title,
				                   content,
				                   null,
				                   AlertType.INFO);
		// Pressing the button only fires a listener that does nothing.
		Command cmd = new Command("确认",Command.STOP,0);
		alert.addCommand(cmd);
		alert.setCommandListener(new CommandListener() 
		{
			public void commandAction(Command c, Displayable d) 
			{
				 
			}
		});
		// setCurrent replaces whatever is on the display with this alert, so NDKMIDlet.display
		// must already be assigned.
		NDKMIDlet.display.setCurrent(alert);
		
	}
	
	// 选择对话框
	public static void showSystemConfirm(final String title,
			final String content,
			final String[] btnsText)
	{
		Alert alert = new Alert(title, content, null, AlertType.INFO);
		for (int i = 0; i < btnsText.length; i++) 	
		{
			// The button's array index is used as the command type, which commandAction passes on,
			// so the native side learns the chosen button by its position in btnsText.
			Command cmd = new Command(btnsText[i], i, 0);
			alert.addCommand(cmd);
		}
		alert.setCommandListener(new CommandListener() 
		{
			public void commandAction(Command c, Displayable d) 
			{
				showSystemConfirmNotify(c.getCommandType());
			}
		});
		NDKMIDlet.display.setCurrent(alert);
	}
	
	// 通知回调函数
	public native static void showSystemConfirmNotify(int result);
}
