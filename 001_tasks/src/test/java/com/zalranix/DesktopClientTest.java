/*
 * Drives the desktop client end to end against a local server started once for the class.
 * startServer writes a users file and a per-user info file into a temporary root, starts the
 * server on a free port and points Daemon.prefs at it. The tests then upload through the main
 * window, call the login check by reflection, query the client's local socket and time a folder
 * listing. All four tests share the static server, root and url, and stopServer stops the server
 * after the last one.
 */
package com.zalranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crushftp.client.Common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The desktop client against the stand-in server (needs a display: Xvfb in CI). */
public class DesktopClientTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static standin.Server server;
	static File root;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		root = tmp.newFolder("server");
		// Two user lines; the ann.info file written next holds percent-encoded mail texts, which
		// the upload test expects to read back decoded.
		Files.write(new File(root, "users.txt").toPath(), "ann=pw\ntest2=test2\n".getBytes());
		Files.write(new File(root, "ann.info").toPath(), "shareSubjectEmailZalraNix=Files%20from%20ann\nshareBodyEmailZalraNix=Get%20them%20at%20{web_link}\n".getBytes());
		// Binds port 0 so the system picks a free port, then closes the socket so the server can
		// bind that port itself.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		server = new standin.Server(root);
		server.start(String.valueOf(port), "");
		url = "http://127.0.0.1:" + port + "/";
		// Daemon.prefs is static, so these settings reach every MainFrame and Daemon the tests
		// create; the password is stored in the form Common.encryptDecrypt returns for true.
		Daemon.prefs.put("a18rUrl", url);
		Daemon.prefs.put("a18rUsername", "ann");
		Daemon.prefs.put("a18rPassword", Common.encryptDecrypt("pw", true));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void uploadPublishesTheFileAndTheMailUsesTheUsersText() throws Exception {
		MainFrame frame = new MainFrame();
		frame.initialize();
		UploadPanel panel = (UploadPanel) frame.tabbedPane.getComponentAt(0);
		File f = tmp.newFile("report.txt");
		Files.write(f.toPath(), "the report".getBytes());
		panel.addFile(f);
		panel.uploadAll();
		File uploaded = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, for a folder under root/ann whose
		// name starts with publish and whose report.txt is complete: 10 bytes, the length of "the
		// report".
		for (int x = 0; x < 100 && uploaded == null; x++) {
			Thread.sleep(100);
			File[] published = new File(root, "ann").listFiles((d, name) -> name.startsWith("publish"));
			if (published != null && published.length > 0 && new File(published[0], "report.txt").length() == 10) uploaded = new File(published[0], "report.txt");
		}
		assertEquals("the report", new String(Files.readAllBytes(uploaded.toPath())));
		// After the upload the test expects the frame to show a second tab.
		assertEquals(2, frame.tabbedPane.getTabCount());
		Properties parts = panel.getEmailParts();
		assertEquals("Files from ann", parts.getProperty("subject"));
		// {web_link} is expected to stay as written in ann.info; getEmailParts only decodes the
		// text.
		assertEquals("Get them at {web_link}", parts.getProperty("body"));
		frame.dispose();
	}

	@Test
	public void loginFormAcceptsTheRightPasswordOnly() throws Exception {
		System.setProperty("zalranix.base_url", url);
		// LoginForm is nested in Daemon and reached by its binary name; invoke can take a null
		// target because checkUserInput is static.
		Method check = Class.forName("com.zalranix.Daemon$LoginForm").getMethod("checkUserInput", String.class, String.class, String.class);
		check.setAccessible(true);
		assertTrue((Boolean) check.invoke(null, "ann", "pw", "abcd"));
		assertFalse((Boolean) check.invoke(null, "ann", "wrong", "abcd"));
	}

	@Test
	public void localSocketAnswersTheMenuRequest() throws Exception {
		File prefsFolder = tmp.newFolder("prefs");
		System.setProperty("zalranix.prefs", prefsFolder.getPath() + "/");
		Properties prefs = (Properties) Daemon.prefs.clone();
		prefs.put("prefs_version", "2");
		prefs.put("allowTunnel", "false");
		prefs.put("send_compressed", "false");
		prefs.put("clientid", "abcd");
		// Writes the prefs file the Daemon constructor reads from the zalranix.prefs folder;
		// working on a clone leaves the shared Daemon.prefs without these extra keys.
		Common.writeXMLObject(prefsFolder + "/prefs.XML", prefs, "ZalraNix");
		new Daemon();
		Socket sock = null;
		// The Daemon opens port 59009 in the background, so connecting is retried up to 50 times
		// at 100 ms, about 5 seconds.
		for (int x = 0; x < 50 && sock == null; x++) {
			try {
				sock = new Socket("127.0.0.1", 59009);
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		sock.getOutputStream().write("menu_request\n".getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		Vector lines = new Vector();
		// readLine returns null only after the daemon closes the connection, so the loop ends once
		// the daemon has sent its whole answer and hung up.
		for (String line = in.readLine(); line != null; line = in.readLine()) lines.addElement(line);
		sock.close();
		assertEquals(5, lines.size());
		assertEquals("menu;0;ZalraNix", lines.elementAt(0));
		assertEquals("menu;1;share_upload_send;Add, Upload and Email", lines.elementAt(4));
	}

	@Test
	public void speedTestListsTheServersFolder() throws Exception {
		// testListDir prints its timing to System.out, so output goes to a buffer; the finally
		// restores System.out even when the listing throws.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			TestHTTPSpeed.testListDir(Common.getClient(url, "", new Vector()));
		} finally {
			System.setOut(out);
		}
		// Expects just the one timing line, such as "HTTPClient listing:42ms." followed only by
		// optional whitespace.
		assertTrue(captured.toString(), captured.toString().matches("HTTPClient listing:\\d+ms\\.\\s*"));
	}
}
