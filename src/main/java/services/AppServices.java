/*
 * A static holder, set by the activity when it is created, for the Sharing service. Sharing sends
 * a KMZ file from the cache folder to another app: it builds a send intent whose stream is the
 * provider's content URI for the file, and wraps that intent in a chooser.
 */
package services;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import data.ProjectInfo;

/** The services that the app's parts share; set when the app starts. */
public class AppServices
{
    public static AppServices instance;

    private final Sharing sharing;

    public AppServices(Context context)
    {
        // The application context outlives the activity, so keeping it here does not hold on to a
        // finished activity.
        sharing = new Sharing(context.getApplicationContext());
    }

    public Sharing getSharing()
    {
        return sharing;
    }

    /** Hands files to other apps. */
    public static class Sharing
    {
        private final Context context;

        public Sharing(Context context)
        {
            this.context = context;
        }

        /** Offers a KMZ file in the cache folder to the apps that take one, through a chooser. */
        public void share(File file, ProjectInfo project, String name)
        {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(KmzProvider.KMZ_TYPE);
            send.putExtra(Intent.EXTRA_STREAM, KmzProvider.uriFor(file));
            send.putExtra(Intent.EXTRA_SUBJECT, project.name);
            // Lets the receiving app read the content URI through KmzProvider without needing a
            // permission of its own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Share " + name);
            // Starting an activity from an application context, rather than an activity, needs a
            // new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }
}
