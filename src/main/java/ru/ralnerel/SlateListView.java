/*
 * List view with transparent background handling and a custom selector that paints a rounded
 * gradient highlight. configure and SlateSelector are shared with ExpandableSlateListView, which
 * subclasses the selector.
 */
package ru.ralnerel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class SlateListView extends ListView {

    protected boolean useDividers = true;

    public SlateListView(Context context) {
        super(context);
        init();
    }

    public SlateListView(Context context, AttributeSet attribSet) {
        super(context, attribSet);
        init();
    }

    private void init() {
        setSelector(new SlateSelector());
        configure(this);
    }

    /**
     * Dividers stay transparent after configure until this is called; the height is set to 1
     * either way, so row spacing is the same whether dividers show or not.
     */
    public void setUseDividers(boolean useDividers) {
        this.useDividers = useDividers;
        if (useDividers) {
            setDivider(new ColorDrawable(Color.GRAY));
        } else {
            setDivider(new ColorDrawable(Color.TRANSPARENT));
        }
        setDividerHeight(1);
        setFooterDividersEnabled(false);
    }

    protected static void configure(final ListView listView) {
        // A transparent cache color hint stops the list from filling a solid color behind rows
        // while it scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);

        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setFadingEdgeLength(30);
        listView.setPadding(3, 5, 3, 5);
        listView.setDrawSelectorOnTop(true);

        // make scrollbar overlay ListView
        listView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    }

    protected static class SlateSelector extends Drawable {

        private static final float SHADOW_X = 3.0f;
        private static final float SHADOW_Y = 3.0f;

        private static final int COLOR_SEL_TOP = Color.rgb(0xa2, 0xcf, 0x61);
        private static final int COLOR_SEL_BOTTOM = Color.rgb(0x00, 0x9f, 0x4b);

        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();
            // The rect is inset by the shadow offsets on every side: bounds 0,0,200,50 give a
            // rounded rect of 3,3,197,47.
            final RectF rect = new RectF(bounds.left + SHADOW_X, bounds.top
                    + SHADOW_Y, bounds.right - SHADOW_X, bounds.bottom
                    - SHADOW_Y);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The gradient runs vertically from COLOR_SEL_TOP at the top edge to COLOR_SEL_BOTTOM
            // at the bottom; alpha 200 of 255 leaves the row partly visible through it.
            paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
                    rect.bottom, COLOR_SEL_TOP, COLOR_SEL_BOTTOM,
                    Shader.TileMode.CLAMP));
            paint.setAlpha(200);
            canvas.drawRoundRect(rect, 8, 8, paint);
        }

        public int getOpacity() {
            return 0;
        }

        /**
         * Alpha and color filter requests are ignored, so draw always uses alpha 200.
         */
        public void setAlpha(int alpha) {

        }

        public void setColorFilter(ColorFilter cf) {

        }
    }
}
