/*
 * Reads settings from a bundled config resource, sends one-time usage reports over HTTP, and
 * uploads crash dumps, on top of the native application base. preCreate reads the config before
 * the parent's setup, so the channel and URLs it sets are in place for everything sent afterwards.
 * It then sends a report, installs a default handler that posts any uncaught Java stack trace and
 * exits, and starts a thread that uploads a native dump recorded in dumpFile.dat. Actions already
 * reported are kept as single bytes in send_init_report.dat under the local data path; the
 * synchronized file helpers guard that read-modify-write. The back key goes either to the current
 * Form or to an exit confirmation alert.
 */
package com.tordetix.mango.mzcityex;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tordetix.mango.GlobalVar;
import com.tordetix.mango.ndk.NDKApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application 的父类，处理一些初始化
 * 
 */
public abstract class MzcityApplicationParent extends NDKApplication {
	/**
	 * Default channel, replaced by the "channel" config entry; sent in reports and in dump
	 * headers.
	 */
	protected String channelCode = "CGWPIP99";
	protected String gameCode = "12";
	protected String serialCode = "";

	/**
	 * Base address for usage reports; the "userReportUrl" config entry replaces it.
	 */
	protected String userReportUrl = "http://203.0.113.11:7070/catrack/cat";
	
	
	public MzcityApplicationParent(Activity main) {
		super(main);
		// Sets the shared static Canvas.GL_VERSION when the application object is built.
		Canvas.GL_VERSION = 2;
	}

