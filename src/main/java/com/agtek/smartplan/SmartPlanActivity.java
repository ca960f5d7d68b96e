/*
 * Builds the app's one screen: a project view that takes all spare height, above a one-line status
 * text that is registered with the progress manager so background work can report on it. The
 * activity holds the open project's photos, notes, tracks and measures in public lists that tests
 * fill directly. Choosing Save or Share KMZ from the menu hands these lists, the project name and
 * the coordinate system to a background export task. Reading image tiles also runs in a background
 * task, whose progress text goes to the same status line.
 */
package com.agtek.smartplan;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.agtek.geometry.CoordinateSystem;
import com.agtek.geometry.ImageTile;
import com.agtek.geometry.Track;
import com.agtek.smartsuite.graphics.ProjectGLView;

import java.util.ArrayList;
import java.util.Collection;

import data.ProjectInfo;
import kmz.KmzExportTask;
import model.Note;
import model.Photo;
import progress.ProgressManager;
import project.ImageLayer;
import project.Measure;
import services.AppServices;

/**
 * The app's start: the project view with a status line under it. Holds the open project's data
 * and saves or shares it as a KMZ file from the options menu.
 */
public class SmartPlanActivity extends Activity
{
    public static final int MENU_SAVE_KMZ = 1;
    public static final int MENU_SHARE_KMZ = 2;

    public final ProjectInfo projectInfo = new ProjectInfo("Project");
    public final ArrayList<Photo> photos = new ArrayList<>();
    public final ArrayList<Note> notes = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Measure> measures = new ArrayList<>();
    public CoordinateSystem coordinateSystem = new CoordinateSystem(null);
    public ProjectGLView view;
    public TextView statusLine;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before anything else, so code that later reaches the services through
        // AppServices.instance finds this activity's.
        AppServices.instance = new AppServices(this);
        view = new ProjectGLView(this);
        statusLine = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the view all the height the status line leaves over.
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(statusLine);
        setContentView(layout);
        // Registering the line also shows any text that was posted before it existed.
        ProgressManager.getInstance().setStatusLine(statusLine);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_SAVE_KMZ, Menu.NONE, "Save KMZ");
        menu.add(Menu.NONE, MENU_SHARE_KMZ, Menu.NONE, "Share KMZ");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both items take one export path; only the share flag differs.
        if (item.getItemId() == MENU_SAVE_KMZ || item.getItemId() == MENU_SHARE_KMZ)
        {
            exportKmz(item.getItemId() == MENU_SHARE_KMZ);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the project to NAME.kmz in the cache folder in the background, then shares it if asked. */
    public void exportKmz(boolean share)
    {
        // The fields below are set before execute, which must come last, because the background
        // work may start as soon as it is called.
        KmzExportTask task = new KmzExportTask(this, share, photos, notes);
        task.tag = projectInfo;
        // The project name also names the file, so a project named Site is written to Site.kmz in
        // the cache folder.
        task.fileBaseName = projectInfo.name;
        task.measures = measures;
        // Measures are placed on the earth through this system; with a system made from null they
        // are left out of the file.
        task.measureLayer = coordinateSystem;
        // The task takes the tracks as the first element of a Collection array.
        task.execute(new Collection[] {tracks});
    }

    /**
     * Reads, in the background, the tiles of a layer shown in the project view: the selected tile,
     * or the one under the view's origin when none is, and its neighbours.
     */
    public void loadTiles(ImageLayer layer, ImageTile selected)
    {
        // The text is what the status line shows while the tiles are read, and 101 is the code any
        // failure report is tagged with.
        new KmzExportTask(layer, selected, view, 101, "Loading image tiles").execute();
    }
}
