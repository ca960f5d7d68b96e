/*
 * Checks that starting the activity puts the view and the status line into the layout, sets the
 * shared services, shows an action bar, and adds both KMZ menu items with their titles.
 */
package com.agtek.smartplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import services.AppServices;

@RunWith(RobolectricTestRunner.class)
public class SmartPlanActivityTest
{
    @Test
    public void startsWithViewStatusLineAndMenu()
    {
        SmartPlanActivity activity = Robolectric.setupActivity(SmartPlanActivity.class);
        assertNotNull(activity.view.getParent());
        assertNotNull(activity.statusLine.getParent());
        assertNotNull(AppServices.instance);
        assertNotNull(activity.getActionBar());
        // A fake menu lets the test call onCreateOptionsMenu directly and look the items up by id.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Save KMZ", menu.findItem(SmartPlanActivity.MENU_SAVE_KMZ).getTitle());
        assertEquals("Share KMZ", menu.findItem(SmartPlanActivity.MENU_SHARE_KMZ).getTitle());
    }
}
