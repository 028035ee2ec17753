package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Where Radio86502 differs from Radio86430, opened from the home screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class Radio86502Test {
    private static final String TRACK2 = "http://localhost:8000/files/track2.mp3";

    private final Host host = new Host();
    private ActivityController<Radio86502> controller;
    private Radio86502 screen;

    @Before
    public void setUp() {
        Radio86502_PlaylistManager.setSharedPlaylist(null);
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
        while (!app().getString(R.string.Radio86502_activity_title).equals(list.getItemAtPosition(row))) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric lists the start twice, as started and as started for a result.
        shadowOf(home).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(Radio86502.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        host.until(() -> list().getChildCount() == 3);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Chooses the item of a row's context menu (long press) with this title. */
    private void choose(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
            }
        }
        host.run();
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGivesTheNoTitleMessage() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException());
        openLoaded();

        choose(2, R.string.audio_context_menu_track_info);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This track has no title", ShadowToast.getTextOfLatestToast());
    }
}
