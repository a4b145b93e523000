/*
 * Draws an off-screen LinearLayout of adapter rows that is never added as a child. The layout is
 * rebuilt around currentItem and measured on every measure and draw pass, then drawn shifted by
 * scrollingOffset. Finger moves and the animator Runnable both feed pixel deltas into doScroll,
 * which turns each full row height of offset into a change of currentItem and keeps the remainder.
 * A release without a fling calls justify; a fling runs the animator until the Scroller stops and
 * then justifies, and the justify animation ends in finishScrolling. Scrolling listeners hear
 * start and finish once per gesture, and changing listeners hear every change of currentItem.
 */
package cn.synelio.android.view.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.synelio.android.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Wheel of the items of a WheelViewAdapter: a few are visible, the current one in the centre.
 * Dragging and flinging scroll it; when the scrolling stops it settles on the nearest item.
 */
public class WheelView extends View {
    /** Visible items at once */
    private static final int DEF_VISIBLE_ITEMS = 5;
    /** Settle animation duration */
    private static final int SCROLL_DURATION = 400;
    /** Frame delay of the scroll animation */
    private static final int FRAME_DELAY = 16;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    /**
     * Height of one row, taken from the first row built; it is zero until measured, and doScroll
     * does nothing while it is zero.
     */
    private int itemHeight = 0;
    // Pixels the items are moved down from their rest position
    private int scrollingOffset = 0;
    /**
     * True from the first scroll step until finishScrolling, so start and finish are each reported
     * once per gesture.
     */
    private boolean isScrollingPerformed;
    /**
     * Tells the animator whether its end should finish scrolling, after a justify, or start a
     * justify, after a fling.
     */
    private boolean isJustifying;
    private float lastTouchedY;
    /**
     * Last Scroller Y seen by the animator; each step moves the rows by the difference, and both
     * fling and justify reset it to 0.
     */
    private int lastScrollY;

