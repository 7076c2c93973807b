/*
 * Extends a leanback grid view with three focus modes (key-driven, touch-fix, no focus), a focus
 * frame drawn over the selected item, optional wrap-around key navigation and scroll-range
 * callbacks. Scroll callbacks add up the distance moved since the scroll last left the idle state.
 * When the scroll stops, that total decides the visible-range report and, in touch-fix mode, which
 * item becomes selected. draw() frames the selected view through an IFocusDrawer, moving the frame
 * to where the selection will settle. Selection and child-focus calls briefly lend the
 * RecyclerView's own state and recycler to the layout manager.
 */
package androidx.leanback.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;

public class MyBaseGridView extends BaseGridView {
	
	/**
	 * Chooses how selection follows input: KEYBOARD uses aligned focus scrolling, and the other
	 * modes use item scrolling, as set in setFocusType. TOUCH_FIX also picks a new selection after
	 * the user scrolls.
	 */
	public enum FocusType {
		KEYBOARD,
		TOUCH_FIX,
		NOFOCUS
	}
	
    public static interface FocusSearcher {
		View onSearchFocus(MyBaseGridView grid, View focused);
	}

	public static interface OnRequestChildFocus {
		void onRequestChildFocus(MyBaseGridView grid, View child, View focused);
	}

	/**
	 * Receives the first and last adapter positions on screen when scrolling stops, and whether
	 * the scroll moved forward (a positive total offset).
	 */
	public static interface OnScrollItems {
		void onScrollItems(MyBaseGridView grid, int fromInd, int toInd, boolean forward);
	}

	/**
	 * Strokes a rectangle inside the focus area, with separate colors and dp widths for focused
	 * and unfocused states.
	 */
	public static class ColorFocusDrawer implements IFocusDrawer {

		int mNotFocColor; TextPaint paint;
		int mColor;
		private final  int mWidth;
		private final int mUnfocWidth;

		/**
		 * Uses the same color and width for both states.
		 */
		public ColorFocusDrawer(int color, int width) {
			this(color, color, width, width);
		}

		public ColorFocusDrawer(int color, int notColor, int width, int unfocWidth) {
			paint = new TextPaint();
			paint.setAntiAlias(true);
			paint.setColor(color); mColor=color;
			mWidth = Utils.dpToPx(width);
			mUnfocWidth=Utils.dpToPx(unfocWidth);
			this.mNotFocColor=notColor;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Utils.dpToPx(width));
		}

