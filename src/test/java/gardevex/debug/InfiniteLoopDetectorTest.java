package gardevex.debug;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Captures InfiniteLoopDetector's log messages through a handler on its logger. A detector with a
 * limit of 0 must report a possible infinite loop. A detector that is ended before its limit of 1
 * must instead log its completion time and no loop report.
 */
public class InfiniteLoopDetectorTest
{
  @Test
  public void reportsWhenNotEndedInTimeAndTimesAnEndedOne() throws Exception
  {
    final List<String> messages = new Vector<String>();
    Logger logger = Logger.getLogger(InfiniteLoopDetector.class.getName());
    logger.setLevel(Level.ALL);
    // Collects every message published to the detector's logger so the test can search them.
    logger.addHandler(new Handler() {
      public void publish(LogRecord r) { messages.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    });

    InfiniteLoopDetector stuck = new InfiniteLoopDetector("the order loop", 0);
    // Waits up to 5000 ms for the detector, well past its limit of 0, so the report has been
    // logged.
    stuck.join(5000);
    assertTrue(messages.toString(), messages.contains("Thread possibly caught in infinte loop.  Last seen at: the order loop"));

    InfiniteLoopDetector ended = new InfiniteLoopDetector("the quick loop", 1);
    // Ending at once means the detector finishes within its limit and logs a completion time of
    // 0s.
    ended.end();
    ended.join(5000);
    assertFalse(ended.isAlive());
    assertTrue(messages.toString(), messages.contains("Detector " + ended.getName() + " completed in 0s"));
    // Across both detectors there is exactly one loop report, so the ended one never produced one.
    assertEquals(1, messages.stream().filter(m -> m.contains("infinte")).count());
  }
}