    private LinearLayout itemsLayout;
    private Drawable centerDrawable;
    private GestureDetector gestureDetector;
    private Scroller scroller;

    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rows are fetched from the adapter again on the next measure and draw.
            requestLayout();
            invalidate();
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down lets the detector follow the rest of the gesture and report a
                // fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                isJustifying = false;
                // Only the vertical speed is used, and the Y bounds are far out so the fling ends
                // by friction rather than at a limit.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                startScrolling();
                removeCallbacks(animator);
                postDelayed(animator, FRAME_DELAY);
                return true;
            }
        });
        setBackgroundResource(R.drawable.wheel_bg);
        centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
            // The current item stays within the new items
            if (currentItem >= viewAdapter.getItemsCount()) {
                // For an empty adapter setCurrentItem returns at once, so currentItem keeps its
                // old value.
                setCurrentItem(viewAdapter.getItemsCount() - 1);
            }
        }
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Index outside the items is clamped; a change notifies the changing listeners.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        // With 10 items, 12 becomes 9 and -3 becomes 0.
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // The offset belonged to the old item, so it is cleared; doScroll saves it beforehand
            // for this reason.
            scrollingOffset = 0;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Fills the items layout: the current item in the middle, half the visible items and one more
     * on each side (empty items past the ends).
     */
    private void buildItems() {
        itemsLayout.removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        // With 5 visible items half is 3, so rows currentItem-3 to currentItem+3 make 7, and the
        // extra row on each side covers a shift of up to one row.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            View view;
            if (i >= 0 && i < viewAdapter.getItemsCount()) {
                view = viewAdapter.getItem(i, null, itemsLayout);
            } else {
                view = viewAdapter.getEmptyItem(null, itemsLayout);
            }
            itemsLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void measureItems(int widthSpec) {
        buildItems();
        // An unbounded height lets every row take its natural height.
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width measures the rows at their natural width, which sets the width the
        // wheel asks for.
        measureItems(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        // Exactly visibleItems rows tall: five rows of 40 px give 200 plus the vertical padding.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The rows are measured again at the real inner width, since onMeasure measured them
        // without a width limit.
        measureItems(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());

        int center = getHeight() / 2;
        // The highlight spans the full width and one row height around the vertical centre.
        centerDrawable.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
        centerDrawable.draw(canvas);

        int half = visibleItems / 2 + 1;
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Row half, the current item, starts half * itemHeight down the layout, so this puts its
        // centre at the view's centre: height 200, rows 40 and half 3 give 100 - 120 - 20 = -40,
        // placing the current row at 80 to 120.
        canvas.translate(getPaddingLeft(), center - half * itemHeight - itemHeight / 2 + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            // Touches are consumed even when the wheel is disabled or has no adapter, so nothing
            // behind it receives them.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedY = event.getY();
                // A new touch stops any fling or settle in progress.
                scroller.forceFinished(true);
                removeCallbacks(animator);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking vertical drags away from the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Truncated to whole pixels; lastTouchedY moves only when a pixel was used, so
                // small moves add up instead of being lost.
                int distance = (int) (event.getY() - lastTouchedY);
                if (distance != 0) {
                    startScrolling();
                    doScroll(distance);
                    lastTouchedY = event.getY();
                }
                break;
        }
        // On a release the detector returns true when onFling ran, and the animator justifies
        // later; any other release, or a cancel, justifies now.
        if (!gestureDetector.onTouchEvent(event) && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            justify();
        }
        return true;
    }

    /**
     * Moves the items by delta pixels; every full item height passed changes the current item.
     */
    private void doScroll(int delta) {
        if (itemHeight == 0) {
            return;
        }
        scrollingOffset += delta;
        // Integer division truncates toward zero, so with 50 px rows any offset from -49 to 49
        // changes no item.
        int count = scrollingOffset / itemHeight;
        // A positive offset moves the rows down and brings earlier ones in, so the index goes
        // down.
        int pos = currentItem - count;
        int itemsCount = viewAdapter.getItemsCount();
        if (pos < 0) {
            // At the ends count is cut to the rows that actually exist.
            count = currentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            count = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        // Saved because setCurrentItem clears scrollingOffset.
        int offset = scrollingOffset;
        if (pos != currentItem) {
            setCurrentItem(pos);
        }
        // With 50 px rows: item 5, offset 0 and delta +120 give offset 120, count 2, item 3 and a
        // remaining offset of 20; from item 1, delta +160 cuts count to 1, giving item 0 and
        // offset 110, which the cap below brings to 50.
        scrollingOffset = offset - count * itemHeight;
        // Past the first or last item it moves at most one item height
        if (currentItem == 0 && scrollingOffset > itemHeight) {
            scrollingOffset = itemHeight;
        } else if (currentItem == itemsCount - 1 && scrollingOffset < -itemHeight) {
            scrollingOffset = -itemHeight;
        }
        invalidate();
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Settles on the nearest item, then reports the end of scrolling.
     */
    private void justify() {
        // By default the rows return to the rest position of the current item.
        int need = -scrollingOffset;
        if (scrollingOffset > itemHeight / 2 && currentItem > 0) {
            // Past half a row toward an existing neighbour the move is completed: with 50 px rows,
            // offset 30 at item 4 needs 20 more, reaching 50, which doScroll turns into item 3
            // with offset 0.
            need = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2 && currentItem < viewAdapter.getItemsCount() - 1) {
            need = -itemHeight - scrollingOffset;
        }
        // With no distance or no row height there is nothing to animate, so scrolling ends at
        // once.
        if (need != 0 && itemHeight > 0) {
            isJustifying = true;
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, need, SCROLL_DURATION);
            removeCallbacks(animator);
            postDelayed(animator, FRAME_DELAY);
        } else {
            finishScrolling();
        }
    }

    private void finishScrolling() {
        isJustifying = false;
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            boolean running = scroller.computeScrollOffset();
            int curr = scroller.getCurrY();
            int delta = curr - lastScrollY;
            lastScrollY = curr;
            if (delta != 0) {
                doScroll(delta);
            }
            // Order matters: a running Scroller keeps stepping, an ended justify finishes
            // scrolling, and an ended fling settles on the nearest row.
            if (running && !scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            } else if (isJustifying) {
                finishScrolling();
            } else {
                justify();
            }
        }
    };
}
