/*
 * Reads the app's version name from the package manager and describes the device maker, model and
 * Android release as plain strings.
 */
package about;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** The app's version and the system it runs on, as written into exported files. */
public final class AppVersion
{
    /** The manifest's versionName. */
    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app always finds its own package, but the checked exception must still be
            // caught; an empty string keeps callers free of null.
            return "";
        }
    }

    /** The device and Android release. */
    public static String getBuildInfo()
    {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
