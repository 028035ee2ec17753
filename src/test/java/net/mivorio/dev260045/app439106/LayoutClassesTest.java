/*
 * Checks small custom views and the Glide setup in isolation under Robolectric.
 * DetachingRecyclerView is attached inside a real activity and then removed; ScrollingTextView's
 * focus is read before and after a window focus loss; the three ScrimInsets layouts receive insets
 * through the protected fitSystemWindows, are laid out at 100 by 100 and drawn to a bitmap, so the
 * colour of one pixel shows whether the inset strip was painted. The Glide check parses the
 * manifest for modules and reads the decode format the found module applies to a builder.
 */
package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutClassesTest {

    /**
     * Smallest adapter that gives the list one row to attach and lay out; binding does nothing.
     */
    private static class OneRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new OneRowAdapter());
        FrameLayout root = new FrameLayout(activity);
        // The list goes into a root that is already the activity's content, so adding it attaches
        // it to a window.
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the list from its attached parent detaches it from the window, the moment the
        // adapter is expected to be dropped.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        ScrollingTextView text = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // Focus is expected straight after construction, with no request, and losing window focus
        // must not take it away.
        assertTrue(text.isFocused());
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    /**
     * fitSystemWindows is protected on View, so it is called by reflection and must return true.
     * Callers pass a top inset of 10, so the pixel at (50, 5) lies in that strip: it holds the
     * scrim colour, or 0 where nothing was drawn.
     */
    private static int scrimPixels(View layout, Rect insets) throws Exception {
        java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        assertTrue((Boolean) fit.invoke(layout, insets));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 5);
    }

    @Test
    public void scrimLayoutsPaintTheInsetsOnceTheyArrive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // #ff00ff00 is opaque green, the same int as Color.GREEN compared below.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs),
        };
        for (View layout : layouts) {
            // Each layout skips drawing until insets arrive; afterwards willNotDraw must turn
            // false or draw would never paint the scrim.
            assertTrue(layout.willNotDraw());
            assertEquals(Color.GREEN, scrimPixels(layout, new Rect(0, 10, 0, 10)));
            assertFalse(layout.willNotDraw());
        }
    }

    @Test
    public void scrimLayoutWithoutDrawableDrawsNothing() throws Exception {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // Without insetForeground the bitmap stays at 0 and the layout keeps skipping draw even
        // after insets arrive.
        assertEquals(0, scrimPixels(layout, new Rect(0, 10, 0, 10)));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesAtFullColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module must be declared in the manifest.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // GlideBuilder has no getter for this setting, so the private field is read by reflection
        // and the test depends on that field name.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
