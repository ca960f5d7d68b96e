/*
 * A process-wide singleton that keeps one text per tag, in the order the tags were last shown, and
 * writes the newest one to the registered TextView. show, dismiss and showMessage post their
 * changes to the main looper, so the map is only ever touched on one thread, and the line changes
 * only once the main thread runs those posts. Until setStatusLine is called, texts are kept but
 * nothing is displayed.
 */
package progress;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * Shows what the app is doing on the status line. Each text has a tag, and the line shows the
 * latest text that is not yet dismissed. Callable from any thread: the work is posted to the main
 * thread in the order of the calls.
 */
public final class ProgressManager
{
    private static ProgressManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The texts by tag, the latest last; used on the main thread only. */
    private final LinkedHashMap<String, String> texts = new LinkedHashMap<>();
    private TextView statusLine;

    public static synchronized ProgressManager getInstance()
    {
        if (instance == null)
        {
            instance = new ProgressManager();
        }
        return instance;
    }

    /** Called on the main thread by the activity that shows the status line. */
    public void setStatusLine(TextView statusLine)
    {
        this.statusLine = statusLine;
        update();
    }

    public void show(String tag, String text)
    {
        handler.post(() ->
        {
            // Removing first moves a tag that is shown again to the end, making it the latest; put
            // alone would keep the tag's old place.
            texts.remove(tag);
            texts.put(tag, text);
            update();
        });
    }

    public void dismiss(String tag)
    {
        handler.post(() ->
        {
            texts.remove(tag);
            update();
        });
    }

    /** Shows the text for the given time, unless the tag is dismissed or given another text first. */
    public void showMessage(long millis, String tag, String text)
    {
        show(tag, text);
        handler.postDelayed(() ->
        {
            // Compared with equals, so if the same text was shown again under the tag, it is still
            // removed when this timer fires.
            if (text.equals(texts.get(tag)))
            {
                texts.remove(tag);
                update();
            }
        }, millis);
    }

    private void update()
    {
        if (statusLine != null)
        {
            // An empty map leaves the line blank.
            String latest = "";
            for (String text : texts.values())
            {
                latest = text;
            }
            statusLine.setText(latest);
        }
    }
}
