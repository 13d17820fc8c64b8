/*
 * Filters the item list: items whose url matches the url-decoded sourceFilter are dropped and
 * logged as excluded, and the rest are appended to newItems. With process_first only the first
 * match is excluded, and limit_size caps how many items newItems may hold.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class ExcludeTask extends Task {
	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			boolean size_exclude_msg = false;
			int processed = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String filter = this.replace_vars_line(prefs.getProperty("sourceFilter"), item, info);
				filter = Common.url_decode(filter);
				boolean passed = false;
				// With process_first true, later matches fall through to the branches below and
				// are kept or cut by the size limit.
				if (Common.do_search(filter, Common.url_decode(url), false, 0)
						&& (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					processed++;
					passed = true;
				} else if (prefs.getProperty("limit_size", "").equals("") == false
						&& newItems.size() >= Integer
								.parseInt(replace_vars_line(prefs.getProperty("limit_size"), item, info))) {
					if (size_exclude_msg == false) {
						size_exclude_msg = true;
						msg("excluding the rest of the list due to size of list:"
								+ prefs.getProperty("limit_size"));
					}
				} else {
					newItems.addElement(item);
				}
				if (passed) {
					Start.checkStatus(tracker, this);
					msg("excluding:" + new VRL(url).safe());
					log(true, "true", item);
				}
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

}
