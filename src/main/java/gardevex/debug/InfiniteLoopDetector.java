/*
 * A watchdog thread that starts itself when built and sleeps for the given minutes. If end() has
 * not interrupted it by then, it logs a fatal message naming the last-seen location; otherwise it
 * logs the elapsed seconds at debug level.
 */
package gardevex.debug;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfiniteLoopDetector extends Thread
{
	private int minutesToWait;
	private String location = null;
	private static Log log = LogFactory.getLog(InfiniteLoopDetector.class);
	
	public InfiniteLoopDetector(String location, int minutesToWait)
	{
		this.minutesToWait = minutesToWait;
		this.location = location;
		start();
	}
	
	public void run()
	{
		long startTime = System.currentTimeMillis();
		log.debug("Detector " + this.getName() + " started");
		try
		{
			// 60000 ms per minute, so a 5-minute wait sleeps 300000 ms.
			sleep(60000*minutesToWait);
			log.fatal("Thread possibly caught in infinte loop.  Last seen at: " + location);
		}
		catch (InterruptedException e)
		{
			if (log.isDebugEnabled())
			{
				long time = (System.currentTimeMillis()-startTime)/1000;
				log.debug("Detector " + this.getName() + " completed in " + time + "s");
			}
		}
	}
	
	public void end()
	{
		interrupt();
	}
}
