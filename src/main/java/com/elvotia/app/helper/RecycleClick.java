/*
 * One shared click listener and one shared long-click listener are put on the item views. The
 * setters put them on views already attached, and the attach callback puts them on views attached
 * later. Each looks up the adapter position only when the view is tapped, then passes it with the
 * RecyclerView and the view to the registered callback. removeFrom undoes this: it drops the
 * attach callback and the tag, and clears both listeners on the attached views.
 */
package com.elvotia.app.helper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mydocsscanner.document.scanner.R;

/**
 * Reports taps and long presses on the items of a RecyclerView with their adapter position. The
 * helper is kept as a tag of the RecyclerView, so repeated addTo calls return the same helper and
 * a click and a long-click listener can be set through separate calls.
 */
public class RecycleClick {

    private final RecyclerView mRecyclerView;
    /**
     * Either callback may be null; the shared listeners then pass nothing on.
     */
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Looked up at tap time, so the position follows moves made since binding;
            // NO_POSITION, for example for a view being removed, drops the tap.
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (mOnItemLongClickListener != null && position != RecyclerView.NO_POSITION) {
                // The callback's answer decides whether the long press counts as handled.
                return mOnItemLongClickListener.onItemLongClicked(mRecyclerView, position, v);
            }
            return false;
        }
    };

    // Item views get the listeners when they are attached, so views created later are covered too.
    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Only the kinds of listener already requested are set, since setting one also makes
            // the view clickable or long-clickable.
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener);
            }
            if (mOnItemLongClickListener != null) {
                view.setOnLongClickListener(mOnLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private RecycleClick(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The tag is what addTo looks for, so it is set here, before any later addTo call could
        // build a second helper.
        mRecyclerView.setTag(R.id.recycle_click, this);
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static RecycleClick addTo(RecyclerView view) {
        RecycleClick recycleClick = (RecycleClick) view.getTag(R.id.recycle_click);
        if (recycleClick == null) {
            recycleClick = new RecycleClick(view);
        }
        return recycleClick;
    }

    public static void removeFrom(RecyclerView view) {
        RecycleClick recycleClick = (RecycleClick) view.getTag(R.id.recycle_click);
        if (recycleClick != null) {
            recycleClick.detach();
        }
    }

    public RecycleClick setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        // The attach callback misses views already on screen, so these are covered here.
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            mRecyclerView.getChildAt(i).setOnClickListener(mOnClickListener);
        }
        return this;
    }

    public RecycleClick setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            mRecyclerView.getChildAt(i).setOnLongClickListener(mOnLongClickListener);
        }
        return this;
    }

    /**
     * Clearing the tag means a later addTo builds a fresh helper.
     */
    private void detach() {
        mRecyclerView.removeOnChildAttachStateChangeListener(mAttachListener);
        mRecyclerView.setTag(R.id.recycle_click, null);
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            child.setOnClickListener(null);
            child.setOnLongClickListener(null);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
