/*
 * Draws a vertical wheel of adapter items and turns touches into item changes. Touches go through
 * the GestureDetector: a drag feeds pixel deltas to doScroll, a fling starts the Scroller, and an
 * up the detector did not handle starts a settle. The animator runnable polls the Scroller about
 * once a frame and feeds its movement to doScroll, then settles on the nearest item and reports
 * the end of scrolling. The position is held as currentItem plus scrollingOffset, and changeItem
 * tells the changing listeners whenever whole items are passed.
 */
package com.elsano.datePicker.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.elsano.datePicker.wheelview.adapter.WheelViewAdapter;
import com.elsano.patient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: shows visibleItems items of its adapter around the current one (drawn over
 * wheel_val, on wheel_bg). Dragging scrolls it, flinging spins it, and when it stops it settles
 * on the nearest item, which becomes the current item.
 */
public class WheelView extends View {

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private final int visibleItems = 5;
    /**
     * 0 means not yet measured; getItemHeight measures adapter item 0 on first need and caches the
     * result.
     */
    private int itemHeight = 0;
    /** Pixels the items are moved down from their resting place, less than one item. */
    private int scrollingOffset = 0;
    /**
     * Set from the first drag or animation until the animator ends with no offset left, so the
     * started and finished notifications are each sent once per scroll.
     */
    private boolean isScrollingPerformed;
    /**
     * Scroller position at the previous animator step; only the difference from it is passed to
     * doScroll.
     */
    private int lastScrollY;
    /**
     * One recycled view per drawn slot, given back to the adapter as convertView.
     */
    private View[] itemViews = new View[0];

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Drawable bg, val;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        bg = context.getResources().getDrawable(R.drawable.wheel_bg);
        val = context.getResources().getDrawable(R.drawable.wheel_val);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any fling or settle in progress, so the finger takes over from
                // where the wheel is.
                scroller.forceFinished(true);
                removeCallbacks(animator);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the old position minus the new one, so negating it makes a downward
                // drag positive, as scrollingOffset counts it.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                animate(true, (int) velocityY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Picks the item under the tap by its distance from the centre in item heights: a
                // 500 px view with 100 px items and a tap at y 430 gives round(1.8) = 2, two items
                // below the current one; scrollingOffset is not counted.
                int item = currentItem + Math.round((e.getY() - getHeight() / 2f) / getItemHeight());
                if (item >= 0 && item < viewAdapter.getItemsCount()) {
                    for (OnWheelClickedListener listener : clickingListeners) {
                        listener.onItemClicked(WheelView.this, item);
                    }
                }
                // Returning false while a scroll is under way leaves the up unhandled, so
                // onTouchEvent settles the wheel.
                return !isScrollingPerformed;
            }
        });
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Cleared so the next measure and draw use the new adapter's item height; currentItem is
        // left as it was.
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves straight to index (kept within the adapter's items), telling the changing listeners. */
    public void setCurrentItem(int index) {
        scrollingOffset = 0;
        // Clamps into 0..count-1, and an empty adapter gives 0; an adapter must already be set, as
        // its count is read.
        changeItem(Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1)));
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private void changeItem(int index) {
        int old = currentItem;
        currentItem = index;
        // Listeners hear only of real changes, not of setting the same index again.
        if (old != index) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int getItemHeight() {
        if (itemHeight == 0 && viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            View item = viewAdapter.getItem(0, null, null);
            item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            itemHeight = item.getMeasuredHeight();
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height asks for five items; resolveSize keeps it within what the parent allows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getItemHeight();
        int top = (getHeight() - h) / 2;
        bg.setBounds(0, 0, getWidth(), getHeight());
        bg.draw(canvas);
        val.setBounds(0, top, getWidth(), top + h);
        val.draw(canvas);
        if (viewAdapter == null) {
            return;
        }
        // With five visible items, half is 3 and seven slots are drawn, one beyond each visible
        // edge, so an item sliding in during a scroll is already there.
        int half = visibleItems / 2 + 1;
        if (itemViews.length != 2 * half + 1) {
            itemViews = new View[2 * half + 1];
        }
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            // Slots before the first or after the last index get the adapter's empty item, so the
            // ends show blank rows.
            View item = index >= 0 && index < viewAdapter.getItemsCount()
                    ? viewAdapter.getItem(index, itemViews[i + half], null)
                    : viewAdapter.getEmptyItem(itemViews[i + half], null);
            itemViews[i + half] = item;
            if (item == null) {
                continue;
            }
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), h);
            canvas.save();
            // Slot i lands i item heights below the centre band, all shifted by scrollingOffset.
            canvas.translate(0, top + i * h + scrollingOffset);
            item.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed when there is nothing to scroll; the gesture code below relies
        // on a non-empty adapter.
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return true;
        }
        // When the detector has not handled the up, as after a drag too slow to fling, the wheel
        // settles on the nearest item.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            animate(false, 0);
        }
        return true;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /** Moves the items down by delta pixels; whole items passed change the current item. */
    private void doScroll(int delta) {
        int h = getItemHeight();
        int last = viewAdapter.getItemsCount() - 1;
        scrollingOffset += delta;
        // Whole items passed move the index against the offset: items 100 px, currentItem 5,
        // offset 30 plus delta 90 gives 120, pos 5 - 1 = 4, and the offset drops to 20.
        int pos = Math.max(0, Math.min(currentItem - scrollingOffset / h, last));
        scrollingOffset -= (currentItem - pos) * h;
        // At the first or last item the offset is dropped, so the wheel cannot be pulled past
        // either end.
        if (pos == 0 && scrollingOffset > 0 || pos == last && scrollingOffset < 0) {
            scrollingOffset = 0;
        }
        changeItem(pos);
        invalidate();
    }

    /** Flings with velocity, or (fling false) settles on the nearest item. */
    private void animate(boolean fling, int velocity) {
        startScrolling();
        // Every animation starts the Scroller from 0, so the previous position is reset to match.
        lastScrollY = 0;
        if (fling) {
            // The range is unlimited here; doScroll stops the wheel at the ends.
            scroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
        } else {
            int h = getItemHeight();
            int o = scrollingOffset;
            // Moves to the nearer item boundary: items 100 px and offset 70 scroll 30 more,
            // reaching 100 and stepping one item back; offset -70 scrolls -30; offset 40 scrolls
            // -40 back to 0. The settle takes 300 ms.
            scroller.startScroll(0, 0, 0, Math.abs(o) > h / 2 ? (o > 0 ? h - o : -h - o) : -o, 300);
        }
        // Removing before posting keeps at most one animator queued.
        removeCallbacks(animator);
        post(animator);
    }

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            doScroll(y - lastScrollY);
            lastScrollY = y;
            if (!scroller.isFinished()) {
                postDelayed(this, 16);
            } else if (scrollingOffset != 0) {
                // A finished fling usually stops between items, so it is followed by a settle.
                animate(false, 0);
            } else {
                isScrollingPerformed = false;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(WheelView.this);
                }
            }
        }
    };
}