		/**
		 * Shrinks the caller's rect in place by the stroke width before drawing. With width 3 px,
		 * a 0..100 rect becomes 3..97. A color value of 0 for the current state draws nothing and
		 * leaves the rect unchanged.
		 */
		@Override public void drawFocus(Rect rect, Canvas c, boolean hasFocus) {
			int width, color;
			if (hasFocus) {
				width = mWidth;
				color = mColor;
			} else {
				width =  mUnfocWidth; color =mNotFocColor;
			}
			if (color == 0)
				return;
			paint.setStrokeWidth(width);

			// From API 29 the color is packed into a long before it is set on the paint.
			if (Build.VERSION.SDK_INT >= 29)
             paint.setColor(Color.pack(color));
             else paint.setColor(color);
			rect.inset(width, width);
			c.drawRect(rect, paint);
		}

	}

	/**
	 * When set, setSelectedPosition only records the position in mFakeFocus, and
	 * getSelectedPosition reports it.
	 */
	protected boolean mUseFakeFocus;
	protected FocusType mFocusType=FocusType.KEYBOARD;
	private EdgeMargins mEdgeMargins;
	private int mFakeFocus = 0;
	/**
	 * Left offset in pixels used by findFirstItemFromLeft to choose the item that becomes selected
	 * after a horizontal fling.
	 */
	private int mLeftFixPadding;
	private Rect mFocRect = new Rect();
	private IFocusDrawer mFocusDrawer;
	private Listeners.OnValueChanged<Rect> mFocusDrawerRectCalculator;
	private boolean mAlignFirst = false;
	private int mNumColumns = 1;
	/**
	 * Record which of the two layout-manager fields checkLayoutFields filled in, so that only
	 * those are cleared again.
	 */
	private boolean mOwnStateSet=false;
	private boolean mOwnRecyclerSet=false;
	private RecyclerView.State mOwnState;
	private RecyclerView.Recycler mOwnRecycler;
	/**
	 * Holds the previous scroll state, so onScrollStateChanged can compare it with the new one.
	 */
	private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
	/**
	 * View chosen in touch-fix mode. It takes priority over the layout manager's selection in
	 * getSelectedPosition and getSelectedView.
	 */
	View mPhoneFocused=null;
	/**
	 * Scroll distance added up since the scroll state last left idle; its sign gives the scroll
	 * direction.
	 */
	private int mScrolledY = 0,mScrolledX=0;
	private boolean mScrollFromUser = false;
	private boolean mCyclicMove=false;
	private OnRequestChildFocus mOnRequestChildFocus;
	private OnScrollItems mOnScrolItems;

	public MyBaseGridView(Context ctx) {
		this(ctx,null);
	}

	public MyBaseGridView(Context ctx, AttributeSet atts) {
		super(ctx,atts,0);
		// RecyclerView's own state and recycler, lent to the layout manager outside of layout passes
	try {
			Field logger = RecyclerView.class.getDeclaredField("mState");

			logger.setAccessible(true);
			mOwnState = (RecyclerView.State) logger.get(this);

			Field mRec = RecyclerView.class.getDeclaredField("mRecycler");
			mRec.setAccessible(true);
			mOwnRecycler = (RecyclerView.Recycler) mRec.get(this);
			} catch(Throwable err)
			{
			MyLog.err(err);
			}
			// Drawing is enabled so that draw() can paint the focus frame, and aligned focus
			// scrolling is the default for KEYBOARD mode.
			initBaseGridViewAttributes(ctx,atts);
		setWindowAlignmentPreferKeyLineOverHighEdge(false);
		setWindowAlignmentPreferKeyLineOverLowEdge(false);
		setWillNotDraw(false);
		getLayManager().setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED);
	}

	public void setFocusSearch(boolean def) {
		getLayManager().setFocusSearchDisabled(!def);
	}
	
	
	
	/**
	 * Item scrolling is used for the touch modes, so that a focus change does not pull the item to
	 * the alignment line.
	 */
	public void setFocusType(FocusType type,int leftPad)
	{ this.mFocusType=type;
	  this.mLeftFixPadding=leftPad;
	setSaveChildrenPolicy(BaseGridView.SAVE_ON_SCREEN_CHILD);
	 getLayManager().setFocusScrollStrategy(type==FocusType.KEYBOARD?BaseGridView.FOCUS_SCROLL_ALIGNED:BaseGridView.FOCUS_SCROLL_ITEM);
	}

	/**
	 * An offset percent of -1 marks an absolute pixel offset; getWindowAlignValue relies on this.
	 * mAlignFirst makes draw() place the frame on the alignment line.
	 */
	public void setAlignToFirstItem(float offset, boolean isPercent)
	{
		setWindowAlignment(1);
		setWindowAlignmentPreferKeyLineOverLowEdge(false);
		if (isPercent) {
			setWindowAlignmentOffsetPercent((float) offset);
		} else {
			setWindowAlignmentOffsetPercent(-1);
			setWindowAlignmentOffset((int) offset);
		}
		mAlignFirst=true;
		setWillNotDraw(false);
	}

	/**
	 * The layout fields are lent only for the length of this call, and the listener runs after the
	 * superclass has handled the focus.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		checkLayoutFields(true);
		mPhoneFocused=child;
		if (isVert() && mFocusType== FocusType.NOFOCUS)
			MyLog.log("Child focus requested: " + getViewPosition(child));
		super.requestChildFocus(child, focused);
		if (mOnRequestChildFocus != null) {
			mOnRequestChildFocus.onRequestChildFocus(this, child, focused);
		}
		checkLayoutFields(false);
	}

	@Override
	public void onScrolled(int dx, int dy) {
		mScrolledX+=dx;
		mScrolledY+=dy;
		super.onScrolled(dx, dy);
	}
	
	/**
	 * Walks the children from last to first and keeps overwriting the result, so it returns the
	 * lowest-index child whose bottom is on screen and which is at most half cut off at the top.
	 * For a 200 px child, top -80 qualifies (80 < 100), but top -120 does not.
	 */
	View findFirstItemFromTop() { 
        final int count = getChildCount();
        final int parentHeight = getHeight();
        View lastView=null;
        for (int i = count-1; i>=0; i--) {
            View view = getChildAt(i);
            int top = view.getTop();
            int bottom = view.getBottom();
            int height=view.getHeight()/2;
            if(bottom>0) if(top>=0 ||0-top<height)
            lastView = view;
        }
        return lastView;
    }

     /**
      * Walks forward and keeps the last match: the highest-index child that starts inside the view
      * with more than half its height still visible. For a 1000 px view and a 200 px child, top
      * 850 qualifies (150 > 100), but top 950 does not.
      */
     View findFirstItemFromBottom() { 
        final int count = getChildCount();
        final int parentHeight = getHeight();
        View lastView=null;
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int top = view.getTop();
            int bottom = view.getBottom();
            int height=view.getHeight()/2;
            if(bottom>0) if(top<parentHeight) if(parentHeight-top>height)
            lastView = view;
        }
        return lastView;
    }

    /**
     * Returns the first child whose left edge reaches mLeftFixPadding. Until one is found, it
     * remembers the latest child with a non-negative left edge. With padding 40 and lefts -100,
     * 10, 300, it returns the child at 300.
     */
    View findFirstItemFromLeft() { 
        final int count = getChildCount();
        View lastView=null;
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int Left = view.getLeft();
            if(Left>=mLeftFixPadding){
            lastView = view;
            break;
            }
            if(Left>=0)
            lastView = view;
        }
        return lastView;
    }

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		// The totals are reset only on the first change away from idle, so at the next idle they
		// hold the whole gesture, fling included.
		if (mScrollState == RecyclerView.SCROLL_STATE_IDLE) {
			mScrolledX=0; mScrolledY=0;
			mScrollFromUser = state == RecyclerView.SCROLL_STATE_DRAGGING;
		}
		MyLog.log("Scroll state changed: " + state);
		if (state == RecyclerView.SCROLL_STATE_IDLE)
			onStopScroll();
		// Vertical grids fix the selection after any drag ends. Horizontal grids fix it only after
		// a settle that moved more than 100 dp.
		if (mFocusType== FocusType.TOUCH_FIX && ((isVert() && mScrollFromUser && state == RecyclerView.SCROLL_STATE_IDLE) || (!isVert()&& Math.abs(mScrolledX)>Utils.dpToPx(100) && mScrollState== RecyclerView.SCROLL_STATE_SETTLING && state==RecyclerView.SCROLL_STATE_IDLE))) {
			View view;
			if(isVert()){
	// A positive total means the content scrolled down, so the candidate is taken from the bottom
	// edge.
	if(mScrolledY>0){
		view = findFirstItemFromBottom();
	} else
			view = findFirstItemFromTop();
			} else view=findFirstItemFromLeft();
			
			if (view != null)
				onScrollIdle(view, getViewPosition(view));
		}
		mScrollState = state;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	protected void onScrollItems(int minInd,int maxInd,boolean up)
	{if(mOnScrolItems==null)return;
	mOnScrolItems.onScrollItems(this,minInd,maxInd,up);
	   }
	   
	   public View getFirstScreenView()
	   { if(!(getFirstScreenPos()>=0)) return null;
	   return findViewByPosition(getFirstScreenPos()); }
	   
	   /**
	    * Returns the adapter position of the first child in child order whose far edge is past 0.
	    * The loop stops at a child starting beyond the view's size. Returns -1 if there is none.
	    */
	   public int getFirstScreenPos() { 
        final int count = getChildCount();
        int lastView=-1;
        for (int i=0; i < count; i++) {
            View view = getChildAt(i);
            int top = isVert()?view.getTop():view.getLeft();
            int bottom = isVert()?view.getBottom():view.getRight();
            
            if(top>(isVert()?getHeight():getWidth())) break;
            
            if(bottom>0){
	int ind=getViewPosition(view);
	if(lastView<0)lastView = ind;
	
            }
        }
        return lastView;
    }
	
	/**
	 * The first and last children that overlap the view give the reported range. Direction comes
	 * from the gesture total kept since leaving idle.
	 */
	private void onStopScroll() {
		int minInd=-1,maxInd=-1;
         final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int top = isVert()?view.getTop():view.getLeft();
            int bottom = isVert()?view.getBottom():view.getRight();
            
            if(top>(isVert()?getHeight():getWidth())) break;
            
            
            if(bottom>0){
	int ind=getViewPosition(view);
	if(minInd<0) {
	minInd = ind;
}
	maxInd=ind;
            }
            	
            
        }
        if(minInd>=0 && maxInd>=0) onScrollItems(minInd,maxInd,(isVert()?mScrolledY:mScrolledX)>0);
               
	}

	/**
	 * With fake focus on, the real selection is not moved and subposition is ignored.
	 */
	@Override
	public void setSelectedPosition(int position, int subposition) {
		checkLayoutFields(true);
		if (mUseFakeFocus)
			mFakeFocus = position;
		else
			super.setSelectedPosition(position, subposition);
		checkLayoutFields(false);
	}

	/**
	 * Must be called with true before, and false after, a layout-manager call made outside a
	 * layout pass. Fields that were already set are left alone.
	 */
	private void checkLayoutFields(boolean isSet) {

		if (isSet) {
			if (getLayManager().mState == null) {
				mOwnStateSet=true;
				getLayManager().mState = mOwnState;
			}
			if (getLayManager().mRecycler == null) {
				getLayManager().mRecycler = mOwnRecycler;
				mOwnRecyclerSet=true;
			}
		} else {
			if (mOwnStateSet) {
				getLayManager().mState = null;
				mOwnStateSet = false;
			}
			if (mOwnRecyclerSet) {
				getLayManager().mRecycler = null;
				mOwnRecyclerSet = false;
			}
		}	
		
		}

	/**
	 * Vertical grids switch to aligned scrolling for the smooth move, then restore item scrolling
	 * 100 ms later. Horizontal grids select at once without that switch.
	 */
	protected void onScrollIdle(View view, final int pos) {
		if(mFocusType!= FocusType.TOUCH_FIX || getSelectedPosition()==pos) return;
		MyLog.log("Scroll phone fix "+pos);
		mPhoneFocused=view;
       if(isVert()){
		setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED);
		setSelectedPositionSmooth(pos);
       mPhoneFocused.requestFocus();
		MyBaseGridView.this.postDelayed(()->
		setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM), 100);
		
       } else { 
		setSelectedPosition(pos);
        mPhoneFocused.requestFocus();
        }
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Wraps the selection at the ends and consumes the key. With 5 items, pressing up at
		// position 0 in a vertical grid selects position 4. Lists of 0 or 1 items fall through to
		// normal handling.
		if(mCyclicMove && getItemsCount()>1){
			if(getSelectedPosition() == 0 
				&& (Utils.isKeyUp(event) && isVert() ||	Utils.isKeyLeft(event)&&!isVert()))
				{
				setSelectedPosition(getItemsCount()-1);
				return true;
				} else
			if(getSelectedPosition() == getItemsCount()-1 
				&& (Utils.isKeyDown(event)&&isVert()||Utils.isKeyRight(event)&&!isVert()))
				{
				setSelectedPosition(0);
				return true;
				}
			}
		return super.dispatchKeyEvent(event);
	}

	
	  public void setOnRequestChildFocus(OnRequestChildFocus OnRequestChildFocus) {
        this.mOnRequestChildFocus = OnRequestChildFocus;
      
    }

	public GridLayoutManager getLayManager() {
		return mLayoutManager;
	}

	/**
	 * The decoration's presence is what isForceCentered reports, and draw() then centers the
	 * frame.
	 */
	public void setForceCentered(boolean centered) {
		if (centered) {
			addItemDecoration(mEdgeMargins = new EdgeMargins());
		} else {
			if (mEdgeMargins != null)
				removeItemDecoration(mEdgeMargins);
			mEdgeMargins = null;
		}
	}
	
	
	
	public void setCyclicMove(boolean cyclicMove)
	{ this.mCyclicMove=cyclicMove;
		
		}

	/**
	 * The frame is drawn after the children, so it sits on top of them. Its style depends on
	 * whether any child currently holds focus.
	 */
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		if (mFocusDrawer == null)
			return;
		View selView = getSelectedView();
		if (selView == null) {
			return;
		}
		mFocRect.set(selView.getLeft(), selView.getTop(), selView.getRight(),
				selView.getBottom());
		// Only KEYBOARD mode adjusts the frame, moving it to where alignment will settle the item
		// rather than where the item is now.
		if (mFocusType== FocusType.KEYBOARD) {
			if (mFocusDrawerRectCalculator != null) {
				mFocusDrawerRectCalculator.onValueChanged(mFocRect);
			}
			if (isForceCentered() || isSelCentered(selView)) {
				focusRectCenter();
			} else if (mAlignFirst)
				focusRectToFirst();
		}

		mFocusDrawer.drawFocus(mFocRect, c,
				getFocusedChild() != null);
	}

	/**
	 * A percent offset is applied to the view's size: 50 percent of a 1080 px height gives 540.
	 */
	private int getWindowAlignValue() {
		if (getWindowAlignmentOffsetPercent() == -1)
			return (int) getWindowAlignmentOffset();
		return (int) ((isVert() ? getHeight() : getWidth())
				* getWindowAlignmentOffsetPercent() / 100f);
	}

	
	/**
	 * Centers the frame on the alignment line; position 0 keeps its real place. With the line at
	 * 540 and a 200 px frame, the top becomes 440.
	 */
	private void focusRectToFirst() {

		if (getSelectedPosition() == 0)
			return;
		final int align = getWindowAlignValue();
		setFocRectStart(align - (isVert() ? mFocRect.height() : mFocRect
				.width()) / 2);

	}

	/**
	 * Moves the frame along the scroll axis and keeps its size.
	 */
	private void setFocRectStart(int value) {
		if (isVert())
			mFocRect.set(mFocRect.left, value, mFocRect.right,
					mFocRect.height() + value);
		else
			mFocRect.set(value, mFocRect.top,
					mFocRect.width() + value, mFocRect.bottom);
	}

	/**
	 * Drawing is turned back on, so that a drawer set before attachment still gets draw() calls.
	 */
	@Override
	protected void onAttachedToWindow() {
		if (mFocusDrawer != null)
			setWillNotDraw(false);
		super.onAttachedToWindow();
	}

	/**
	 * For a 1080 px height and a 200 px frame, the start becomes 440.
	 */
	private void focusRectCenter() {
		if (isVert())
			setFocRectStart((getHeight() - mFocRect.height()) / 2);
		else
			setFocRectStart((getWidth() - mFocRect.width()) / 2);
	}

	/**
	 * Judges whether the item will be centered, from how many items of its size fit on screen.
	 * 1080 / 200 = 5 gives halfCount (5 + 1) / 2 = 3, so with 20 items positions 4 to 16 count as
	 * centered. Low-edge alignment and multi-column grids never count.
	 */
	private boolean isSelCentered(View selView) {
		if (getWindowAlignment() == BaseGridView.WINDOW_ALIGN_LOW_EDGE
				|| mNumColumns > 1)
			return false;
		final int pos = getViewPosition(selView);
		// Guards the division below against zero size before layout.
		final int selSize = isVert() ? selView.getHeight() : selView.getWidth();
		if (selSize == 0)
			return false;
		final int halfCount = ((isVert() ? getHeight() : getWidth()) / selSize + 1) / 2;
		return pos > halfCount && pos < getItemsCount() - halfCount;
	}

	public int getItemsCount() {
		return getAdapter() == null ? 0 : getAdapter().getItemCount();
	}

	public void setFocusDrawer(IFocusDrawer drawer) {
		this.mFocusDrawer = drawer;
	}

	/**
	 * Checks in order: fake focus, if its position is non-negative; then the touch-fix view; then
	 * the layout manager's selection.
	 */
	@Override
	public int getSelectedPosition() {
		if (mUseFakeFocus && mFakeFocus >= 0)
			return mFakeFocus;
		else if(mPhoneFocused!=null && mFocusType== FocusType.TOUCH_FIX )
			return getViewPosition(mPhoneFocused);
		return super.getSelectedPosition();
	}

	public View getSelectedView() {
		if(mFocusType== FocusType.TOUCH_FIX && mPhoneFocused!=null)
		return mPhoneFocused;
		return findViewByPosition(getSelectedPosition());
	}

	/**
	 * Returns NO_POSITION for null views and for views without RecyclerView layout params, such as
	 * views not yet added by the RecyclerView.
	 */
	public int getViewPosition(View view) {
		return (view == null || !(view.getLayoutParams() instanceof RecyclerView.LayoutParams)) ? RecyclerView.NO_POSITION
				: getChildAdapterPosition(view);
	}

	public RecyclerView.ViewHolder getViewHolderForPos(int pos) {
		return findViewHolderForAdapterPosition(pos);
	}

	/**
	 * Reads the layout manager's grid directly, and gives 0 before any grid exists.
	 */
	public int getFirstVisibleIndex() {
		GridLayoutManager layManager = getLayManager();
		return layManager.mGrid == null ? 0 : layManager.mGrid.mFirstVisibleIndex;
	}

	public int getLastVisibleIndex() {
		GridLayoutManager layManager = getLayManager();
		return layManager.mGrid == null ? 0 : layManager.mGrid.mLastVisibleIndex;
	}

	public View findViewByPosition(int position) {
		return mLayoutManager.findViewByPosition(position);
	}

	public boolean isForceCentered() {
		return mEdgeMargins != null;
	}

	public void setOrientation(int orientation) {
		mLayoutManager.setOrientation(orientation);
	}

	/**
	 * Smoothly scrolls to the current selection with an extra primary-axis offset. Failures are
	 * logged, not thrown.
	 */
	public void scrollToSel(final int offsetPrimary) {
		int pos = getSelectedPosition();
		if (pos >= 0)
			try {
				getLayManager().scrollToSelection(pos, 0,
						true, offsetPrimary);
			} catch (Throwable e) {
				MyLog.err(e);
			}
	}
	
	
	/**
	 * Switches to aligned scrolling when the current strategy is different, then restores it 200
	 * ms later. A negative selection skips the scroll but still restores.
	 */
	public void scrollCenteredSel()
	{
		int pos = getSelectedPosition();
		final int strategy=getFocusScrollStrategy();
		boolean centered;
		if(centered=strategy!=BaseGridView.FOCUS_SCROLL_ALIGNED)
		  setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED);
		if (pos >= 0)
			try {
				getLayManager().scrollToSelection(pos, 0,
						true, 0);
			} catch (Throwable e) {
				MyLog.err(e);
			}
			if(centered) 
			MyBaseGridView.this.postDelayed(()->setFocusScrollStrategy(strategy),200);
	}
	

	public void setUseFakeFocus(boolean fakeFocus) {
		this.mUseFakeFocus = fakeFocus;
	}

	public boolean isVert() {
		return getLayManager().mOrientation == RecyclerView.VERTICAL;
	}

	public static interface IFocusDrawer {
		void drawFocus(Rect focus, Canvas canvas, boolean isMainFocus);
	}

	/**
	 * Gives the first and last items a margin of at least 2000 px, or their own size if larger, on
	 * the leading and trailing edge. This leaves enough room for alignment to scroll them to the
	 * middle.
	 */
	private static class EdgeMargins extends RecyclerView.ItemDecoration {

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			MyBaseGridView pa = (MyBaseGridView) parent;
			final int ind = pa.getViewPosition(view);
			final int maxInd = pa.getItemsCount() - 1;
			final boolean end = ind == maxInd;
			final boolean start = ind == 0;
			if (!end && !start)
				return; 
			final int margin = Math.max(pa.isVert() ?
					view.getHeight() : view.getWidth(), 2000);
			if (start) {
				if (pa.isVert())
					outRect.top = margin;
				else
					outRect.left = margin;
			}
			if (end) {
				if (pa.isVert())
					outRect.bottom = margin;
				else
					outRect.right = margin;
			}
		}

	}

	/**
	 * Adds fixed pixel space before item 0 only, on the scroll axis.
	 */
	private static class PixelPadding extends RecyclerView.ItemDecoration {

		private final int mSize;

		public PixelPadding(int pixels) {
			mSize = pixels;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			MyBaseGridView gr = (MyBaseGridView) parent;
			int ind = gr.getViewPosition(view);
			if (ind == 0)
				if (gr.isVert())
					outRect.top = mSize;
				else
					outRect.left = mSize;
		}

	}

	public void setFirstItemPadding(int i) {
		addItemDecoration(new PixelPadding((int) i));
	}

	public void notifyChange() {
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();

	}

	public void setFocusDrawerRectCalculator(Listeners.OnValueChanged<Rect> calculator) {
		mFocusDrawerRectCalculator = calculator;
	}

	public void setOnScrolItemsListener(OnScrollItems lis)
	{this.mOnScrolItems=lis;
	  
	   }
	
	

	/**
	 * Also recorded locally because isSelCentered treats grids with more than one column as never
	 * centered.
	 */
	public void setNumColumns(int i) {
		mNumColumns = i;
		getLayManager().setNumRows(i);
		requestLayout();
	}

}
