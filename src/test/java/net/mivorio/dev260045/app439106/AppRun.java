/*
 * Drives the app inside Robolectric and prints what it shows. It starts the launcher activity and
 * lists its stations. Asked for a station, it makes the two services bindable and clicks the
 * station. It then builds the activity the click started, waits for the list, lays the list out
 * and prints its rows and the player controls.
 */
package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host, Robolectric: starts the manifest's launcher activity and prints what
 * the home screen shows; with -Dstation="title" it opens that station and prints its list and
 * controls. Not a test (surefire only runs it when named):
 * mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dstation="Radio 86430"
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        // The package's first launcher activity is taken as home; a package with none fails here.
        ResolveInfo start = Host.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Calling setup() takes the activity through create, start and resume, so its views are
        // ready to read.
        Activity home = Robolectric.buildActivity(
                Class.forName(start.activityInfo.name).asSubclass(Activity.class)).setup().get();
        System.out.println("== " + home.getTitle());
        ListView stations = (ListView) home.findViewById(R.id.station_list);
        // Read once the list is populated; a missing property still prints the stations below and
        // then stops.
        String wanted = System.getProperty("station");
        int open = -1;
        for (int i = 0; i < stations.getCount(); i++) {
            String title = String.valueOf(stations.getItemAtPosition(i));
            System.out.println("  " + title);
            // A title can match more than once, and the last match is the one opened.
            if (title.equals(wanted)) {
                open = i;
            }
        }
        if (wanted == null) {
            return;
        }
        if (open < 0) {
            System.out.println("No station titled " + wanted);
            return;
        }
        // Android answers the station's binds with its services' binders.
        Host host = new Host();
        // Registered before the click, so both are in place when the station screen starts and
        // binds.
        host.bindable(new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, Host.app(), AudioService.class));
        host.bindable(new Intent(Host.app(), AudioCacheService.class));
        // Only runs the list's click handling; the started activity is recorded, not launched.
        stations.performItemClick(stations.getChildAt(open), open, open);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Built with the recorded intent, so it gets the extras the home screen put in it.
        Activity station = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        final RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // Waits until the adapter exists and holds at least one item, which the station fills only
        // after its playlist loads.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A RecyclerView adds no child rows until it is measured and laid out, so without this the
        // loop below would print nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        System.out.println("== " + station.getTitle());
        // Only rows that fit in the 800-pixel height exist as children, so a long list prints just
        // its first screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.row_state)).getText());
        }
        System.out.println("Now playing: " + ((TextView) station.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) station.findViewById(R.id.time_current)).getText()
                + "  seek " + ((SeekBar) station.findViewById(R.id.seekbar)).getProgress());
        StringBuilder controls = new StringBuilder("Controls:");
        ViewGroup buttons = (ViewGroup) station.findViewById(R.id.music_controls);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Hidden buttons and other view types are left out, so the line shows only the
            // controls a user could press.
            if (button instanceof ImageButton && button.getVisibility() == View.VISIBLE) {
                controls.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        System.out.println(controls);
    }
}
