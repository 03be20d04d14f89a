package com.lantator.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lantator.R;

/**
 * ListView whose rows can be moved by dragging their R.id.drag_handle. While a row is dragged, a
 * copy of it follows the finger and the row itself is hidden; releasing reports the move to the
 * DropListener. Dragging the row sideways by more than half the list width and releasing reports
 * a removal instead. The first rows (setFixedItemsCount) can neither be dragged nor be dropped
 * onto.
 */
public class DragableList extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;
    private int mFixedItemsCount;

    private final Paint mDragPaint = new Paint();
    private final Rect mHandleRect = new Rect();
    private Bitmap mDragBitmap;
    private View mDragRow;
    private int mSrcDragPos;
    private int mDragPos;
    private float mStartX;
    private float mDragX;
    private float mDragY;
    private float mDragOffsetY;

    public DragableList(Context context) {
        this(context, null);
    }

    public DragableList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setFixedItemsCount(int count) {
        mFixedItemsCount = count;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && position >= mFixedItemsCount) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.drag_handle);
                if (handle != null) {
                    handle.getDrawingRect(mHandleRect);
                    offsetDescendantRectToMyCoords(handle, mHandleRect);
                    if (mHandleRect.contains((int) ev.getX(), (int) ev.getY())) {
                        startDragging(row, position, ev);
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDragging(View row, int position, MotionEvent ev) {
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragRow = row;
        mSrcDragPos = mDragPos = position;
        mStartX = mDragX = ev.getX();
        mDragY = ev.getY();
        mDragOffsetY = ev.getY() - row.getTop();
        row.setVisibility(View.INVISIBLE);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragX = ev.getX();
                mDragY = ev.getY();
                int position = pointToPosition(getWidth() / 2, (int) mDragY);
                if (position != INVALID_POSITION && position != mDragPos && position >= mFixedItemsCount) {
                    if (mDragListener != null) {
                        mDragListener.drag(mDragPos, position);
                    }
                    mDragPos = position;
                }
                // scrolls on when the finger nears the top or bottom edge
                int step = mDragBitmap.getHeight() / 4;
                if (mDragY < getHeight() / 6) {
                    smoothScrollBy(-step, 0);
                } else if (mDragY > getHeight() * 5 / 6) {
                    smoothScrollBy(step, 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragBitmap = null;
                if (mDragRow != null) {
                    mDragRow.setVisibility(View.VISIBLE);
                }
                invalidate();
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    break;
                }
                if (Math.abs(ev.getX() - mStartX) > getWidth() / 2) {
                    if (mRemoveListener != null) {
                        mRemoveListener.remove(mSrcDragPos);
                    }
                } else if (mDropListener != null) {
                    mDropListener.drop(mSrcDragPos, mDragPos);
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mDragBitmap != null) {
            View row = getChildAt(mSrcDragPos - getFirstVisiblePosition());
            if (row != mDragRow) {
                if (mDragRow != null) {
                    mDragRow.setVisibility(View.VISIBLE);
                }
                mDragRow = row;
                if (row != null) {
                    row.setVisibility(View.INVISIBLE);
                }
            }
        }
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mDragX - mStartX, mDragY - mDragOffsetY, mDragPaint);
        }
    }
}
