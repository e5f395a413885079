/*
 * Creates LudoJobService through Robolectric and calls its job callbacks with null parameters. By
 * the JobService convention, onStartJob returning false means no work is left running, and
 * onStopJob returning false means the job is not rescheduled.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LudoJobServiceTest {
    @Test
    public void runsTheScheduledJobWithNoWorkLeft() {
        LudoJobService service = Robolectric.setupService(LudoJobService.class);

        assertFalse(service.onStartJob(null));
        // The first LudoJobService log entry shows that onStartJob ran its task.
        assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("LudoJobService").get(0).msg);
        assertFalse(service.onStopJob(null));
    }
}
