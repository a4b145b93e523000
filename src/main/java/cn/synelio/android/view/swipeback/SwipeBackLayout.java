/*
 * Wraps an activity's content and lets a drag from the left edge shift it sideways. A down records
 * the start point, and later moves decide whether a horizontal edge drag has begun; from then on
 * this layout takes the events and moves the content with a translation. On release a Scroller,
 * stepped by a posted Runnable, slides the content back to 0 or out to the full width, and the
 * slide-out ends by finishing the activity. attachToActivity must run before any gesture works,
 * because it sets both the content view and the activity.
 */
package cn.synelio.android.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds the activity content; the content can be dragged right from the left edge. Let go past
 * the threshold it slides out and the activity finishes, otherwise it slides back.
 */
public class SwipeBackLayout extends FrameLayout {
	/** Part of the width the content must be dragged to close the activity */
	private static final float SCROLL_THRESHOLD = 0.3f;
	/** Width of the left edge a drag starts from, dp */
	private static final int EDGE_SIZE = 20;
	/**
	 * Length in milliseconds of the slide after release.
	 */
	private static final int SETTLE_DURATION = 300;
	/**
	 * Delay in milliseconds between animation steps, about one frame at 60 frames per second.
	 */
	private static final int FRAME_DELAY = 16;
	/**
	 * Shade over the uncovered strip; its alpha byte is the darkest value, approached as the drag
	 * nears zero.
	 */
	private static final int SCRIM_COLOR = 0x99000000;

	private Activity mActivity;
	private View mContentView;
	private boolean mEnable = true;
	private int mEdgeSize;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mEdgeTouched;
	private boolean mDragging;
	private int mContentLeft;
	/**
	 * Set while the slide-out runs; it blocks new edge drags and makes the settle end by finishing
	 * the activity.
	 */
	private boolean mFinishing;
	private Scroller mScroller;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// dp to pixels, rounded: at density 3 the edge is 20 * 3 + 0.5 = 60 px wide.
		mEdgeSize = (int) (EDGE_SIZE * context.getResources().getDisplayMetrics().density + 0.5f);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
		setWillNotDraw(false);
	}

	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	public void setContentView(View view) {
		mContentView = view;
	}

	/**
	 * Moves the window content into this layout and this layout into the window.
	 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		// The theme's window background is put on the moved content; SwipeBackActivityHelper makes
		// the window transparent, so the background then slides with the content.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
		if (background != 0) {
			decorChild.setBackgroundResource(background);
		}
		// The child must leave the decor before addView, since a view that already has a parent
		// cannot be added to another.
		decor.removeView(decorChild);
		addView(decorChild);
		setContentView(decorChild);
		decor.addView(this);
	}

	/**
	 * Slides the content out to the right and finishes the activity.
	 */
	public void scrollToFinishActivity() {
		mFinishing = true;
		// Uses the same settle as a released drag, with mFinishing set first so that the end of
		// the animation finishes the activity.
		settleTo(getWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnable || mContentView == null) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startTracking(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				checkDrag(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mEdgeTouched = false;
				break;
		}
		// Children get the events until a drag is recognised; from then on, returning true sends
		// the rest of the gesture to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnable || mContentView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startTracking(ev);
				// When no child took the down, the rest of the stream comes here only for a touch
				// at the edge.
				return mEdgeTouched;
			case MotionEvent.ACTION_MOVE:
				checkDrag(ev);
				if (mDragging) {
					// The offset is measured from the down point and never goes negative: a down
					// at x 10 followed by a move to 310 puts the content 300 px right.
					setContentLeft((int) Math.max(0, ev.getX() - mDownX));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					// Only a release past 30 percent of the width finishes: with width 1080 the
					// content must be more than 324 px right; a cancel always slides back.
					mFinishing = ev.getAction() == MotionEvent.ACTION_UP
							&& mContentLeft > getWidth() * SCROLL_THRESHOLD;
					settleTo(mFinishing ? getWidth() : 0);
				}
				mDragging = false;
				mEdgeTouched = false;
				break;
		}
		return mEdgeTouched || mDragging;
	}

	private void startTracking(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mEdgeTouched = !mFinishing && mDownX <= mEdgeSize;
	}

	private void checkDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// A drag starts only from an edge touch that has moved past the touch slop and more
		// sideways than up or down: dx 30 and dy 10 with slop 24 start one, dx 30 and dy 40 do
		// not.
		if (mEdgeTouched && !mDragging && dx > mTouchSlop && dx > Math.abs(dy)) {
			mDragging = true;
			// A new drag stops any settle still running, so the two do not both move the content.
			mScroller.forceFinished(true);
			removeCallbacks(mSettle);
			// Keeps the decor and other ancestors from taking the gesture away.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void setContentLeft(int left) {
		mContentLeft = left;
		mContentView.setTranslationX(left);
		invalidate();
	}

	private void settleTo(int left) {
		mScroller.forceFinished(true);
		// The Scroller holds the horizontal start and distance; the Runnable reads the position
		// from it over time.
		mScroller.startScroll(mContentLeft, 0, left - mContentLeft, 0, SETTLE_DURATION);
		removeCallbacks(mSettle);
		postDelayed(mSettle, FRAME_DELAY);
	}

	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			// Scroller works out the position from elapsed time, so a late post jumps ahead
			// instead of slowing the slide.
			if (mScroller.computeScrollOffset() && !mScroller.isFinished()) {
				setContentLeft(mScroller.getCurrX());
				postDelayed(this, FRAME_DELAY);
				return;
			}
			// Snapping to the final X makes sure the target is reached even if the last step fell
			// short.
			setContentLeft(mScroller.getFinalX());
			if (mFinishing && mActivity != null && !mActivity.isFinishing()) {
				mActivity.finish();
				// The content has already slid out, so no closing animation is played.
				mActivity.overridePendingTransition(0, 0);
			}
		}
	};

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean ret = super.drawChild(canvas, child, drawingTime);
		// The uncovered part left of the content gets darker the less it is dragged
		if (child == mContentView && mContentLeft > 0 && getWidth() > 0) {
			float percent = 1 - (float) mContentLeft / getWidth();
			// Alpha scales with the share of the width still covered: 0x99 is 153, and with width
			// 1000 and left 250 it is 153 * 0.75, truncated to 114.
			int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * percent);
			canvas.save();
			// The shade is clipped to the strip left of the content, so the content itself is not
			// darkened.
			canvas.clipRect(0, 0, mContentLeft, getHeight());
			canvas.drawColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
			canvas.restore();
		}
		return ret;
	}
}
