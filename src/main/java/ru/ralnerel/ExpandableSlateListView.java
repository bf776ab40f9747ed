/*
 * Expandable list styled like SlateListView, with thin gray child dividers and no footer divider.
 * The selector is hidden when the last touched or key-selected row holds an ImGroup, so only
 * non-group rows show the highlight.
 */
package ru.ralnerel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import ru.ralnerel.im.services.ImGroup;

public class ExpandableSlateListView extends ExpandableListView {

    /**
     * Flat list position of the last row hit by a touch or key press that the list handled; the
     * selector reads it on every draw.
     */
    private int selectedPos;

    public ExpandableSlateListView(Context context, AttributeSet attribSet) {
        super(context, attribSet);
        init();
    }

    public ExpandableSlateListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setSelector(new SlateSelector());
        SlateListView.configure(this);
        setChildDivider(new ColorDrawable(Color.parseColor("#c0c0c0")));
        setFooterDividersEnabled(false);
        setDividerHeight(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        if (result) {
            // pointToPosition gives INVALID_POSITION when no row is under the point;
            // getItemAtPosition then returns null, which is not an ImGroup, so the highlight is
            // drawn.
            selectedPos = pointToPosition((int) ev.getX(), (int) ev.getY());
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);
        if (result) {
            selectedPos = getSelectedItemPosition();
        }
        return result;
    }

    private class SlateSelector extends SlateListView.SlateSelector {

        @Override
        public void draw(Canvas canvas) {
            Object selectedItem = getItemAtPosition(selectedPos);
            if (!(selectedItem instanceof ImGroup)) {
                super.draw(canvas);
            }
        }
    }
}
