/*
 * Generates previews for the local files among the items, using the server's registered preview
 * workers. run handles only items whose url matches sourceFilter and uses the file protocol. Each
 * such item goes to the first worker that is enabled and accepts the file extension, and that
 * worker's metadata is merged into the item. All items are passed on as newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.PreviewWorker;
import crushftp.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task
{
	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously on the caller's thread and returns no follow-up task.
	 */
	public Task go()
	{
		run();
		return null;
	}

	public void run()
	{
		try
		{
			for(int x = 0; x < items.size(); x++)
			{
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(replace_vars_line(this.prefs.getProperty("sourceFilter"), item, info), url, false, 0))
				{
					Start.checkStatus(tracker, this);
					msg("Checking URL for FILE preview:" + new VRL(url).getProtocol() + ": " + new VRL(url).safe());

					if(new VRL(url).getProtocol().equalsIgnoreCase("file"))
					{
						Start.checkStatus(tracker, this);

						for(int xx = 0; xx < ServerStatus.thisObj.previewWorkers.size(); xx++)
						{
							PreviewWorker preview = (PreviewWorker) ServerStatus.thisObj.previewWorkers.elementAt(xx);
							msg("Checking preview worker for enabled and extension:" + xx + ":" + Common.last(url) + ": debug_enabled=" + preview.prefs.getProperty("preview_debug"));
							if(preview.prefs.getProperty("preview_enabled", "false").equalsIgnoreCase("true") && preview.checkExtension(Common.last(url), item))
							{
								msg("Using preview worker :" + xx + ", generating preview.");
								GenericClient c = Common.getClient(url, "PREVIEW", new Vector());
								Properties metainfo = new Properties();
								// Conversions whose command line uses qlmanage are serialized per
								// worker by locking on it; other conversions may run concurrently.
								if( preview.prefs.getProperty("preview_command_line").indexOf("qlmanage") >= 0 )
								{
									synchronized(preview)
									{
										preview.doConvert(c, item, null, false, metainfo, false);
									}
								}
								else
								{
									preview.doConvert(c, item, null, false, metainfo, false);
								}
								
								msg("Preview generation complete: " + new VRL(url).safe());

								// Merging in both directions gives the item every metadata key,
								// while the item's own values win on conflicts.
								metainfo.putAll(item);
								item.putAll(metainfo);

								log(true, "true", item);

								break;
							}
						}
						
						// process_first stops after the first file-protocol item that matched the
						// filter, whether or not a worker took it.
						if( prefs.getProperty("process_first", "false").equals("true") )
						{
							break;
						}
					}
				}
			}

			// Every item is passed on, whether or not a preview was made for it.
			newItems = items;
		}
		catch(Exception e)
		{
			// On failure, the last item handled is added to newItems if it is missing.
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if(newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}
}
