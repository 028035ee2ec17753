package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What Radio86480 does otherwise than Radio86430, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio86480Test {
    private final Host host = new Host();
    private ActivityController<Radio86480> controller;
    private Radio86480 screen;

    @Before
    public void setUp() throws Exception {
        Radio86480_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host.bindable(new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, app(), AudioService.class));
        host.bindable(new Intent(app(), AudioCacheService.class));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.stopAll();
    }

    private void openLoaded() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView stations = (ListView) home.findViewById(R.id.station_list);
        int at = 0;
        while (!stations.getItemAtPosition(at).equals(app().getString(R.string.Radio86480_activity_title))) {
            at++;
        }
        stations.performItemClick(stations.getChildAt(at), at, at);
        shadowOf(home).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(Radio86480.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        host.until(() -> list().getChildCount() == 3);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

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

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** A file whose tags cannot be read still gets the info dialog, with its title and description. */
    @Test
    public void unreadableFileShowsItsBasicInfo() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "http://localhost:8000/files/track2.mp3", new HashMap<String, String>()), new IllegalArgumentException());
        openLoaded();
        choose(2, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("The second recorded show, shared by its address", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
