/*
 * A base for AsyncTasks whose work stores any failure in error. onPostExecute then runs on the
 * main thread and turns that failure into a one-minute status message tagged "task " plus the
 * code.
 */
package kmz;

import android.os.AsyncTask;

import progress.ProgressManager;

/**
 * A background task that keeps what went wrong in error and reports it to the user when it ends.
 */
public abstract class ReportingTask extends AsyncTask<Object, Object, Object>
{
    /** Identifies the task; its report is shown under this code. */
    public final int code;
    public Throwable error;

    public ReportingTask(int code)
    {
        this.code = code;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (error != null)
        {
            // An exception with no message, such as a bare NoSuchElementException, falls back to
            // toString, which gives its class name.
            String text = error.getMessage() == null ? error.toString() : error.getMessage();
            ProgressManager.getInstance().showMessage(60000L, "task " + code, "Error: " + text);
        }
    }
}
