package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Where Radio86501 differs from Radio86430, opened from the home screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class Radio86501Test {
    private static final String TRACK2 = "http://localhost:8000/files/track2.mp3";

    private final Host host = new Host();
    private ActivityController<Radio86501> controller;
    private Radio86501 screen;

    @Before
    public void setUp() {
        Radio86501_PlaylistManager.setCurrentPlaylist(null);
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
    }

    /** Opens the station from the home screen and runs the app until its list shows the playlist. */
    private void openLoaded() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        ListView list = (ListView) home.findViewById(R.id.station_list);
        int row = 0;
        while (!app().getString(R.string.Radio86501_activity_title).equals(list.getItemAtPosition(row))) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric lists the start twice, as started and as started for a result.
        shadowOf(home).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(Radio86501.class, shadowOf(home).getNextStartedActivity()).setup();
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

    @Test
    public void shareIsSwitchedOffAndNotOffered() throws Exception {
        openLoaded();
        assertNull(((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.share));
        assertNull(contextItem(1, R.string.audio_context_menu_share));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadStillShowsItsTitleAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException());
        openLoaded();

        choose(2, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("The second recorded show, shared by its address", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
