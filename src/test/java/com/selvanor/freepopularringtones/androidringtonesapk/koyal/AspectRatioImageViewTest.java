/*
 * Measures AspectRatioImageView with each of its two flags and checks that the free side follows
 * the drawable's 2:1 ratio.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /** Builds the view from its XML flags and gives it a 200x100 drawable. */
    private AspectRatioImageView viewWithFlags(String flags)
    {
        // The flags are given as an XML attribute, as a layout would give them; the 200x100
        // drawable sets a width-to-height ratio of 2.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void fitsHeightToWidth()
    {
        AspectRatioImageView view = viewWithFlags("fitHeightToWidth");
        // Width is fixed at 480, so the height becomes 480 * 100 / 200 = 240, which fits within
        // the 1000 allowed.
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(480, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void fitsWidthToHeight()
    {
        AspectRatioImageView view = viewWithFlags("fitWidthToHeight");
        // Height is fixed at 300, so the width becomes 300 * 200 / 100 = 600, within the 1000
        // allowed.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
