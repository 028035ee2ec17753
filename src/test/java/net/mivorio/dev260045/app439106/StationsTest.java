/*
 * Walks every station on the home screen: for each, it registers the two services on a fresh host,
 * taps the station and starts the activity that the tap launched. It then checks the screen's
 * title, its rows against the station's string array of track titles, and that tapping row 1 plays
 * that track. Each station's screen and services are ended and the host replaced before the next
 * station.
 */
package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every station that the home screen lists opens from it, shows its list and plays a file. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Not final: the test replaces it after each station, and tearDown stops whichever host is
     * current.
     */
    private Host host = new Host();

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void eachStationOpensFromHomeListsItsTracksAndPlaysOne() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView stations = (ListView) home.findViewById(R.id.station_list);
        for (int i = 0; i < stations.getCount(); i++) {
            // Registered anew in every round, since every round works on a new host.
            host.bindable(new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, app(), AudioService.class));
            host.bindable(new Intent(app(), AudioCacheService.class));
            stations.performItemClick(stations.getChildAt(i), i, i);
            shadowOf(home).getNextStartedActivityForResult();
            Intent intent = shadowOf(home).getNextStartedActivity();
            // For a screen in the app's package the short class name is ".Radio86430"; dropping
            // the dot gives the prefix of its resource, Radio86430_track_titles.
            String name = intent.getComponent().getShortClassName().substring(1);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity screen = controller.get();
            // The screen's title must equal the station's label in the home list.
            assertEquals(stations.getItemAtPosition(i), screen.getTitle().toString());

            String[] titles = app().getResources().getStringArray(
                    app().getResources().getIdentifier(name + "_track_titles", "array", app().getPackageName()));
            final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Waits until the list shows as many rows as the resource names; the station's name is
            // each assertion's message.
            host.until(() -> list.getChildCount() == titles.length);
            for (int row = 0; row < titles.length; row++) {
                assertEquals(name, titles[row], ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString());
            }
            list.getChildAt(1).performClick();
            host.run();
            assertEquals(name, titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            assertTrue(name, host.service(AudioService.class).isPlaying());

            // The screen and the host's services are ended before the next station, so nothing
            // carries over.
            controller.pause().stop().destroy();
            host.stopAll();
            host = new Host();
        }
    }
}
