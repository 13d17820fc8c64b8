/*
 * Runs jobs whose tasks reach outside services, each against a server started inside the test.
 * These are GreenMail for SMTP and IMAP, an in-memory H2 database, a JDK HttpServer, and a local
 * server for AS2, tunnels and users; a simulated GPIO provider, PGP keys from TestKeys and a
 * generated PNG serve the other tasks. Each test builds a job with the Jobs helpers, runs it, and
 * checks the files, items or messages that result, reading failures through error(info). The two
 * PopImap tests switch the enterprise level on with licensed(true) and off again in finally,
 * because Common.System2 is shared across tests.
 */
package tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tasks.Jobs.*;

import com.crushftp.client.Common;
import com.elralin.pgp.mail.TestKeys;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tasks that reach mail servers, databases, web and AS2 partners, tunnels and host features. */
public class ServerTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String root() {
		return tmp.getRoot().getPath();
	}

	/**
	 * Binds port 0 so the system picks a free port, then releases it so a server can take it.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Returns the tracker's errors Vector as text, or null when the job recorded none, so
	 * assertEquals(null, ...) puts any error into the failure message.
	 */
	static String error(Properties info) {
		Vector errors = (Vector) tracker(info).get("errors");
		return errors == null ? null : errors.toString();
	}

	@Test
	public void emailSendsTheItemsWithTheirFiles() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			File a = write(tmp.newFile("a.txt"), "A"), b = write(tmp.newFile("b.txt"), "B");
			// The <LINE> part of the body repeats once per item, giving "Sent: a.txt b.txt" for
			// the two files, while {dd} in the subject becomes the day of the month of the job's
			// date.
			Properties info = run(job(task("Email", "sourceFilter", "*", "emailTo", "bob@example.com", "emailFrom", "jobs@example.com",
					"emailSubject", "Files for {dd}", "emailBody", "Sent:<LINE> {name}</LINE>", "attachFiles", "true",
					"smtp_server", "127.0.0.1:" + ServerSetupTest.SMTP.getPort())), a, b);
			assertEquals(null, error(info));
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			Multipart parts = (Multipart) got[0].getContent();
			assertEquals("Sent: a.txt b.txt", parts.getBodyPart(0).getContent().toString().trim());
			// Three parts: the body, then one attachment per item in item order, so part 2 is
			// b.txt.
			assertEquals(3, parts.getCount());
			assertEquals("b.txt", parts.getBodyPart(2).getFileName());
		} finally {
			mail.stop();
		}
	}

	@Test
	public void popImapWritesBodiesAndAttachmentsThenMarksThem() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP_IMAP);
		mail.start();
		licensed(true);
		try {
			GreenMailUser bob = mail.setUser("bob@example.com", "bob", "secret");
			// Two messages go to bob over SMTP: Report with a CSV attachment, and Other, which the
			// subject filter Rep* must leave alone.
			GreenMailUtil.sendAttachmentEmail("bob@example.com", "ann@example.com", "Report", "see attached", "a,b".getBytes(), "text/csv", "report.csv", "the report", ServerSetupTest.SMTP);
			GreenMailUtil.sendTextEmail("bob@example.com", "cid@example.com", "Other", "not this one", ServerSetupTest.SMTP);
			// an unnamed part read as an embedded message, a message without a subject, then sibling attachments,
			// one named with a variable
			bob.deliver(GreenMailUtil.newMimeMessage("From: eve@example.com\r\nSubject: Report 2\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
					+ "Content-Type: text/plain\r\n\r\nsee both\r\n--b\r\nContent-Type: application/octet-stream\r\n\r\nSubject: inner\r\n\r\nforwarded\r\n--b\r\n"
					+ "Content-Type: message/rfc822\r\n\r\nFrom: cid@example.com\r\n\r\nno subject\r\n--b\r\n"
					+ "Content-Type: application/pdf\r\nContent-Disposition: attachment; filename=report.pdf\r\n\r\n%PDF\r\n--b\r\n"
					+ "Content-Type: text/csv\r\nContent-Disposition: attachment; filename=\"{url}x.csv\"\r\n\r\nx\r\n--b--\r\n"));
			// mail_name {from_prefix}_{mail_type} yields names such as ann_body.txt and
			// ann_report.csv; mail_read marks fetched messages seen, and mail_delete false keeps
			// them on the server.
			Properties info = run(job(task("PopImap", "mail_protocol", "imap", "mail_host", "127.0.0.1", "mail_port", "" + ServerSetupTest.IMAP.getPort(),
					"mail_user", "bob", "mail_pass", "secret", "mail_path", root() + "/mail/", "mail_name", "{from_prefix}_{mail_type}",
					"mail_subject_filter", "Rep*", "mail_from_filter", "*", "mail_file_filter", "*", "mail_body", "true", "mail_attachments", "true",
					"mail_size", "0", "mail_read", "true", "mail_delete", "false", "mail_unread", "false", "recurse_messages", "false")));
			assertEquals(null, error(info));
			String[] written = FileTasksTest.sortedList(new File(tmp.getRoot(), "mail"));
			// Six files: five with the names checked below and one .eml, which sorts third.
			assertEquals(6, written.length);
			assertTrue(written[2].endsWith(".eml"));
			// The last attachment's name holds {url}, which is expected to expand to a path under
			// the mail folder and be flattened into a single file name.
			assertEquals("[ann_body.txt, ann_report.csv, eve_body.txt, eve_file___" + root().substring(1).replace('/', '_') + "_mail_x.csv, eve_report.pdf]",
					java.util.Arrays.asList(written[0], written[1], written[3], written[4], written[5]).toString());
			assertEquals("a,b", read(new File(tmp.getRoot(), "mail/ann_report.csv")));
			MimeMessage[] got = mail.getReceivedMessages();
			// Report was fetched and marked seen; Other did not pass the filter and stays unread.
			assertTrue(got[0].isSet(Flags.Flag.SEEN));
			assertFalse(got[1].isSet(Flags.Flag.SEEN));
		} finally {
			licensed(false);
			mail.stop();
		}
	}

	@Test
	public void popImapUsesEachRunsSettingsAndReportsAMissingCopyFolder() throws Exception {
		GreenMail mail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] {ServerSetupTest.IMAP, ServerSetupTest.IMAPS});
		mail.start();
		licensed(true);
		try {
			mail.setUser("bob@example.com", "bob", "secret");
			// The first run uses IMAPS with acceptAnyCert. The same pop Properties are then
			// changed to plain IMAP with a copy folder the server does not have, so the second run
			// must pick up the new settings and report Archive2 not found.
			Properties pop = task("PopImap", "mail_protocol", "imaps", "mail_host", "127.0.0.1", "mail_port", "" + ServerSetupTest.IMAPS.getPort(), "acceptAnyCert", "true",
					"mail_user", "bob", "mail_pass", "secret", "mail_path", root() + "/mail/", "mail_name", "{mail_type}", "mail_read", "false");
			assertEquals(null, error(run(job(pop))));
			pop.put("mail_protocol", "imap");
			pop.put("mail_port", "" + ServerSetupTest.IMAP.getPort());
			pop.put("mail_copy_folder", "Archive2");
			String copyError = error(run(job(pop)));
			assertTrue(copyError, copyError.contains("Archive2 not found"));
		} finally {
			licensed(false);
			mail.stop();
		}
	}

	@Test
	public void pgpEncryptsSignsAndDecryptsVerifyingInPlace() throws Exception {
		File[] keys = TestKeys.make(tmp.getRoot(), "Jobs <jobs@example.com>", "pw");
		File a = write(tmp.newFile("a.txt"), "secret text");
		// Encrypts to keys[0] and signs with keys[1], unlocked by pw; a.txt is expected to be
		// replaced by a.txt.pgp in the same folder.
		Properties info = run(job(task("Pgp", "sourceFilter", "*", "encryption_method", "encrypt", "key_path", keys[0].getPath(),
				"sign", "true", "private_key_path", keys[1].getPath(), "key_password", "pw")), a);
		assertEquals(null, error(info));
		File encrypted = new File(root(), "a.txt.pgp");
		assertFalse(a.exists());
		// ISO-8859-1 maps every byte to one character, so the whole ciphertext can be searched for
		// the plain text.
		assertFalse(new String(java.nio.file.Files.readAllBytes(encrypted.toPath()), "ISO-8859-1").contains("secret text"));
		// Decrypts with keys[1] and verifies the signature against keys[0], which restores a.txt
		// and removes the .pgp file.
		info = run(job(task("Pgp", "sourceFilter", "*", "encryption_method", "decrypt", "key_path", keys[1].getPath(), "key_password", "pw",
				"verify", "true", "public_key_path", keys[0].getPath())), encrypted);
		assertEquals(null, error(info));
		assertEquals("secret text", read(a));
		assertFalse(encrypted.exists());

		// key_path password: switches to passphrase encryption with key_password as the phrase;
		// ascii_armor makes text output whose header is checked next.
		run(job(task("Pgp", "sourceFilter", "*", "encryption_method", "encrypt", "key_path", "password:", "key_password", "pass phrase", "ascii_armor", "true")), a);
		assertTrue(read(encrypted).startsWith("-----BEGIN PGP MESSAGE-----"));
		// A wrong passphrase has to fail the task; the run with the right one then restores the
		// text.
		info = run(job(task("Pgp", "sourceFilter", "*", "encryption_method", "decrypt", "key_path", "password:", "key_password", "wrong")), encrypted);
		assertTrue(error(info) != null);
		run(job(task("Pgp", "sourceFilter", "*", "encryption_method", "decrypt", "key_path", "password:", "key_password", "pass phrase")), encrypted);
		assertEquals("secret text", read(a));
	}

	@Test
	public void sqlRowsBecomeItems() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM, so the task's
		// own connection to jdbc:h2:mem:people sees the table and its rows.
		Connection db = DriverManager.getConnection("jdbc:h2:mem:people;DB_CLOSE_DELAY=-1");
		db.createStatement().execute("create table people(name varchar(20), age int)");
		PreparedStatement insert = db.prepareStatement("insert into people values (?, ?)");
		for (Object[] row : new Object[][] {{"ann", 30}, {"bob", 17}, {"cid", 41}}) {
			insert.setString(1, (String) row[0]);
			insert.setInt(2, (Integer) row[1]);
			insert.execute();
		}
		Properties info = run(job(task("SQL", "sourceFilter", "*", "db_driver", "org.h2.Driver", "db_driver_file", "", "db_url", "jdbc:h2:mem:people",
				"db_user", "", "db_pass", "", "db_query", "select name, age from people where age > 20 order by name")), write(tmp.newFile("a.txt"), "A"));
		Vector rows = out(info);
		// Three items: the first carries the column names in sql_columns, followed by the rows ann
		// and cid in name order; bob, aged 17, fails age > 20.
		assertEquals(3, rows.size());
		assertEquals("ann", ((Properties) rows.elementAt(1)).getProperty("name"));
		assertEquals("41", ((Properties) rows.elementAt(2)).getProperty("age"));
		assertEquals("[NAME, AGE]", ((Properties) rows.elementAt(0)).get("sql_columns").toString());
		// a quote in the item's name stays inside the value
		rows = out(run(job(task("SQL", "sourceFilter", "*", "db_driver", "org.h2.Driver", "db_driver_file", "", "db_url", "jdbc:h2:mem:people",
				"db_user", "", "db_pass", "", "db_query", "select name from people where name <> '{name}' and age > 40")), write(tmp.newFile("it's.txt"), "A")));
		assertEquals("cid", ((Properties) rows.lastElement()).getProperty("name"));
		db.close();
	}

	@Test
	public void httpPostsAndRecordsTheAnswer() throws Exception {
		final StringBuffer received = new StringBuffer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the method and body of each request and answers 201 with the body thanks, which
		// the task is expected to store on the item and in save_result_file.
		server.createContext("/hook", ex -> {
			received.append(ex.getRequestMethod()).append(" ").append(new String(FileTasksTest.readAll(ex.getRequestBody()), "UTF8"));
			byte[] b = "thanks".getBytes();
			ex.sendResponseHeaders(201, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			// The post value file={name} becomes the request body file=a.txt for the one item.
			Properties info = run(job(task("Http", "sourceFilter", "*", "destUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook", "httpMethod", "post",
					"post", "file={name}", "retries", "0", "delay", "0", "maxFiles", "100", "save_result", "true", "save_result_file", root() + "/answer.txt")), write(tmp.newFile("a.txt"), "A"));
			assertEquals("POST file=a.txt", received.toString());
			// The response code is expected on the passed-on item as text, here 201.
			assertEquals("201", ((Properties) out(info).elementAt(0)).getProperty("http_response_code"));
			assertEquals("thanks", read(new File(tmp.getRoot(), "answer.txt")));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Starts the local server on the port from a folder named server in the temporary root, with
	 * the given users.txt text; newFolder refuses an existing folder, so this works once per test,
	 * and the caller stops the server.
	 */
	standin.Server server(int port, String users) throws Exception {
		File dir = tmp.newFolder("server");
		write(new File(dir, "users.txt"), users);
		standin.Server server = new standin.Server(dir);
		server.start(String.valueOf(port), "");
		return server;
	}

	@Test
	public void as2DeliversTheFileAndChecksTheReceipt() throws Exception {
		int port = freePort();
		standin.Server server = server(port, "");
		try {
			File a = write(tmp.newFile("invoice.edi"), "UNB+UNOA:1");
			// The file is sent to the partner them and arrives under server/as2/them; the receipt
			// is expected as a .mdn file in the temporary root, where invoice.edi is, containing
			// received-content-mic.
			Properties info = run(job(task("As2", "sourceFilter", "*", "as2RecipientUrl", "http://127.0.0.1:" + port + "/as2", "as2FromPartner", "me", "as2ToPartner", "them", "mdnWaitSeconds", "20")), a);
			assertEquals(null, error(info));
			File[] arrived = new File(root(), "server/as2/them").listFiles();
			assertEquals(1, arrived.length);
			assertEquals("UNB+UNOA:1", read(arrived[0]));
			File[] receipts = tmp.getRoot().listFiles((d, name) -> name.endsWith(".mdn"));
			assertEquals(1, receipts.length);
			assertTrue(read(receipts[0]).contains("received-content-mic"));
			// a send that fails stops the receipt worker while the job goes on
			Properties info2 = run(job(task("As2", "sourceFilter", "*", "as2RecipientUrl", "http://127.0.0.1:" + port + "/as2", "as2SignType", "nope", "fail_jump", "check"),
					task("Java", "name", "check", "full_class", As2WorkerCheck.class.getName())), a);
			assertEquals("false", info2.getProperty("as2_worker"));
		} finally {
			server.stop();
		}
	}

	/** Notes whether the As2 task's receipt worker still runs a moment later. */
	public static class As2WorkerCheck extends Task {
		public As2WorkerCheck(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			boolean running = false;
			try {
				// Waits 1.5 seconds, then scans the stack of every live thread for frames from
				// nested classes of tasks.As2Task; any such frame counts as the worker still
				// running.
				Thread.sleep(1500);
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement e : stack) running |= e.getClassName().startsWith("tasks.As2Task$");
			} catch (InterruptedException e) {
			}
			info.put("as2_worker", "" + running);
		}
	}

	/** Sends a line through the tunnel's local port and expects it back from the echo server. */
	public static class TunnelCheck extends Task {
		public TunnelCheck(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			try {
				// Sends ping plus a newline, five bytes, and reads until five bytes are back,
				// since one read may return fewer; trim drops the newline, so relayed is ping.
				Socket s = new Socket("127.0.0.1", Integer.parseInt(prefs.getProperty("port")));
				s.getOutputStream().write("ping\n".getBytes());
				byte[] b = new byte[5];
				for (int n = 0; n < 5;) n += s.getInputStream().read(b, n, 5 - n);
				s.close();
				info.put("relayed", new String(b).trim());
			} catch (Exception e) {
				// A failure is kept in error for the engine, and the items are passed on either
				// way.
				error = e;
			}
			newItems.addAll(items);
		}
	}

	@Test
	public void tunnelRelaysItsLocalPortUntilStopped() throws Exception {
		// Echo server for one connection: it copies each byte back until the client closes.
		final ServerSocket echo = new ServerSocket(0);
		new Thread(() -> {
			try {
				Socket s = echo.accept();
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
				s.close();
			} catch (Exception e) {
			}
		}).start();
		int port = freePort(), local = freePort();
		standin.Server server = server(port, "tunneler=pw\n");
		// tunnels.txt defines the tunnel echo with the local port to listen on and the host and
		// port to relay to, here the echo server.
		write(new File(root(), "server/tunnels.txt"), "echo=" + local + ",127.0.0.1," + echo.getLocalPort() + "\n");
		try {
			// Starts the tunnel, relays a line through it with TunnelCheck, then stops it with
			// tunnel_action STOP, written in capitals unlike start.
			Properties info = run(job(task("Tunnel", "destUrl", "http://127.0.0.1:" + port + "/", "username", "tunneler", "password", "pw", "tunnel_name", "echo", "tunnel_action", "start"),
					task("Java", "full_class", TunnelCheck.class.getName(), "port", "" + local),
					task("Tunnel", "name", "stop", "tunnel_name", "echo", "tunnel_action", "STOP")), write(tmp.newFile("a.txt"), "A"));
			assertEquals(null, error(info));
			assertEquals("ping", info.getProperty("relayed"));
			// After the stop nothing listens on the local port, so the connection must be refused.
			try {
				new Socket("127.0.0.1", local).close();
				assertTrue("the tunnel still listens", false);
			} catch (java.net.ConnectException expected) {
			}
		} finally {
			server.stop();
			echo.close();
		}
	}

	@Test
	public void linkRunsTheStoredJobAndPassesItsOutputOn() throws Exception {
		String name = "linked" + System.nanoTime();
		new File(home, "jobs/" + name).mkdirs();
		// Stores a job as home/jobs/<name>/job.XML whose Copy passes on copies in linked/; Link
		// runs it by job:<name>, and Rename, filtered by *linked*, is expected to find the copy,
		// showing the linked job's output came back.
		Common.writeXMLObject(home + "/jobs/" + name + "/job.XML", job(task("Copy", "sourceFilter", "*", "destPath", root() + "/linked/{name}", "addAfterCopy", "true", "exclude_item", "true")), "tracker");
		Properties info = run(job(task("Link", "sourceFilter", "*", "link", "job:" + name), task("Rename", "sourceFilter", "*linked*", "newName", "{name}.seen")), write(tmp.newFile("a.txt"), "A"));
		assertEquals(null, error(info));
		assertTrue(new File(tmp.getRoot(), "linked/a.txt.seen").exists());
	}

	@Test
	public void previewMakesAThumbnailAndMeasuresTheImage() throws Exception {
		File png = tmp.newFile("picture.png");
		// A 640 by 480 PNG; Preview is expected to put its width and height on the item it passes
		// on.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
		Properties item = (Properties) out(run(job(task("Preview", "sourceFilter", "*")), png)).elementAt(0);
		assertEquals("640", item.getProperty("width"));
		assertEquals("480", item.getProperty("height"));
	}

	@Test
	public void usersListRunsTheTaskForEachChosenUser() throws Exception {
		File users = tmp.newFolder("users");
		// Points crushftp.users at a temporary folder holding group main with users ann, bob, cid
		// and dan; ann's file is then rewritten with two home urls as vfs.
		System.setProperty("crushftp.users", users.getPath());
		new File(users, "main").mkdirs();
		for (String u : new String[] {"ann", "bob", "cid", "dan"}) Common.writeXMLObject(users + "/main/" + u + ".XML", new Properties(), "user");
		Properties ann = new Properties();
		Vector homes = new Vector();
		homes.addElement("file://" + root() + "/homes/a/");
		homes.addElement("file://" + root() + "/homes/b/");
		ann.put("vfs", homes);
		Common.writeXMLObject(users + "/main/ann.XML", ann, "user");
		Properties groups = new Properties();
		Vector staff = new Vector(), away = new Vector();
		for (String u : new String[] {"ann", "bob", "cid", "dan"}) staff.addElement(u);
		away.addElement("bob");
		away.addElement("cid");
		groups.put("staff", staff);
		groups.put("away", away);
		Common.writeXMLObject(users + "/main/groups.XML", groups, "groups");
		// staff minus away leaves ann and dan, and the user filter d* drops dan, so only ann is
		// chosen and the MakeDirectory task named Mark makes folders under ran/ann.
		Properties info = run(job(task("UsersList", "userConnectionGroup", "main", "findGroups", "staff", "excludeGroups", "away", "findUserFilters", "*", "excludeUserFilters", "d*",
				"includeVFSURL", "*homes*", "taskToCall", "Mark"),
				task("Exclude", "name", "stop", "sourceFilter", "*"),
				task("MakeDirectory", "name", "Mark", "sourceFilter", "*", "destPath", root() + "/ran/{username}/{name}")));
		assertArrayEquals(new String[] {"ann"}, FileTasksTest.sortedList(new File(tmp.getRoot(), "ran")));
		// Mark appears twice: first when UsersList calls it, before stop, and again at its own
		// place in the chain after stop.
		assertEquals("UsersList,Mark,stop,Mark", ran(info));
	}

	@Test
	public void raspberryPiSetsOutputsAndWaitsForInputs() throws Exception {
		Vector pins = new Vector();
		// Pin settings as key and val pairs for prop_item: pin 1 with write high, pin 2 with read
		// block, a timeout of 5000 and add_changed false.
		for (String[] kv : new String[][] {{"1.pin", "down"}, {"1.write", "high"}, {"2.pin", "down"}, {"2.read", "block"}, {"timeout", "5000"}, {"add_changed", "false"}}) {
			Properties p = new Properties();
			p.put("key", kv[0]);
			p.put("val", kv[1]);
			pins.addElement(p);
		}
		Properties pi = task("RaspberryPi");
		pi.put("prop_item", pins);
		// After 500 ms this thread sets GPIO 2 high on the simulated provider, which is meant to
		// end the blocking read on pin 2.
		Thread press = new Thread(() -> {
			try {
				Thread.sleep(500);
				((SimulatedGpioProvider) GpioFactory.getDefaultProvider()).setState(RaspiPin.GPIO_02, PinState.HIGH);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		press.start();
		long start = System.currentTimeMillis();
		Properties info = run(job(pi), write(tmp.newFile("a.txt"), "A"));
		// Finishing under 4500 ms shows that the read ended on the pin change and not on the 5000
		// timeout.
		assertTrue(System.currentTimeMillis() - start < 4500);
		Vector items = out(info);
		String urls = "";
		for (Object o : items) urls += ((Properties) o).getProperty("url") + " ";
		// Each pin action comes back as an item whose url names the pin, the action and the state.
		assertTrue(urls, urls.contains("pin://1/write/HIGH"));
		assertTrue(urls, urls.contains("pin://2/read/HIGH"));
	}
}
