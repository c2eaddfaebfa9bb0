/*
 * Checks that VerticalScrollView by default leaves a vertical drag to its children and only takes
 * it over after _setScrollableListviews(false). The view is measured and laid out by hand, because
 * without real sizes there is nothing to scroll.
 */
package pt.elsif.elsifupdater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalScrollViewTest {

    /** A down then a drag of 300 px over content taller than the view; true when the drag is intercepted. */
    private static boolean intercepts(VerticalScrollView scroll) {
        // Both events share one down time; the move comes 10 ms later and goes from y 400 to y
        // 100, a 300 px upward drag.
        long now = SystemClock.uptimeMillis();
        boolean down = scroll.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 400, 0));
        // A down alone is never taken, so the move decides.
        assertFalse(down);
        return scroll.onInterceptTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
    }

    @Test
    public void leavesTouchesToInnerListsUnlessTurnedOff() {
        VerticalScrollView scroll = new VerticalScrollView(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        // Content of 2000 px in a 500 px view, so the view can really scroll.
        content.setMinimumHeight(2000);
        scroll.addView(content);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 500);

        // Default setting: the drag is left to the child.
        assertFalse(intercepts(scroll));
        scroll._setScrollableListviews(false);
        assertTrue(intercepts(scroll));
    }
}
