/*
 * Base screen that drives the layout, the toolbar and a delayed ad load through overridable hooks.
 * onCreate calls setContentView(), and onPostCreate sets up the action bar from isToolbarEnabled,
 * isParentReachable and getHandleCustomWindowColor, then passes colours to onToolbarSwatchReady.
 * onRestart, onResume and onPause together schedule onDelayedAdLoad. It also builds the cache
 * context menu shared by station screens.
 */
package net.mivorio.dev260045.app439106;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, shows the
 * action bar as the toolbar, offers up navigation to the parent screen (the home screen that
 * lists this one) and calls onDelayedAdLoad when a screen comes back from the background.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The delay after a restarted screen is shown again before its ad is loaded again, so the ad
     * does not hold up showing the screen.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created on the thread that constructs the activity, the main one, so delayedAdLoad runs
     * there too.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onRestart and cleared only when the load runs, so a pause before the delay ends keeps
     * it set and the next onResume posts again.
     */
    private boolean adLoadDue;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Cleared before the callback so later resumes do not repeat the load until another
            // restart.
            adLoadDue = false;
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether a screen's parent can be reached with up navigation. Screens keep one in a
     * static field and ask it from isParentReachable().
     */
    public static class ParentChecker {

        /**
         * True when the design is "material" (the up arrow in the toolbar, the only design
         * offered), the manifest declares a parent for the activity and that parent lists the
         * activity, that is, its class is in getParentClassNamesArray().
         */
        public boolean isReachable(MivorioActivity activity, String design) {
            // Calling equals on the literal makes a null design simply false. With the default
            // empty getParentClassNamesArray the result is always false, so a screen must override
            // it to get up navigation.
            return "material".equals(design)
                    && NavUtils.getParentActivityName(activity) != null
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /**
     * Sets the screen's layout, e.g. setContentView(R.layout.audio_main). Called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, before a subclass's onCreate continues, so the layout's
        // views exist for its findViewById calls.
        setContentView();
    }

    /**
     * The toolbar is set up after the screen's onCreate has finished, so onToolbarSwatchReady
     * finds the views the screen inflated there (e.g. its controls).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, e.g. under a NoActionBar theme, all toolbar setup is skipped.
        if (actionBar == null) {
            return;
        }
        if (!isToolbarEnabled()) {
            actionBar.hide();
            return;
        }
        // Shows the up arrow only where onOptionsItemSelected will also handle it, since both ask
        // isParentReachable.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        if (getHandleCustomWindowColor()) {
            int statusBarColor = getThemeColor(R.attr.colorPrimaryDark);
            if (statusBarColor != -1) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
        // The toolbar's colour is the theme's primary colour. The title colour is left to the
        // screen, which reads it from the toolbar theme when -1 is passed.
        onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), -1);
    }

    /**
     * The colour the theme gives the attribute, or -1 when it gives none.
     */
    private int getThemeColor(int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, and the type range check accepts
        // only literal colours, not a colour state list or a drawable.
        if (getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * A screen coming back from the background (onRestart) has its ad loaded again shortly after
     * it is shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        adLoadDue = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adLoadDue) {
            // Example: back from the background, onRestart sets the flag and onResume posts. If
            // the screen pauses within the second, onPause removes the post, and the next onResume
            // posts again.
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so no load fires on a screen that is no longer in front.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Up navigation: a detail screen goes back to the screen that opened it, any other screen to
     * its parent as the manifest declares it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and home when no parent is reachable, go to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else {
                // navigateUpFromSameTask moves to the manifest parent and clears the screens above
                // it in the task.
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items into the menu. With
     * showEmpty false, a menu left without visible items is not shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
        // The superclass result must also be true. For example, a menu whose items are all hidden
        // gives false when showEmpty is false, so no menu is shown.
        return super.onCreateOptionsMenu(menu) && (showEmpty || menu.hasVisibleItems());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * A detail screen was opened from another screen, and up returns to that screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True to have the status bar coloured with the theme's dark primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the screens the parent screen lists.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the toolbar is set up, with its colour and its title colour; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    }

    /**
     * Called when a delayed ad load is due; the screen loads its ad again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds to a row's context menu the cache actions that a station's onContextItemSelected
     * handles, offered by the item's cache record: for a downloadable file (not a live stream),
     * cancel while it is queued or downloading, otherwise download unless it is cached; play from
     * the cache; delete once it is cached; reset. Each goes under the group id that the screen's
     * handler selects it by, with the row position as its item id.
     */
    protected static void addCacheMenuItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
                                            int cancelGroup, int downloadGroup, int playCachedGroup,
                                            int deleteGroup, int resetGroup) {
        // Live streams, items that are not downloadable and a missing cache service get no cache
        // actions at all.
        if (!item.isDownloadable() || item.type.isLiveStream() || cache == null) {
            return;
        }
        CacheItem.CacheState state = cache.getItem(item.uri).state;
        // Example: a DOWNLOADING item gets cancel, play cached and reset. A cached item that is
        // not queued or downloading gets play cached, delete and reset, and a NONE item not cached
        // gets download, play cached and reset.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(cancelGroup, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cache.isCached(item.uri)) {
            menu.add(downloadGroup, position, 0, R.string.audio_context_menu_download);
        }
        // Play cached is offered whatever the state.
        menu.add(playCachedGroup, position, 0, R.string.audio_context_menu_play_cached);
        if (cache.isCached(item.uri)) {
            menu.add(deleteGroup, position, 0, R.string.audio_context_menu_delete);
        }
        menu.add(resetGroup, position, 0, R.string.audio_context_menu_reset_track);
    }

    protected String getActivityTitleForAnalytics() {
        // valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
