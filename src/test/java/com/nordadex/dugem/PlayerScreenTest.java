/*
 * Robolectric tests for the player screen as it first opens and after a recreate, for the About
 * screen reached from the options menu, and for AspectRatioImageView's measuring rules.
 * assertIdleList checks the four rows against the string arrays and the controls in their idle
 * state, walking the list with the recursive texts helper. measure builds an AspectRatioImageView
 * from attribute id and value pairs, gives it a 600x200 drawable and 10 px padding, optionally
 * hangs it under a parent from ancestor, and measures it with AT_MOST bounds. The size tests then
 * compare measured width and height, working through the padding and the 3:1 drawable ratio.
 */
package com.nordadex.dugem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen as it opens, its About screen, and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the views with this id under the view, in screen order. */
    static List<String> texts(View view, int id, List<String> out) {
        // The view is checked before its children, so the texts come out in depth-first order,
        // which for the list is the row order.
        if (view.getId() == id) {
            out.add(((TextView) view).getText().toString());
        }
        // For a view that is not a ViewGroup the condition fails at once and the recursion stops.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), id, out);
        }
        return out;
    }

    /** The list holds the four shipped tracks and the controls are idle. */
    static void assertIdleList(Activity a) {
        View list = a.findViewById(R.id.recycler);
        // Titles and descriptions must match the resource arrays entry by entry and in order.
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio143982_track_titles)),
                texts(list, R.id.track_item_title, new ArrayList<>()));
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio143982_track_descriptions)),
                texts(list, R.id.track_item_description, new ArrayList<>()));
        // Exactly four rows are shown.
        assertEquals(4, texts(list, R.id.track_item_title, new ArrayList<>()).size());
        // With nothing chosen the title shows the no_track string and both times read 0:00.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playerOpensWithTracksAndIdleControls() {
        Audio143982 a = DeviceHost.launch().get();
        assertEquals("Tracks", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertIdleList(a);
    }

    @Test
    public void recreatedPlayerStillShowsListAndControls() {
        ActivityController<Audio143982> controller = DeviceHost.launch();
        // recreate destroys and rebuilds the activity; settle runs the pending work before the
        // list is checked again.
        controller.recreate();
        DeviceHost.settle();
        assertIdleList(controller.get());
    }

    @Test
    public void aboutOpensFromOptionsMenuAndUpClosesIt() {
        Audio143982 a = DeviceHost.launch().get();
        Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar);
        // The About item is run through the toolbar's menu, and the activity it starts is read
        // back as an intent.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.about, 0));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());

        // The About screen is built from that intent.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, next).setup().get();
        Toolbar aboutBar = (Toolbar) about.findViewById(R.id.toolbar);
        assertEquals("About Dugem", aboutBar.getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.3.20/2.0", text(about, R.id.build_version));
        assertEquals("Copyright \u00a9 2020", text(about, R.id.copyright));

        // The Up button is the toolbar's ImageButton child; if there were several, the last one
        // would be used.
        View up = null;
        for (int i = 0; i < aboutBar.getChildCount(); i++) {
            if (aboutBar.getChildAt(i) instanceof ImageButton) {
                up = aboutBar.getChildAt(i);
            }
        }
        // The screen stays open until Up is clicked, and that click finishes it.
        assertFalse(about.isFinishing());
        assertTrue(up.performClick());
        assertTrue(about.isFinishing());
    }

    /** Measures a view with these attributes and a 600x200 drawable, padding 10 each side. */
    static AspectRatioImageView measure(ViewGroup parent, int width, int height, String... attrs) {
        // The activity only serves as a context for the view.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        // attrs alternate attribute id and value, so an odd count would throw when the value is
        // read.
        for (int i = 0; i < attrs.length; i += 2) {
            b.addAttribute(Integer.parseInt(attrs[i]), attrs[i + 1]);
        }
        AttributeSet set = b.build();
        AspectRatioImageView view = new AspectRatioImageView(a, set);
        ShapeDrawable d = new ShapeDrawable();
        // A 600x200 drawable gives a 3:1 ratio for the scaling checks.
        d.setIntrinsicWidth(600);
        d.setIntrinsicHeight(200);
        view.setImageDrawable(d);
        // Padding of 10 on each side adds 20 to each measured dimension and takes 20 from each
        // bound.
        view.setPadding(10, 10, 10, 10);
        // The view is added before measuring, so a lookup of an ancestor from the view can find
        // one.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    static void assertSize(int width, int height, View view) {
        // Comparing "WxH" strings reports both sizes when one of them is wrong.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /**
     * Attribute ids are kept as strings because measure reads them back with Integer.parseInt.
     */
    static final String FIX = "" + R.attr.fixRatio, WIDTH = "" + R.attr.widthRatio,
            HEIGHT = "" + R.attr.heightRatio, PARENT = "" + R.attr.parentId;

    /**
     * Worked sizes: a 320 bound less 20 padding leaves 300; 600x200 at scale 0.5 is 300x100, so
     * 320x120. With only width fixed, 300 wide gives 100 high, or 120. With only height fixed, 100
     * high gives 300 wide, or 320.
     */
    @Test
    public void aspectRatioFollowsDrawableAndFlags() {
        // Both flags: the drawable fits inside the 300x300 bound, scale 0.5.
        assertSize(320, 120, measure(null, 320, 320, FIX, "width|height"));
        // Width fixed: the height follows the width.
        assertEquals(120, measure(null, 320, 500, FIX, "width").getMeasuredHeight());
        // Height fixed: the width follows the height.
        assertEquals(320, measure(null, 500, 120, FIX, "height").getMeasuredWidth());
        // In a vertically scrolling container the height is unspecified: the width bounds it alone.
        AspectRatioImageView scrolled = measure(null, 320, 320, FIX, "width|height");
        // Remeasuring with an unspecified height leaves the width as the only bound, and the
        // result is the same 320x120.
        scrolled.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertSize(320, 120, scrolled);
    }

    /** An ancestor with the parent id (fixed 400x400, or match_parent measured 400x400) two levels up. */
    static ViewGroup ancestor(int id, int size) {
        // Builds top, with the given id and size, and a middle FrameLayout inside it, and returns
        // middle, so a view added to it sits two levels below top.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        FrameLayout top = new FrameLayout(a);
        top.setId(id);
        top.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // A negative size is MATCH_PARENT; top is then measured at exactly 400x400 so that it has
        // a measured size the view can use.
        if (size < 0) {
            top.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        }
        FrameLayout middle = new FrameLayout(a);
        top.addView(middle);
        return middle;
    }

    @Test
    public void aspectRatioCappedByNamedAncestor() {
        // track is a resource reference to the track_item id, passed as the parentId value. In the
        // case with a 120 bound, the content width is 100 and the height 33 after rounding down,
        // so 120x53.
        String both = "width|height", track = "@com.nordadex.dugem:id/track_item";
        // Width 400 * 0.5 - padding 20 = 180: the drawable scales to 180x60.
        assertSize(200, 80, measure(ancestor(R.id.track_item, 400), 320, 320,
                FIX, both, WIDTH, "0.5", PARENT, track));
        // The ancestor's measured size stands in for match_parent.
        assertSize(200, 80, measure(ancestor(R.id.track_item, ViewGroup.LayoutParams.MATCH_PARENT), 320, 320,
                FIX, both, WIDTH, "0.5", PARENT, track));
        // Height 400 * 0.25 - 20 = 80: the drawable scales to 240x80.
        assertSize(260, 100, measure(ancestor(R.id.track_item, 400), 320, 320,
                FIX, both, HEIGHT, "0.25", PARENT, track));
        // The cap only lowers: a bound narrower than 180 is kept.
        assertSize(120, 53, measure(ancestor(R.id.track_item, 400), 120, 320,
                FIX, both, WIDTH, "0.5", PARENT, track));
        // No ancestor with that id up to the root of the window it shows in: no cap.
        ViewGroup shown = ancestor(R.id.toolbar, 400);
        // Showing top as an activity's content puts it in a window; its id is toolbar, so the
        // search up from the view reaches the root without a match.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) shown.getParent());
        // Without a matching ancestor the width ratio is ignored, and the size is the plain
        // 320x120.
        assertSize(320, 120, measure(shown, 320, 320, FIX, both, WIDTH, "0.5", PARENT, track));
        // Ratios of 1: no cap even from a smaller ancestor.
        assertSize(320, 120, measure(ancestor(R.id.track_item, 200), 320, 320,
                FIX, both, PARENT, track));
    }
}
