/*
 * Starts the app against a local ReportServer, which is started before each test and stopped after
 * it. config.txt points the channel and report URLs at that server. The tests check that the two
 * start-up reports go out once per install, that a dump left by a crash is uploaded and then
 * deleted, that a Java exception is uploaded, and that config lines end at any line break.
 * readHeader and gunzip decode an upload in order: magic, UTF fields, a length-prefixed gzip dump,
 * then a length-prefixed extra block.
 */
package com.tordetix.mango.mzcityex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.mango.LauncherActivity;
import com.tordetix.mango.ndk.NDKApplication;
import com.tordetix.stubs.ReportServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** src/test/resources/config.txt (a comment, a blank line, channel, dumpUrl, userReportUrl) points the app here. */
@RunWith(MidpTestRunner.class)
public class ReportTest {
	/**
	 * A new server for each test; it records every request it receives.
	 */
	private ReportServer server;

	@Before
	public void startServer() throws Exception {
		server = ReportServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void startReportsEachActionOnceAndUploadsTheLeftDump() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The dump index holds an int, the dump's base name in UTF, then raw bytes; the app reads
		// these back at start.
		DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(dir, "dumpFile.dat")));
		index.writeInt(7);
		index.writeUTF("crash");
		index.write("vm".getBytes());
		index.close();
		FileOutputStream dump = new FileOutputStream(new File(dir, "crash.dat"));
		dump.write("minidump".getBytes());
		dump.close();

		// Starting the app sends the start reports and uploads the dump.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// Waits up to 5000 ms for three requests: two GET reports and one POST upload.
		List<ReportServer.Request> got = server.await(3, 5000);
		List<String> gets = new ArrayList<>();
		ReportServer.Request post = null;
		for (ReportServer.Request r : got) {
			if (r.method.equals("GET")) gets.add(r.path);
			else post = r;
		}
		assertEquals(2, gets.size());
		// Action -119 carries the device serial as cid, and the channel from config.txt comes
		// last.
		assertTrue(gets.get(0), gets.get(0).startsWith("/catrack/cat?game=12&action=-119&cid=" + NDKApplication.mSerial));
		assertTrue(gets.get(0), gets.get(0).endsWith("&channel=TESTCH01"));
		assertTrue(gets.get(1), gets.get(1).startsWith("/catrack/cat?game=12&action=-109&"));

		assertEquals("/BreakpadServer/dumpupload", post.path);
		DataInputStream in = readHeader(post, "crash");
		assertEquals("minidump", new String(gunzip(in)));
		// The extra block's length is 6: 4 bytes for the int 7 plus 2 for "vm".
		assertEquals(2 + 4, in.readInt());
		assertEquals(7, in.readInt());
		assertEquals("vm", new String(in.readAllBytes()));
		// Both files are deleted once the dump is uploaded.
		assertFalse(new File(dir, "dumpFile.dat").exists());
		assertFalse(new File(dir, "crash.dat").exists());

		File sent = new File(dir, "send_init_report.dat");
		// The file is written in the background; the loop waits up to 100 × 50 ms = 5 s for its 2
		// bytes.
		for (int i = 0; i < 100 && sent.length() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, sent.length());

		// The next start sends neither again; a new action, asked for after it, still goes out.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		((MzcityApplicationParent) NDKApplication.instance).operate("SendUserReport", "-100");
		// The server's list holds every request since it started, so 4 means the three earlier
		// ones plus only the new -100 action. The short wait that ends without a fifth shows that
		// the start reports are not repeated.
		got = server.await(5, 1000);
		assertEquals(4, got.size());
		assertTrue(got.get(3).path, got.get(3).path.startsWith("/catrack/cat?game=12&action=-100&"));
	}

	@Test
	public void sendjavadumpUploadsTheStackTrace() throws Exception {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		((MzcityApplicationParent) NDKApplication.instance).sendjavadump(new IllegalStateException("boom"));

		ReportServer.Request post = null;
		for (ReportServer.Request r : server.requests()) {
			if (r.method.equals("POST")) post = r;
		}
		// A Java dump goes to its own path, with the stack trace as the gzip block.
		assertEquals("/BreakpadServer/dumpupload_java", post.path);
		DataInputStream in = readHeader(post, "javadump");
		String trace = new String(gunzip(in));
		assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));
		// The device model follows the trace after a line break.
		assertTrue(trace, trace.endsWith("\n" + NDKApplication.getModel()));
		// The block length is the name's 19 bytes plus 4 for the int 0 before it.
		assertEquals("javaPrintStackTrace".length() + 4, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals("javaPrintStackTrace", new String(in.readAllBytes()));
	}

	@Test
	public void configLinesEndAtAnyLineBreakOrTheEnd() throws Exception {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		MzcityApplicationParent app = (MzcityApplicationParent) NDKApplication.instance;
		// config.txt is found on the classpath and rewritten in place; the finally block restores
		// its bytes, since each start reads it.
		Path config = Paths.get(NDKApplication.class.getResource("/config.txt").toURI());
		byte[] kept = Files.readAllBytes(config);
		try {
			// A comment, a blank line, LF endings and a last line with no break.
			Files.write(config, "# lf\n\nchannel=LF01\nuserReportUrl=http://127.0.0.1/lf".getBytes());
			app.getConfigData();
			assertEquals("LF01 http://127.0.0.1/lf", app.channelCode + " " + app.userReportUrl);
			// A lone CR also ends a line.
			Files.write(config, "channel=CR01\r".getBytes());
			app.getConfigData();
			assertEquals("CR01", app.channelCode);
		} finally {
			Files.write(config, kept);
		}
	}

	/** Reads the pipdump03 header up to the dump block, checking each field. */
	private static DataInputStream readHeader(ReportServer.Request post, String dumpName) throws Exception {
		// The body is read big-endian, as DataOutputStream writes it.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(post.body));
		byte[] magic = new byte[9];
		in.readFully(magic);
		assertEquals("pipdump03", new String(magic));
		// Game, version, channel, serial and dump name are read in this order.
		assertEquals("mzcity", in.readUTF());
		assertEquals("1.0.3", in.readUTF());
		assertEquals("TESTCH01", in.readUTF());
		assertEquals(NDKApplication.mSerial, in.readUTF());
		// Only the start of the dump name is checked.
		assertTrue(in.readUTF().startsWith(dumpName));
		return in;
	}

	private static byte[] gunzip(DataInputStream in) throws Exception {
		// Length prefix, then that many gzip bytes.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}
}
