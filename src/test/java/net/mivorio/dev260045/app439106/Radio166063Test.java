package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import server.StationServer;

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Where Radio166063 differs from Radio86430, opened from the home screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class Radio166063Test {
    private static final String TRACK1 = "http://localhost:8000/files/track1.mp3";
    private static final String TRACK2 = "http://localhost:8000/files/track2.mp3";

    private final Host host = new Host();
    private ActivityController<Radio166063> controller;
    private Radio166063 screen;
    private StationServer station;

    @Before
    public void setUp() {
        Radio166063_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(AudioCacheService.SHARED_CACHE_FILE, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host.bindable(new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, app(), AudioService.class));
        host.bindable(new Intent(app(), AudioCacheService.class));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stopAll();
        if (station != null) {
            station.stop();
        }
    }

    /** Opens the station from the home screen and runs the app until its list shows the playlist. */
    private void openLoaded() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        ListView list = (ListView) home.findViewById(R.id.station_list);
        int row = 0;
        while (!app().getString(R.string.Radio166063_activity_title).equals(list.getItemAtPosition(row))) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric lists the start twice, as started and as started for a result.
        shadowOf(home).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(Radio166063.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        host.until(() -> list().getChildCount() == 3);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The item of a row's context menu (long press) with this title, or null. */
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int title) {
        screen.onContextItemSelected(contextItem(row, title));
        host.run();
    }

    /** The text of a view of the latest dialog, or null while it has none shown. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Closes the info dialog with OK and drops it, so that the next one is prepared again. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        screen.removeDialog(2);
    }

    @Test
    public void aFilesInfoShowsItsTitleAndDescriptionButNotItsTags() throws Exception {
        DataSource file = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        openLoaded();

        choose(1, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("The first recorded show", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGivesTheUnableToGetTrackInfoMessage() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException());
        openLoaded();

        choose(2, R.string.audio_context_menu_track_info);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationWhoseInfoFailedIsReportedAndAskedAgain() throws Exception {
        openLoaded();

        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertEquals("Unable to get station info", ShadowToast.getTextOfLatestToast());
        assertEquals("Live", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();
        station = StationServer.start(8000);
        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.shoutcast_text) != null);
        assertNotNull(dialogText(R.id.title_text));
    }
}
