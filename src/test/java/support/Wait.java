package support;

import static org.junit.Assert.fail;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the main looper until a condition holds: AsyncTask results and posted callbacks only run
 * when the main looper is idled.
 */
public class Wait {

    /** AsyncTasks handed to the executor and not finished yet, whichever test started them. */
    private static final AtomicInteger tasks = new AtomicInteger();

    /** Tasks kept back until release(), or null. */
    private static volatile List<Runnable> held;

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Counts the test's AsyncTasks. They still run one at a time on AsyncTask's own serial
     * executor; Robolectric drops the override after each test.
     */
    public static void countTasks() {
        held = null;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            Runnable counted = () -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            };
            if (held != null) {
                held.add(counted);
            } else {
                AsyncTask.SERIAL_EXECUTOR.execute(counted);
            }
        });
    }

    /**
     * AsyncTasks started from now on wait for release(): a listener set right after the call that
     * starts one is then in place before the task can report to it. A test may also run the
     * returned tasks itself, in the order it needs.
     */
    public static List<Runnable> hold() {
        held = new ArrayList<Runnable>();
        return held;
    }

    public static void release() {
        List<Runnable> now = held;
        held = null;
        for (Runnable task : now) {
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
    }

    /** Every AsyncTask has finished and posted its result; the main looper is not run. */
    public static void tasksDone() throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (tasks.get() > 0) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for background tasks");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until no AsyncTask is left and nothing due is left to run. */
    public static void settled() throws Exception {
        until("background work to finish", () -> tasks.get() == 0 && ShadowLooper.shadowMainLooper().isIdle());
    }
}
