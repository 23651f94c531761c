/*
 * Builds AspectRatioImageViews from attribute sets holding a fixSide flag and, optionally, a
 * limiting ancestor with its two ratios, gives each a 200x100 drawable, measures it under chosen
 * MeasureSpecs and checks the measured size. The view helper creates and fills the view, measure
 * wraps a spec pair, and assertSize compares both sides. The ancestor tests place the view under a
 * FrameLayout carrying the named id, or straight into an activity's window where nothing carries
 * it.
 */
package com.Caldarel.Tablawi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView, built from its XML attributes around a 200x100 drawable, measures the
 * missing side from the drawable's aspect ratio.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * ancestorAndRatios is positional: index 0 is the limitAncestor reference, 1 and 2 the
     * horizontal and vertical ratios, so callers pass none, one or three values.
     */
    private AspectRatioImageView view(String fixSide, String... ancestorAndRatios)
    {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixSide, fixSide);
        if (ancestorAndRatios.length > 0)
        {
            attrs.addAttribute(R.attr.limitAncestor, ancestorAndRatios[0]);
        }
        if (ancestorAndRatios.length > 1)
        {
            attrs.addAttribute(R.attr.limitHorizontalRatio, ancestorAndRatios[1])
                    .addAttribute(R.attr.limitVerticalRatio, ancestorAndRatios[2]);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height)
    {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    private static void assertSize(AspectRatioImageView view, int width, int height)
    {
        assertEquals("width", width, view.getMeasuredWidth());
        assertEquals("height", height, view.getMeasuredHeight());
    }

    @Test
    public void fixedWidthGivesTheHeightInsideThePadding()
    {
        AspectRatioImageView view = view("width");
        view.setPadding(10, 10, 10, 10);
        measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
        // Width 300 exact; the 10 padding on each side leaves 280 inside, the 2:1 drawable makes
        // that 140 high, and 20 of vertical padding brings it to 160.
        assertSize(view, 300, 160);
    }

    @Test
    public void fixedHeightGivesTheWidth()
    {
        AspectRatioImageView view = view("height");
        measure(view, MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 150);
        // Height 150 exact with no padding gives 150 times 2 = 300 wide, well inside the 1000
        // at-most width.
        assertSize(view, 300, 150);
    }

    @Test
    public void bothFixedScaleTheDrawableToFitTheTighterSide()
    {
        AspectRatioImageView view = view("width|height");
        measure(view, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
        // In a 300x300 space the width binds: scale 1.5 turns 200x100 into 300x150.
        assertSize(view, 300, 150);
        measure(view, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 60);
        // In a 300x60 space the height binds: scale 0.6 gives 120x60.
        assertSize(view, 120, 60);
    }

    @Test
    public void namedAncestorCapsTheSpaceByItsSizeTimesTheRatios()
    {
        // The ancestor's width comes from its layout params (400), its height, MATCH_PARENT
        // there, from its last measure (120); the view sits one level below it.
        FrameLayout ancestor = new FrameLayout(context);
        // The ancestor carries the id that both views name as their limitAncestor.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout parent = new LinearLayout(context);
        ancestor.addView(parent);
        // capped gets ratios 0.5 and 0.25; uncapped names the same ancestor but leaves the ratios
        // at their defaults.
        AspectRatioImageView capped = view("width|height", "@id/recycler", "0.5", "0.25");
        AspectRatioImageView uncapped = view("width|height", "@id/recycler");
        parent.addView(capped);
        parent.addView(uncapped);
        // The ancestor is measured first so its 120 height is recorded before the views read their
        // cap from it.
        ancestor.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));

        // Caps 200 wide and 30 high: the height binds, scale 0.3.
        measure(capped, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000);
        // 200 times the 0.3 scale is 60 wide, and 100 times 0.3 is 30 high.
        assertSize(capped, 60, 30);
        // Ratios left at 1 set no cap.
        measure(uncapped, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000);
        // With no cap the 1000x1000 space allows scale 5, so 1000x500.
        assertSize(uncapped, 1000, 500);
    }

    @Test
    public void anAncestorMissingFromTheWindowSetsNoCap()
    {
        // In a window the walk reaches the root, whose parent is not a View.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Nothing in a bare Activity's window carries the recycler id, so the walk up the parents
        // finds no match.
        AspectRatioImageView view = view("width|height", "@id/recycler", "0.5", "0.25");
        activity.setContentView(view);
        measure(view, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000);
        // The same 1000x500 as the uncapped view: without a found ancestor the given space stands.
        assertSize(view, 1000, 500);
    }
}
