/*
 * Screen-level checks under Robolectric: the launcher activity's station list and the intent a row
 * click starts, a minimal MivorioActivity subclass that builds itself like a station screen, and
 * the TimeFormatter and BlinkTimer helpers. Activities are built through Robolectric controllers
 * and the main looper is idled by hand, so posted or delayed work runs only when a test advances
 * the looper or its clock.
 */
package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** Sets itself up as Radio86430 does: audio_main, with radio_controls inflated into its stub. */
    public static class StationScreen extends MivorioActivity {
        /**
         * Filled in onToolbarSwatchReady; they stay null and 0 if that callback never runs.
         */
        LinearLayout swatchControls;
        int swatchColor;

        @Override
        protected void setContentView() {
            // Implements the no-argument content hook with the shared audio_main layout.
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Looked up after super.onCreate, which is where the content view, and with it the
            // stub, is set up.
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from radio_controls, under which
            // onToolbarSwatchReady later finds it as music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            controlsStub.inflate();
        }

        @Override
        protected boolean isParentReachable() {
            // Checks reachability under the "material" name; the test shows "holo" gives false for
            // the same screen.
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Returns only this class's own name.
            return new String[]{getClass().getName()};
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
            // A non-null result here shows the controls were inflated before the swatch callback
            // ran.
            swatchControls = (LinearLayout) findViewById(R.id.music_controls);
            swatchColor = toolbarColor;
        }
    }

    @Test
    public void launcherListsTheStationsAndOpensTheTappedOne() throws Exception {
        // Resolves the package's own launcher activity by intent rather than by class, then builds
        // it with that intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        ResolveInfo launcher = Host.app().getPackageManager().resolveActivity(main, 0);
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Lets work posted during setup run so the list has its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) home.findViewById(R.id.station_list);
        assertEquals(home.getString(R.string.Radio86430_activity_title),
                ((TextView) list.getChildAt(0)).getText().toString());

        // Row 0 carries Radio86430's title, so this click is expected to start that screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("net.mivorio.dev260045.app439106.Radio86430", started.getComponent().getClassName());
    }

    @Test
    public void stationScreenGetsTheSwatchAfterItsControlsAndUpToItsDeclaredParent() {
        // Robolectric only knows manifest activities, so this registers the test screen with
        // HomeActivity as its declared parent.
        ActivityInfo info = new ActivityInfo();
        info.packageName = Host.app().getPackageName();
        info.name = StationScreen.class.getName();
        info.parentActivityName = HomeActivity.class.getName();
        shadowOf(Host.app().getPackageManager()).addOrUpdateActivity(info);

        StationScreen screen = Robolectric.buildActivity(StationScreen.class).setup().get();
        assertNotNull(screen.swatchControls);
        assertNotEquals(-1, screen.swatchColor);
        // The screen is expected to show the up affordance in its action bar.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(new MivorioActivity.ParentChecker().isReachable(screen, "holo"));
        // HomeActivity is expected to be unreachable even under "material".
        assertFalse(new MivorioActivity.ParentChecker().isReachable(
                Robolectric.buildActivity(HomeActivity.class).setup().get(), "material"));
    }

    @Test
    public void timeFormatterShowsMinutesAndSecondsAndHoursOnlyWhenThereAreAny() {
        // Input is milliseconds and partial seconds drop, so 59999 gives 0:59; seconds always take
        // two digits, and hours appear only from 3600000 on, as 3665000 giving 1:01:05.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    @Test
    public void blinkTimerRunsEveryHalfSecondWhileStartedOnly() {
        final int[] runs = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        // A second start while running must not add a second schedule: 1000 ms then yields two
        // runs, one per 500 ms.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);

        timer.stop();
        // After stop there are no runs, even over 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);

        timer.start();
        // One run after 500 ms shows the first run follows a full interval rather than coming at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
    }
}
