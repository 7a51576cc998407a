/*
 * Measures an AspectRatioImageView holding a 200x100 bitmap under exact width and height specs,
 * and checks the size it settles on for each value of its axis attribute.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsWidthAndBothAxesFitInside() {
        // A 200x100 drawable: axis 1 derives the height from a width of 300, axis 3 fits it into
        // 300x300.
        assertEquals(300, measured("1", 300, 300)[0]);
        // The height comes from the 2:1 drawable: 300 × 100/200 = 150, even though the spec asked
        // for exactly 300.
        assertEquals(150, measured("1", 300, 300)[1]);
        assertEquals(300, measured("3", 300, 300)[0]);
        assertEquals(150, measured("3", 300, 300)[1]);
        // Axis 2 derives the width from a height of 100: 100 × 200/100 gives 200.
        assertEquals(200, measured("2", 400, 100)[0]);
    }

    private static int[] measured(String axis, int width, int height) {
        // The axis is supplied as an attribute set, so it reaches the view through its constructor
        // the same way XML inflation would.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.axis, axis)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }
}
