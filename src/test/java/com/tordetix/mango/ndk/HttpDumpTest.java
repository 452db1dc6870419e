/*
 * Runs NDKApplication's HTTP helpers and its crash-dump upload against a local ReportServer. The
 * server records each request and replies with the method, the path and the body length, one per
 * line. A server is started before every test and stopped after it. The dump test counts on the
 * launcher start having sent exactly two reports before its own uploads.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordetix.mango.LauncherActivity;
import com.tordetix.stubs.ReportServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tordetix.stubs.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class HttpDumpTest {
	private static final String BASE = "http://127.0.0.1:" + ReportServer.PORT;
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
	public void httpGetAndPostReachTheServer() throws Exception {
		// httpGet splits the reply into lines: the method, the path with its query, and the body
		// length 0.
		String[] lines = NDKApplication.httpGet(BASE + "/catrack/cat?action=1");
		assertArrayEquals(new String[] { "GET", "/catrack/cat?action=1", "0" }, lines);

		byte[] reply = NDKApplication.httpPost(BASE + "/up", new byte[] { 1, 2, 3 });
		assertEquals("POST\n/up\n3", new String(reply, "UTF-8"));
		// Index 1 is this POST, since the GET above is index 0.
		ReportServer.Request post = server.requests().get(1);
		assertEquals("POST", post.method);
		assertArrayEquals(new byte[] { 1, 2, 3 }, post.body);
	}

	@Test
	public void postDumpFileWritesEachVersionsLayout() throws Exception {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		server.await(2, 5000); // the start's reports: its own dump upload thread has found no dump
		NDKApplication app = (NDKApplication) NDKApplication.instance;
		File dir = new File(app.mLocalDataPath);
		for (int version = 1; version <= 3; version++) {
			// Rewritten every round, because a successful upload deletes both this index and the
			// dump. It holds an int 5, the dump's name as UTF, then the raw bytes vm.
			DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(dir, "dumpFile.dat")));
			index.writeInt(5);
			index.writeUTF("crash" + version);
			index.write("vm".getBytes());
			index.close();
			FileOutputStream dump = new FileOutputStream(new File(dir, "crash" + version + ".dmp"));
			dump.write("minidump".getBytes());
			dump.close();

			// The upload opens with the 9-byte magic pipdump0 plus the version. Version 2 posts to
			// dumpupload_z with its fields joined without length prefixes, while versions 1 and 3
			// write each field as UTF. The dump follows as a length and its bytes, gzipped from
			// version 2 on.
			app.postDumpFile("proj", "2.0", "CH", version);
			List<ReportServer.Request> got = server.await(2 + version, 5000);
			assertEquals(2 + version, got.size());
			ReportServer.Request post = got.get(1 + version);
			assertEquals(version == 2 ? "/BreakpadServer/dumpupload_z" : "/BreakpadServer/dumpupload", post.path);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(post.body));
			byte[] magic = new byte[9];
			in.readFully(magic);
			assertEquals("pipdump0" + version, new String(magic));
			if (version == 2) {
				byte[] fields = new byte[("proj2.0CH" + NDKApplication.mSerial + "crash2").length()];
				in.readFully(fields);
				assertEquals("proj2.0CH" + NDKApplication.mSerial + "crash2", new String(fields));
			} else {
				assertEquals("proj", in.readUTF());
				assertEquals("2.0", in.readUTF());
				assertEquals("CH", in.readUTF());
				assertEquals(NDKApplication.mSerial, in.readUTF());
				assertEquals("crash" + version, in.readUTF());
			}
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if (version > 1) {
				data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
			}
			assertEquals("minidump", new String(data));
			// The 6 is the size of what follows it: the 4-byte int 5 and the 2 bytes of vm, both
			// taken from the index.
			assertEquals(2 + 4, in.readInt());
			assertEquals(5, in.readInt());
			assertEquals("vm", new String(in.readAllBytes()));
			assertFalse(new File(dir, "dumpFile.dat").exists());
			assertFalse(new File(dir, "crash" + version + ".dmp").exists());
		}
	}
}
