package tasks;

import java.util.Properties;
import java.util.Vector;

/**
 * Ends the job by setting tracker status; "end_status" chooses whether it then resumes running,
 * goes back to polling, or stays cancelled.
 */
public class KillTask extends Task{

    public KillTask(Properties prefs, Vector items, Properties info, Vector runningTasks){
		super(prefs, items, info, runningTasks);
	}
	
	public Task go(){
		run();
		return null;
	}

	public void run(){
		// Items are passed through unchanged, whatever the outcome.
		newItems.addAll(items);
		msg("Killing task");

		if (prefs.getProperty("end_status", "").equalsIgnoreCase("completed")){
			try{
				// Hold the canceling status for 10 seconds before changing it.
				for (int x=0;x < 10;x++){
					// The status is set again every second in case something else overwrites it
					// during the hold.
					tracker.put("status", "canceling");
					Thread.sleep(1000);
				}
				// remove errors at end.
				if (tracker.get("errors")!=null)
					((Vector)tracker.get("errors")).removeAllElements();
				// Errors are cleared before the status returns to running, so the job does not
				// finish as failed.
				tracker.put("status", "running");
			}catch(Exception e){}
		}else if (prefs.getProperty("end_status", "").equalsIgnoreCase("polling")){
			try{
				// Hold the canceling status for 10 seconds before changing it.
				for (int x=0;x < 10;x++){
					tracker.put("status", "canceling");
					Thread.sleep(1000);
				}
				tracker.put("status", "polling");
			}catch(Exception e){}
		}else{
			// remove errors at end.
			if (tracker.get("errors")!=null)
				((Vector)tracker.get("errors")).removeAllElements();
			tracker.put("status", "cancelled");
		}
	}
}
