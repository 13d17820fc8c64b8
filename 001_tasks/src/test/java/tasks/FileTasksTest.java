package tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tasks.Jobs.*;

import com.crushftp.client.Common;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tasks that work on files and items, each run as a job through Start. */
public class FileTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String root() {
		return tmp.getRoot().getPath();
	}

	static String names(Vector items) {
		StringBuffer sb = new StringBuffer();
		// Comma-joined names in item order; an empty Vector gives "".
		for (Object o : items) sb.append(sb.length() > 0 ? "," : "").append(((Properties) o).getProperty("name"));
		return sb.toString();
	}

	@Test
	public void findListsMatchingFilesToTheDepthGiven() throws Exception {
		write(new File(tmp.getRoot(), "in/a.txt"), "A");
		write(new File(tmp.getRoot(), "in/b.log"), "B");
		write(new File(tmp.getRoot(), "in/sub/c.txt"), "C");
		// With the default depth only the top folder is searched. Depth 2 also reaches sub/.
		Properties find = task("Find", "findUrl", "file://" + root() + "/in/", "findFilter", "*.txt", "changing", "false");
		assertEquals("a.txt", names(out(run(job(find)))));
		find.put("depth", "2");
		// Only the found names are compared, not their order, so they are sorted first.
		assertEquals("a.txt,c.txt", names(sorted(out(run(job(find))))));
	}

	static Vector sorted(Vector items) {
		// Sorts the given Vector in place and returns it.
		items.sort((a, b) -> ((Properties) a).getProperty("name").compareTo(((Properties) b).getProperty("name")));
		return items;
	}

	@Test
	public void findCacheKeepsCopiedItemsFromRunToRun() throws Exception {
		write(new File(tmp.getRoot(), "in/a.txt"), "A");
		Properties find = task("Find", "findUrl", "file://" + root() + "/in/", "findFilter", "*", "changing", "false");
		Properties copy = task("Copy", "sourceFilter", "*", "destPath", root() + "/out/{name}", "cache_name", "seen");
		Properties read = task("FindCache", "cache_folder", root() + "/", "cache_name", "seen", "cache_mode", "read");
		Properties save = task("FindCache", "cache_folder", root() + "/", "cache_name", "seen", "cache_mode", "write");
		// The cache is read before Find and written after Copy. On the second run, a.txt counts as
		// already seen.
		run(job(read, find, copy, save));
		File copied = new File(tmp.getRoot(), "out/a.txt");
		assertTrue(copied.delete());
		assertTrue(new File(tmp.getRoot(), "seen").exists());
		run(job(read, find, copy, save));
		// The deleted copy is not made again, so the cache outlives the run.
		assertFalse(copied.exists());
	}

	@Test
	public void copyKeepsTheModifiedDateAndConvertsLineEndings() throws Exception {
		File a = write(tmp.newFile("a.txt"), "one\r\ntwo\r\n");
		// A fixed modification time, checked on the copy.
		a.setLastModified(1500000000000L);
		run(job(task("Copy", "sourceFilter", "*", "destPath", root() + "/out/{name}", "ascii_convert", "LF")), a);
		File copy = new File(tmp.getRoot(), "out/a.txt");
		assertEquals("one\ntwo\n", read(copy));
		assertEquals(1500000000000L, copy.lastModified());
		// a file that keeps changing past the timeout is not copied
		final File growing = write(tmp.newFile("growing.txt"), "x");
		Thread writer = new Thread(() -> {
			try {
				// Appends a byte every 200 ms for about 4 s, so the file keeps changing well past
				// the 1 s changedTimeout.
				for (int x = 0; x < 20; x++, Thread.sleep(200)) java.nio.file.Files.write(growing.toPath(), "x".getBytes(), java.nio.file.StandardOpenOption.APPEND);
			} catch (Exception e) {
			}
		});
		writer.start();
		Properties info = run(job(task("Copy", "sourceFilter", "*", "destPath", root() + "/out/{name}", "changed", "1", "changedTimeout", "1")), growing);
		// Joining keeps the writer from outliving the test folder.
		writer.join();
		assertEquals("Copy failed", ran(info));
		assertFalse(new File(tmp.getRoot(), "out/growing.txt").exists());
	}

	@Test
	public void moveLeavesNothingBehindAndPointsTheItemAtTheNewPlace() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		Properties info = run(job(task("Move", "sourceFilter", "*", "destPath", root() + "/moved/{name}")), a);
		assertFalse(a.exists());
		assertEquals("A", read(new File(tmp.getRoot(), "moved/a.txt")));
		// The item passed on must point at the new place, not the old one.
		assertEquals(root() + "/moved/a.txt", new com.crushftp.client.VRL(((Properties) out(info).elementAt(0)).getProperty("url")).getPath());
	}

	@Test
	public void renameOverwritesOnlyWhenAsked() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		File b = write(tmp.newFile("b.txt"), "B");
		// Without overwrite, the existing b.txt is kept and a.txt is not moved.
		run(job(task("Rename", "sourceFilter", "*a.txt", "newName", "b.txt")), a);
		assertEquals("B", read(b));
		assertTrue(a.exists());
		run(job(task("Rename", "sourceFilter", "*a.txt", "newName", "b.txt", "overwrite", "true")), a);
		assertEquals("A", read(b));
		assertFalse(a.exists());
		// a renamed file is not the folder of a sibling whose name it begins
		File c = write(tmp.newFile("c.txt"), "C"), c2 = write(tmp.newFile("c.txt.bak"), "C2");
		// Both names match. Renaming c.txt must not touch c.txt.bak, whose name begins with it.
		run(job(task("Rename", "sourceFilter", "*c.txt*", "newName", "{name}.done")), c, c2);
		assertEquals("C2", read(new File(tmp.getRoot(), "c.txt.bak.done")));
	}

	@Test
	public void deleteRemovesMatchingFiles() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		File b = write(tmp.newFile("b.log"), "B");
		run(job(task("Delete", "sourceFilter", "*.txt")), a, b);
		assertFalse(a.exists());
		assertTrue(b.exists());
	}

	@Test
	public void excludeDropsMatchingItemsAndLimitsTheRest() throws Exception {
		File[] files = {write(tmp.newFile("a.txt"), "A"), write(tmp.newFile("b.log"), "B"), write(tmp.newFile("c.log"), "C")};
		assertEquals("b.log,c.log", names(out(run(job(task("Exclude", "sourceFilter", "*.txt")), (Object[]) files))));
		// limit_size 1 keeps only the first of the remaining items.
		assertEquals("b.log", names(out(run(job(task("Exclude", "sourceFilter", "*.txt", "limit_size", "1")), (Object[]) files))));
	}

	@Test
	public void makeDirectoryCreatesTheFolderForEachItem() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		run(job(task("MakeDirectory", "sourceFilter", "*", "destPath", root() + "/made/{name}_dir/")), a);
		assertTrue(new File(tmp.getRoot(), "made/a.txt_dir").isDirectory());
		// A folder can't be made below a regular file, so the task fails.
		assertEquals("MakeDirectory failed", ran(run(job(task("MakeDirectory", "sourceFilter", "*", "destPath", a.getPath() + "/under_a_file/")), a)));
	}

	@Test
	public void waitChecksItsConditionUntilTheTimeRunsOut() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		// In "matches pattern", * is a wildcard, so a.txt matches *.txt.
		Properties wait = task("Wait", "delay", "1", "conditional_enabled", "true", "variable1", "{name}", "variableCondition", "matches pattern", "variable2", "*.txt");
		assertEquals("Wait", ran(run(job(wait), a)));
		wait.put("variable2", "*.log");
		Properties info = run(job(wait), a);
		assertEquals("Wait failed", ran(info));
		assertTrue(((Vector) tracker(info).get("errors")).elementAt(0).toString().contains("Condition not met"));
	}

	@Test
	public void jumpConditionsNeedTheLicenceElseAllItemsJump() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A"), b = write(tmp.newFile("b.log"), "B");
		Properties jump = task("Jump", "sourceFilter", "*", "jump_task", "Mark", "variable1", "{name}", "variableCondition", "matches pattern", "variable2", "*.txt");
		Properties mark = task("MakeDirectory", "name", "Mark", "sourceFilter", "file:*", "destPath", "{dir}/jumped_{name}/");
		// The Exclude named "stop" drops every item, so Mark runs only for items that Jump sends
		// there. {dir} comes from the UserVariable set first.
		run(job(task("UserVariable", "sourceFilter", "*", "varName", "dir", "varValue", root() + "/unlicensed"), jump, task("Exclude", "name", "stop", "sourceFilter", "*"), mark), a, b);
		// Without the licence the condition is ignored and both items jump.
		assertArrayEquals(new String[] {"jumped_a.txt", "jumped_b.log"}, sortedList(new File(tmp.getRoot(), "unlicensed")));

		// The licence flag outlives a test, so it is reset in finally.
		licensed(true);
		try {
			run(job(task("UserVariable", "sourceFilter", "*", "varName", "dir", "varValue", root() + "/licensed"), jump, task("Exclude", "name", "stop", "sourceFilter", "*"), mark), a, b);
			assertArrayEquals(new String[] {"jumped_a.txt"}, sortedList(new File(tmp.getRoot(), "licensed")));
		} finally {
			licensed(false);
		}
	}

	static String[] sortedList(File folder) {
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		return names;
	}

	@Test
	public void sortOrdersByTheVariableGiven() throws Exception {
		File a = write(tmp.newFile("a.txt"), "AAA"), b = write(tmp.newFile("b.txt"), "B"), c = write(tmp.newFile("c.txt"), "CC");
		// Sizes are a=3, c=2, b=1, so descending order gives a,c,b.
		assertEquals("a.txt,c.txt,b.txt", names(out(run(job(task("Sort", "sourceFilter", "*", "sort_variable", "size", "sort_direction", "descending")), b, a, c))));
		// sort_type text compares the names as strings.
		assertEquals("c.txt,b.txt,a.txt", names(out(run(job(task("Sort", "sourceFilter", "*", "sort_variable", "name", "sort_type", "text", "sort_direction", "descending")), b, a, c))));
		// a missing number counts as 0; items outside the filter follow, even when a value is no number
		Properties ranked = item(a), unranked = item(b), other = item(write(tmp.newFile("d.log"), "D"));
		ranked.put("rank", "2");
		Properties byRank = task("Sort", "sourceFilter", "*.txt", "sort_variable", "rank", "sort_direction", "ascending");
		// b has no rank and counts as 0, before a at 2. d.log is outside *.txt and comes last.
		assertEquals("b.txt,a.txt,d.log", names(out(run(job(byRank), ranked, unranked, other))));
		ranked.put("rank", "two");
		// With "two" only d.log's place is fixed; the order of the others is not checked.
		assertTrue(names(out(run(job(byRank), ranked, unranked, other))).endsWith("d.log"));
	}

	@Test
	public void userVariablesReachLaterTasks() throws Exception {
		// Pairs are varName/varValue, then varName1/varValue1. {name} in a value expands when it
		// is set, and the GLOBAL_ variable still expands in the next task.
		run(job(task("UserVariable", "sourceFilter", "*", "varName", "dest", "varValue", root() + "/from_var.txt", "varName1", "GLOBAL_greeting", "varValue1", "hello {name}"),
				task("WriteFile", "sourceFilter", "*", "filePath", "{dest}", "fileContents", "{GLOBAL_greeting}")), write(tmp.newFile("a.txt"), "A"));
		assertEquals("hello a.txt", read(new File(tmp.getRoot(), "from_var.txt")));
	}

	@Test
	public void writeFileAppendsOrReplacesText() throws Exception {
		File target = write(tmp.newFile("log.txt"), "start\n");
		// appender adds to the file instead of replacing it, and loop_items writes afterContent
		// once per item.
		Properties writer = task("WriteFile", "sourceFilter", "*", "filePath", target.getPath(), "afterContent", "{name}\n", "appender", "true", "loop_items", "true");
		run(job(writer), write(tmp.newFile("a.txt"), "A"), write(tmp.newFile("b.txt"), "B"));
		assertEquals("start\na.txt\nb.txt\n", read(target));
		// With findText, the item's own file is edited in place; here the item is the target
		// itself.
		run(job(task("WriteFile", "sourceFilter", "*", "filePath", target.getPath(), "findText", "b.txt", "replaceText", "B.TXT")), target);
		assertEquals("start\na.txt\nB.TXT\n", read(target));
	}

	@Test
	public void fileParserNeedsTheLicenceThenMakesAnItemPerRow() throws Exception {
		// Quoted fields keep their commas: "bob, jr" and "4,2". The first row names the columns.
		File csv = write(tmp.newFile("people.csv"), "name,age\nann,30\n\"bob, jr\",41\ncid,\"4,2\"\n");
		Properties parser = task("FileParser", "sourceFilter", "*", "column_headers", "true");
		Properties info = run(job(parser), csv);
		// Without the licence the task fails with this message.
		assertTrue(((Vector) tracker(info).get("errors")).elementAt(0).toString().contains("only for Enterprise licenses"));
		licensed(true);
		try {
			Vector rows = out(run(job(parser), csv));
			Properties bob = (Properties) rows.elementAt(2);
			assertEquals("bob, jr", bob.getProperty("name"));
			assertEquals("41", bob.getProperty("age"));
			assertEquals("4,2", ((Properties) rows.lastElement()).getProperty("age"));
			File fixed = write(tmp.newFile("fixed.txt"), "abcdefgh\nab\n");
			// Columns are number:name:width. "abcdefgh" gives code "abc" and rest "defgh"; "ab"
			// leaves rest "".
			rows = out(run(job(task("FileParser", "sourceFilter", "*", "delimiter", "fixed", "column_override", "1:code:3,2:rest:5")), fixed));
			assertEquals("defgh", ((Properties) rows.elementAt(1)).getProperty("rest"));
			assertEquals("", ((Properties) rows.lastElement()).getProperty("rest"));
		} finally {
			licensed(false);
		}
	}

	@Test
	public void executeRunsTheCommandWithItsArguments() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		// Arguments are split on ";". {real_path} is the item's local path, so this copies a.txt
		// to a.txt.bak.
		run(job(task("Execute", "sourceFilter", "*", "command", "/bin/cp", "argument", "{real_path};{real_path}.bak")), a);
		assertEquals("A", read(new File(a.getPath() + ".bak")));
		// A nonzero exit status fails the task.
		Properties info = run(job(task("Execute", "sourceFilter", "*", "command", "/bin/false")), a);
		assertEquals("Execute failed", ran(info));
	}

	@Test
	public void zipThenUnzipIntoAFolderNamedAfterTheZip() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A"), b = write(tmp.newFile("b.txt"), "B");
		// Zip writes both.zip. unzip_in_folder unpacks it into unzipped/both/, named after the
		// zip.
		Properties info = run(job(task("Zip", "sourceFilter", "*", "filePath", root() + "/both.zip", "internal_zip", "true"),
				task("Unzip", "sourceFilter", "*.zip", "destPath", root() + "/unzipped/", "unzip_in_folder", "true", "internal_zip", "true")), a, b);
		assertEquals("A", read(new File(tmp.getRoot(), "unzipped/both/a.txt")));
		int unzipped = 0;
		// Both unpacked files must come out as the Unzip task's items.
		for (Object o : out(info)) {
			String path = new com.crushftp.client.VRL(((Properties) o).getProperty("url")).getPath();
			if (path.indexOf("unzipped") >= 0 && new File(path).isFile()) unzipped++;
		}
		assertEquals(2, unzipped);
		// An item that is no zip still comes out as the task's item, under its own name.
		assertEquals("a.txt", names(out(run(job(task("Unzip", "sourceFilter", "*", "destPath", root() + "/unzipped/", "internal_zip", "true")), a))));
		// a folder as the target, or a zip command that fails, fails the task
		assertEquals("Zip failed", ran(run(job(task("Zip", "sourceFilter", "*", "filePath", root(), "internal_zip", "true")), a)));
		assertEquals("Zip failed", ran(run(job(task("Zip", "sourceFilter", "*", "filePath", root() + "/missing/a.zip", "external_zip", "true")), a)));
	}

	@Test
	public void compressThenDecompress() throws Exception {
		File a = write(tmp.newFile("a.txt"), "some text");
		run(job(task("Compress", "sourceFilter", "*", "filePath", root() + "/a.txt.gz", "compression_type", "GZ")), a);
		// Reading back with the JDK's GZIPInputStream checks the output is standard gzip.
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(tmp.getRoot(), "a.txt.gz")));
		assertEquals("some text", new String(readAll(in), "UTF8"));
		run(job(task("Decompress", "sourceFilter", "*.gz", "filePath", root() + "/back.txt", "compression_type", "GZ")), new File(tmp.getRoot(), "a.txt.gz"));
		assertEquals("some text", read(new File(tmp.getRoot(), "back.txt")));
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Common.copyStreams(in, out, true, true);
		return out.toByteArray();
	}
}
