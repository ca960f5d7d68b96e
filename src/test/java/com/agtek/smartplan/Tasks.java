/*
 * Lets tests wait for AsyncTask work, which runs on the serial executor one task at a time.
 */
package com.agtek.smartplan;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Waits for the app's background tasks under Robolectric. */
final class Tasks
{
    /** Waits for the tasks started so far; what they posted to the main thread waits there. */
    static void waitForBackground() throws Exception
    {
        // This empty task is queued behind every task already on the serial executor and runs only
        // after them, so get returns then, or fails after 30 seconds.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
    }

    /** Waits for the tasks started so far, then runs what they posted to the main thread. */
    static void finish() throws Exception
    {
        waitForBackground();
        // onPostExecute and the progress posts stay queued on the main looper until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
