package com.elvotia.app.activity.trash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping an item to the left uncovers the buttons the subclass gives in
 * instantiateUnderlayButton, drawn side by side at the item's right edge. The item stays open
 * until one of its buttons is tapped, another item is swiped or the list is touched outside the
 * item; then it slides back. A tapped button gets the item's adapter position.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private static final int BUTTON_WIDTH_DP = 80;
    private static final int BUTTON_TEXT_SIZE_SP = 14;

    private final Context context;
    private final int buttonWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private RecyclerView recyclerView;
    // Adapter position of the item that is open, or -1.
    private int swipedPos = -1;

    public SwipeToDeleteCallback(Context context) {
        super(0, ItemTouchHelper.LEFT);
        this.context = context;
        this.buttonWidth = (int) (BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        paint.setTextSize(BUTTON_TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTapOpenItem(e.getX());
            }
        });
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Added before the ItemTouchHelper, so this listener sees each touch first.
        recyclerView.addOnItemTouchListener(touchListener);
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAbsoluteAdapterPosition();
        if (swipedPos != pos) {
            recoverSwipedItem();
        }
        swipedPos = pos;
    }

    /**
     * Released once its buttons are fully uncovered, the item stays open. ItemTouchHelper applies
     * the fraction to the RecyclerView's width.
     */
    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        int width = recyclerView.getWidth();
        if (width <= 0) {
            return super.getSwipeThreshold(viewHolder);
        }
        return Math.min(1f, (float) getButtons(viewHolder).size() * buttonWidth / width);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX = dX;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buttons = getButtons(viewHolder);
            // The item moves with the finger only as far as its buttons are wide, and stays there.
            translationX = Math.max(dX, -buttons.size() * buttonWidth);
            drawButtons(c, viewHolder.itemView, buttons, translationX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private List<UnderlayButton> getButtons(RecyclerView.ViewHolder viewHolder) {
        List<UnderlayButton> buttons = new ArrayList<>();
        instantiateUnderlayButton(viewHolder, buttons);
        return buttons;
    }

    /**
     * The uncovered strip right of the item is shared equally by the buttons, in list order from
     * left to right.
     */
    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buttons, float translationX) {
        if (buttons.isEmpty()) {
            return;
        }
        float width = -translationX / buttons.size();
        float left = itemView.getRight() + translationX;
        for (UnderlayButton button : buttons) {
            RectF rect = new RectF(left, itemView.getTop(), left + width, itemView.getBottom());
            c.save();
            c.clipRect(rect);
            paint.setColor(ContextCompat.getColor(context, button.colorResId));
            c.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            float textY = rect.centerY() - (paint.descent() + paint.ascent()) / 2;
            c.drawText(button.text, rect.centerX(), textY, paint);
            c.restore();
            left += width;
        }
    }

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (swipedPos < 0) {
                return false;
            }
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(swipedPos);
            if (holder != null && e.getY() >= holder.itemView.getTop() && e.getY() <= holder.itemView.getBottom()) {
                gestureDetector.onTouchEvent(e);
            } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                recoverSwipedItem();
            }
            return false;
        }
    };

    /**
     * A tap in the row of the open item: the button under x, if any, is found from where the item
     * is drawn now, gets the item's position, and the item is closed first.
     */
    private boolean onTapOpenItem(float x) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
        if (holder == null) {
            return false;
        }
        View itemView = holder.itemView;
        List<UnderlayButton> buttons = getButtons(holder);
        float translationX = itemView.getTranslationX();
        if (buttons.isEmpty() || translationX >= 0) {
            return false;
        }
        float width = -translationX / buttons.size();
        float left = itemView.getRight() + translationX;
        if (x < left || x > itemView.getRight()) {
            return false;
        }
        int index = Math.min((int) ((x - left) / width), buttons.size() - 1);
        int pos = swipedPos;
        recoverSwipedItem();
        buttons.get(index).clickListener.onClick(pos);
        return true;
    }

    /**
     * Rebinding the open item makes the ItemTouchHelper drop it, which puts it back in place.
     */
    private void recoverSwipedItem() {
        int pos = swipedPos;
        swipedPos = -1;
        if (pos >= 0 && recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    public static class UnderlayButton {
        private final String text;
        private final int colorResId;
        private final UnderlayButtonClickListener clickListener;

        /**
         * colorResId is a color resource that fills the button; the text is drawn on it in white.
         */
        public UnderlayButton(String text, int colorResId, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.colorResId = colorResId;
            this.clickListener = clickListener;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }
}