	@Override
	public void preCreate(Bundle icicle) {
		// Runs before super.preCreate so config values are set before the parent setup and the
		// reports below.
		this.getConfigData();
		super.preCreate(icicle);
		// Sent only if action -119 is not already recorded in send_init_report.dat.
		this.sendUserReport(-119, this.gameCode,
				this.channelCode);
		// 捕捉未处理的 Java 异常并上报
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread io_thread, Throwable i_ex) {
				sendjavadump(i_ex);
				// Ends the process right after posting, so the replaced default handling never
				// runs.
				System.exit(0);
			}

		});
		this.postDumpFile();
	}

	@Override
	public void postCreate(Bundle icicle) {
		super.postCreate(icicle);
		// Runs after the parent's postCreate, so -109 is reported only once creation has returned.
		this.sendUserReport(-109, this.gameCode,
				this.channelCode);
	}
	
	/**
	 * Captures the stack trace as text in memory, prints it, and posts it with the app's
	 * versionName; exceptions from the package lookup or the post are swallowed, so the crash
	 * handler still reaches System.exit.
	 */
	public void sendjavadump(Throwable i_ex){
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		try{
		i_ex.printStackTrace(new PrintStream(bos)); 
		} finally{ 
			try { 
				bos.close(); 
			} catch (Exception x) { 
			} 
		} 
		
		System.out.println( bos.toString());
		try 
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0); 
			postJAVADumpFile("mzcity", pi.versionName, channelCode, 3, bos.toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Packet layout: "pipdump" plus two version digits, five modified-UTF strings, an int length
	 * with the payload, then an int length covering the 4-byte tag 0 plus the marker text.
	 * DataOutputStream writes ints big-endian; the 19-byte marker gives a length field of 23.
	 */
	public void postJAVADumpFile(String projectname,String verName,String Channelcode,int dumpVer, String printstack)
	{
		
		try 
		{
			// The device model is appended after the trace, inside the payload.
			printstack+="\n"+getModel();
			byte[] dumpData = printstack.getBytes();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeBytes("pipdump");
			switch (dumpVer) {
			case 1: dos.writeBytes("01");break;
			// Any dumpVer other than 1 or 3 writes no version digits.
			case 3: dos.writeBytes("03");break;
			}
			dos.writeUTF(projectname);
			dos.writeUTF(verName);
			dos.writeUTF(Channelcode);
			dos.writeUTF(mSerial);
			// A random UUID gives each Java dump a distinct name.
			dos.writeUTF("javadump"+UUID.randomUUID().toString());
			if (dumpVer > 1) {
				ByteArrayOutputStream bosgz = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(bosgz);
				gzos.write(dumpData);
				gzos.flush();
				gzos.close();
				dumpData = bosgz.toByteArray();
			}
			dos.writeInt(dumpData.length);
			dos.write(dumpData);

			byte[] vmData = "javaPrintStackTrace".getBytes();
			dos.writeInt(vmData.length + 4);
			dos.writeInt(0);
			dos.write(vmData);
			dos.flush();
			
			dumpData = out.toByteArray();
			Log.e("postDumpFile", projectname+" "+verName+" "+Channelcode);
			// The "_java" suffix sends Java dumps to a different address from native dumps.
			httpPost(dumpUrl + "_java", dumpData);
			dos.close();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads /config.txt from the classpath; if the resource is absent, the method returns and
	 * every default stays. On a read error, txt stays empty, so nothing is changed either.
	 */
	protected void getConfigData() {
		InputStream is;
		String txt = "";
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
			byte[] buf = new byte[1 * 1024];
			is = NDKApplication.class.getResourceAsStream("/config.txt");
			if (is == null) {
				return;
			}
			while (true) {
				int len = is.read(buf);
				// read returns -1 at end of stream, which ends the copy.
				if (len <= 0) {
					break;
				}
				bos.write(buf, 0, len);
			}
			is.close();

			txt = bos.toString();

			if (bos != null) {
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 按行解析 key=value，# 开头为注释
		int start = -1;
		// Lines end at "\r\n", '\r' or '\n', and the end of the text ends the last line.
		for (int i = 0; i <= txt.length(); i++) {
			// start holds the index of the previous line break, so substring(start + 1, i) is the
			// current line. For "a=1\r\nb=2", i=3 yields "a=1", skips the '\n' to make start 4,
			// and i=8 yields "b=2".
			if (i == txt.length() || txt.charAt(i) == '\r' || txt.charAt(i) == '\n') {
				String subLine = txt.substring(start + 1, i);
				if (i + 1 < txt.length() && txt.charAt(i) == '\r' && txt.charAt(i + 1) == '\n') {
					i++;
				}
				// Blank lines and lines starting with '#' are skipped.
				if (subLine.length() == 0 || subLine.charAt(0) == '#') {
					start = i;
					continue;
				}

				// Splits at the first '='. The key is trimmed but the value is kept as written,
				// spaces included. Lines without '=' and unknown keys are ignored, and a later
				// duplicate key wins.
				int split = subLine.indexOf('=');
				if (split != -1) {
					String property = subLine.substring(0, split).trim();
					if ("channel".equals(property)) {
						channelCode = subLine.substring(split + 1, subLine
								.length());
					} else if ("dumpUrl".equals(property)){
						dumpUrl = subLine.substring(split + 1, subLine.length());
					} else if ("userReportUrl".equals(property)){
						userReportUrl = subLine.substring(split + 1, subLine.length());
					}
				}

				start = i;

			}
		}

	}

	/**
	 * Mode "rw" creates the file when it is missing, so the first read returns an empty array; any
	 * failure also returns an empty array.
	 */
	protected synchronized byte[] loadFileData(String i_fileName) {
		try {
			RandomAccessFile randomFile = new RandomAccessFile(mLocalDataPath
					+ "/" + i_fileName, "rw");
			byte[] returnData = new byte[(int) randomFile.length()];
			randomFile.readFully(returnData);
			randomFile.close();
			return returnData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	/**
	 * Replaces the whole file; write errors are silently dropped.
	 */
	protected synchronized void saveFileData(String i_fileName, byte[] i_buf) {
		FileOutputStream fileOutPutStream = null;
		try {
			fileOutPutStream = new FileOutputStream(mLocalDataPath + "/"
					+ i_fileName);
			fileOutPutStream.write(i_buf);
		} catch (Exception e) {
		} finally {
			if (fileOutPutStream != null) {
				try {
					fileOutPutStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Load, extend and save all run under the same object lock, so concurrent report threads
	 * cannot lose each other's bytes. The action keeps only its low 8 bits, so -119 is stored as
	 * byte -119.
	 */
	protected synchronized void appendAction(String i_fileName, int i_action) {
		byte[] data = this.loadFileData(i_fileName);

		byte[] newdata = new byte[data.length + 1];
		System.arraycopy(data, 0, newdata, 0, data.length);
		newdata[data.length] = (byte) i_action;

		this.saveFileData(i_fileName, newdata);
	}
	
	/**
	 * 记录玩家是否发送指定行为(只记录一次)
	 */
	protected void sendUserReport(final int action, final String gameID,
			final String channelCode) {
		// Each report runs on its own thread, keeping file and network work off the caller.
		new Thread() {
			public void run() {
				byte[] data = MzcityApplicationParent.this.loadFileData("send_init_report.dat");
				for (int i = 0; i < data.length; i++) {
					// The stored byte is sign-extended when compared, so a recorded -119 matches
					// action -119.
					if (action == data[i]) {
						return;
					}
				}

				String varSerial = mSerial;
				String varVersion = "";
				try {
					varVersion = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String varModel = GlobalVar.getUIModel();
				// Spaces in the model are replaced with %20 to keep the query string valid.
				String varPModel = getModel().replaceAll(" ", "%20");

				String url = userReportUrl + "?game=" + gameID + "&action="
						+ action + "&cid=" + varSerial + "&version="
						+ varVersion + "&model=" + varModel + "&pmodel=" 
						+ varPModel + "&channel=" + channelCode;
				
				try {
					httpGet(url);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Also reached when httpGet throws IOException, so the action is recorded and not
				// sent again.
				MzcityApplicationParent.this.appendAction("send_init_report.dat", action);
			}
		}.start();
	}

	/**
	 * dumpFile.dat holds an int vm-data version, the dump name as UTF, and vm data up to the end.
	 * The dump payload is read from <dumpName>.dat. Both files are deleted before posting, so a
	 * failed upload loses the dump; a missing file throws and is caught, and nothing is sent.
	 */
	protected void postDumpFile() {
		new Thread() {
			public void run() {
				try {
					// Set to 3 here, which gives header digits "03" and a gzipped payload.
					int dumpVersion = 3;
					RandomAccessFile randomFile = new RandomAccessFile(
							mLocalDataPath + "/" + "dumpFile.dat", "r");

					if (randomFile != null && randomFile.length() > 0) {

						int vmDataVersion = randomFile.readInt();
						String dumpName = randomFile.readUTF();
						// vmData takes every byte left after the int and the UTF name.
						byte[] vmData = new byte[(int) randomFile.length()
								- (int) randomFile.getFilePointer()];
						randomFile.read(vmData);
						randomFile.close();
						new File(mLocalDataPath + "/" + "dumpFile.dat")
								.delete();
						randomFile = new RandomAccessFile(mLocalDataPath + "/"
								+ dumpName + ".dat", "r");
						byte[] dumpData = new byte[(int) randomFile.length()];
						randomFile.readFully(dumpData);
						randomFile.close();
						new File(mLocalDataPath + "/" + dumpName + ".dat")
								.delete();

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						if (dumpVersion != 2) {
							DataOutputStream dos = new DataOutputStream(out);
							dos.writeBytes("pipdump");
							switch (dumpVersion) {
							case 1: dos.writeBytes("01");break;
							case 3: dos.writeBytes("03");break;
							}
							dos.writeUTF("mzcity");
							dos.writeUTF(context.getPackageManager()
									.getPackageInfo(context.getPackageName(), 0).versionName);
							dos.writeUTF(channelCode);
							dos.writeUTF(mSerial);
							dos.writeUTF(dumpName);
							if (dumpVersion > 1) {
								ByteArrayOutputStream bosgz = new ByteArrayOutputStream();
								GZIPOutputStream gzos = new GZIPOutputStream(bosgz);
								gzos.write(dumpData);
								gzos.flush();
								gzos.close();
								dumpData = bosgz.toByteArray();
							}
									
							dos.writeInt(dumpData.length);
							dos.write(dumpData);

							// The vm block length counts the 4-byte version int written before the
							// data.
							dos.writeInt(vmData.length + 4);
							dos.writeInt(vmDataVersion);
							dos.write(vmData);
							dos.flush();
							
							dumpData = out.toByteArray();
							httpPost(dumpUrl, dumpData);
							dos.close();
							out.close();
						} else {
							// 版本 2：手工写入大端长度字段
							out.write('p');
							out.write('i');
							out.write('p');
							out.write('d');
							out.write('u');
							out.write('m');
							out.write('p');
							out.write('0');
							out.write('2');
							// Strings in this layout are raw bytes with no length prefixes.
							out.write("mzcity".getBytes());
							out.write(context.getPackageManager()
									.getPackageInfo(context.getPackageName(), 0).versionName.getBytes());
							out.write(channelCode.getBytes());
							out.write(mSerial.getBytes());
							out.write(dumpName.getBytes());
							ByteArrayOutputStream bosgz = new ByteArrayOutputStream();
							GZIPOutputStream gzos = new GZIPOutputStream(bosgz);
							gzos.write(dumpData);
							gzos.flush();
							gzos.close();
							dumpData = bosgz.toByteArray();
							
							int length = dumpData.length;
							// Each write keeps the low 8 bits, so shifts of 24, 16, 8 and 0 emit
							// the bytes high to low; a length of 300 becomes 0, 0, 1, 44.
							out.write(length >> 24);
							out.write(length >> 16);
							out.write(length >> 8);
							out.write(length);
							out.write(dumpData);

							length = vmData.length + 4;
							out.write(length >> 24);
							out.write(length >> 16);
							out.write(length >> 8);
							out.write(length);
							out.write(vmDataVersion >> 24);
							out.write(vmDataVersion >> 16);
							out.write(vmDataVersion >> 8);
							out.write(vmDataVersion);
							out.write(vmData);
							dumpData = out.toByteArray();
							httpPost(dumpUrl + "_z", dumpData);
							out.close();
						}

					} else {
						// For an empty dumpFile.dat the file is only closed, and nothing is sent.
						randomFile.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Only "SendUserReport" is handled. Its parameter is parsed as the action number, and a
	 * non-numeric value is caught and printed.
	 */
	public void operate(String i_msgName, String i_params) throws IOException {
		try {
			if ("SendUserReport".equals(i_msgName)) {
				this.sendUserReport(Integer.parseInt(i_params), this.gameCode,
						this.channelCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean onKeyBackDown() {
		Displayable current = Display.getDisplay(midlet).getCurrent();
		// A Form handles its own back navigation; any other screen gets an exit confirmation.
		if (current instanceof Form) {
			((Form) current).onBack();
		} else {
			Alert alert = new Alert(MZCityConst.ALERT_TITLE,
					MZCityConst.NOTICE_CONTENT, null, AlertType.INFO);

			alert.addCommand(new Command(MZCityConst.OK_BUTTON, Command.STOP, 0));
			alert.addCommand(new Command(MZCityConst.CANCEL_BUTTON,
					2, 0));
			alert.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					// The STOP type matches the OK command added above. Cancel only closes the alert.
					if (c.getCommandType() == Command.STOP) {
						try {
							midlet.doDestroyApp(true);
						} catch (MIDletStateChangeException e) {}
						context.finish();
					}
				}
			});
			Display.getDisplay(midlet).setCurrent(alert);

		}
		// Returning true marks the back key as handled.
		return true;
	}

}
