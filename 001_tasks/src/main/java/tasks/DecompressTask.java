/*
 * Picks the incoming items whose url matches the source filter and streams each one through a
 * Commons Compress decompressor, from a download on a source client into an upload at a configured
 * output path. run first sorts items: matches go into foundFiles and the rest are passed on
 * untouched in newItems. It then calls decompress for each match, which retries failed transfers
 * after an optional delay and can delete the source. If an exception escapes run, the item being
 * handled is put into newItems if it is not already there.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class DecompressTask extends Task {

	public DecompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			Properties item = null;
			Vector<Properties> foundFiles = new Vector<Properties>();
			int processed = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				item = (Properties) items.elementAt(x);
				lastItem = item;
				// get current item url
				String url = item.getProperty("url");
				// check if current item matches the source filter, and add the file to foundFiles
				if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					Start.checkStatus(tracker, this);
					foundFiles.addElement(item);
					processed++;
				} else {
					newItems.addElement(item);// we didn't use the file, so add it to newItems
				}
			}
			// now decompress each file in foundFiles
			for (int x = 0; x < foundFiles.size(); x++) {
				Properties decompressitem = foundFiles.elementAt(x);
				lastItem = decompressitem;
				Start.checkStatus(tracker, this);
				String filePath = replace_vars_line(prefs.getProperty("filePath"), decompressitem, info);
				// decompress throws once its retries are used up, which jumps to the catch below,
				// so later entries in foundFiles are neither decompressed nor forwarded.
				decompress(decompressitem, filePath, prefs.getProperty("compression_type")); // now pass the info to decompress
				// decompress has already deleted the source in this case, so the item's name, path
				// and url fields are pointed at the output file before it is forwarded.
				if (prefs.getProperty("delete_original", "false").equals("true")) {
					// fix source item to point to the decompressed file
					decompressitem.put("name", Common.last(filePath));
					decompressitem.put("the_file_name", Common.last(filePath));
					decompressitem.put("the_file_path", (filePath));
					decompressitem.put("url", new VRL(filePath).toString());
				}
				Start.checkStatus(tracker, this);
				newItems.add(decompressitem);
				log(true, "true", foundFiles);
			}
		} catch (Exception e) {
			drainLog();
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// indexOf keeps lastItem from being added twice when it was forwarded before the
			// failure.
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public boolean decompress(Properties item, String outputPath, String mode) throws Exception {
		// The retry pref counts extra attempts, so retry "2" gives 3 attempts in all. A negative
		// value makes the loop skip, and true is returned with no transfer.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		int retry_attempt = 0;
		while (retry_attempt < retries) {
			VRL vrl = new VRL(item.getProperty("url"));
			GenericClient cIn = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut);
			// Short names map to factory format constants. Any other value is passed to the
			// factory as it is, and null or empty makes the factory detect the format from the
			// stream itself.
			if (mode != null && mode.equals("BZ2")) {
				mode = CompressorStreamFactory.BZIP2;
			} else if (mode != null && mode.equals("GZ")) {
				mode = CompressorStreamFactory.GZIP;
			} else if (mode != null && mode.equals("LZMA")) {
				mode = CompressorStreamFactory.LZMA;
			} else if (mode != null && mode.equals("PACK200")) {
				mode = CompressorStreamFactory.PACK200;
			} else if (mode != null && mode.equals("XZ")) {
				mode = CompressorStreamFactory.XZ;
			} else if (mode != null && mode.equals("Z")) {
				mode = CompressorStreamFactory.Z;
			}
			try {
				// The input client takes its connection settings from the item, while the output
				// client below uses the task prefs.
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(tempPrefs, cIn, vrl);
				// S3 clients log in with the parent folder of the path, and other clients with a
				// fixed label.
				if (cIn instanceof S3CrushClient) {
					cIn.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				} else {
					cIn.login(vrl.getUsername(), vrl.getPassword(), "DecompressTask");
				}
				Start.checkStatus(tracker, this);
				// checking if compression mode is set
				CompressorInputStream compress_in = null;
				if (mode != null && !mode.equals("")) {
					compress_in = new CompressorStreamFactory().createCompressorInputStream(mode, cIn.download(vrl.getPath(), 0, -1, true));
				} else {
					compress_in = new CompressorStreamFactory().createCompressorInputStream(cIn.download(vrl.getPath(), 0, -1, true));
				}
				Start.checkStatus(tracker, this);
				lastItem = item;
				VRL vrl2 = new VRL(outputPath);
				Start.checkStatus(tracker, this);
				msg("Compressing file entry:" + vrl.safe() + " to " + vrl2.safe());
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn);
				try {
					setClientConfig(prefs, cOut, vrl2);
					cOut.setupConfig(prefs, item);
					if (cOut instanceof S3CrushClient) {
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					} else {
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "DecompressTask");
					}

					OutputStream out = cOut.upload(vrl2.getPath(), 0, true, true);
					byte b[] = new byte[65535];
					int bytesRead = 0;
					// Ends only when read returns -1, and a zero-byte read just loops again.
					while (bytesRead >= 0) {
						Start.checkStatus(tracker, this);
						bytesRead = compress_in.read(b);
						if (bytesRead > 0) {
							out.write(b, 0, bytesRead);
						}
					}
					compress_in.close();
					out.close();
					// The source is deleted only after both streams have closed without error.
					if (prefs.getProperty("delete_original", "false").equals("true")) {
						cIn.delete(vrl.getPath());
					}
				} catch (Exception e) {
					msg(e);
					if (cOut != null) {
						cOut.logout();
					}
					throw e;
				}
				if (cOut != null) {
					cOut.logout();
				}
				cIn.logout();

				Start.checkStatus(tracker, this);
				drainLog();
				break;
			} catch (Exception e) {
				if (cIn != null) {
					cIn.logout();
				}
				retry_attempt++;
				drainLog();
				if (retry_attempt >= retries) {
					throw e;
				}
				msg("Retrying (" + (retry_attempt + 1) + "):" + e);
				// retry_delay is in seconds: "5" gives 5000 ms. With power_of_two_delay, the
				// zero-based index of the failed attempt is passed along to scale it.
				long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
				if (prefs.getProperty("power_of_two_delay", "false").equals("true")) {
					delay = set_power_of_two_delay(delay, retry_attempt - 1);
				}
				Thread.sleep(delay);
			}
		}
		return true;
	}
}
