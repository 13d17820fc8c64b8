/*
 * Passes all items through unchanged, then sets the tracker status to paused and calls
 * Start.checkStatus. go runs this synchronously and returns null; any failure becomes the task
 * error.
 */
package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

public class BreakpointTask extends Task
{
	public BreakpointTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}
	public Task go()
	{
		run();
		return null;
	}
	public void run()
	{
		try
		{	
			newItems.addAll(items);
			tracker.put("status", "paused");
			Start.checkStatus(tracker, this);
		}
		catch(Exception e)
		{
			error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
