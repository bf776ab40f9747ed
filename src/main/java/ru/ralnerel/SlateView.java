/*
 * Draws a rounded panel with a vertical gradient fill and a white outline behind whatever child
 * layout is inflated into it. Each constructor inflates content, either from a layout id or from a
 * "layout" attribute, and calls init. init turns on onDraw and insets the content by the padding.
 * onDraw then paints the panel inside that padding from the colors and positions fields, which the
 * two setters replace.
 */
package ru.ralnerel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * View for "Slate" style.
 */
public class SlateView extends LinearLayout
{
	private static final String ATTRIBUTE_LAYOUT = "layout";

	public static final float	CORNER_RADIUS	= 8;

	public static final float	SHADOW_RADIUS	= 3;
	public static final float	SHADOW_DX		= 1;
	public static final float	SHADOW_DY		= 1;

	private static final int	COLOR_TOP		= Color.parseColor("#F1EDF1");
	private static final int	COLOR_BOTTOM	= Color.parseColor("#D6D3D6");

	public static int[]			DEF_COLORS		= new int[]
												{ COLOR_TOP, COLOR_BOTTOM };
	public static int[]			SOLID_GREEN		= new int[]
												{ Color.parseColor("#DEF9A9"), Color.parseColor("#C2E779"), };
	/**
	 * Stops for DEF_COLORS: the top color sits at 0 and blends into the bottom color by 60% of the
	 * height. Below that point CLAMP holds the bottom color.
	 */
	public static float[]		DEF_POSITIONS	= new float[]
												{ 0, .6f };

	private int[]				colors			= DEF_COLORS;
	private float[]				positions		= DEF_POSITIONS;

	public SlateView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Creates slate view with the given content layout
	 * 
	 * @param context
	 *            - context
	 * @param contentLayoutId
	 *            - layout identifier
	 */
	public SlateView(Context context, int contentLayoutId)
	{
		super(context);
		LayoutInflater.from(context).inflate(contentLayoutId, this, true);
		init();
	}

	/**
	 * Creates slate view with attributes
	 * 
	 * @param context
	 *            - context
	 * @param attrs
	 *            - view attributes
	 */
	public SlateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();

		// Used when no attribute is named "layout". If several match, the last one wins, and one
		// with no resource value gives 0.
		int res = R.layout.slate_chat;
		for (int i = 0; i < attrs.getAttributeCount(); i++)
		{
			if (attrs.getAttributeName(i).equals(ATTRIBUTE_LAYOUT))
			{
				res = attrs.getAttributeResourceValue(i, 0);
			}
		}

		LayoutInflater.from(context).inflate(res, this, true);
	}

	protected void init()
	{
		// LinearLayout skips onDraw by default; without this the gradient panel would never be
		// painted.
		setWillNotDraw(false);

		setBackgroundColor(Color.TRANSPARENT);
		
		// 3 + 1 gives 4 pixels on each side. onDraw draws inside this padding, so the children sit
		// within the panel.
		int padding = (int) (SHADOW_RADIUS + 1);
        setPadding(padding, padding, padding, padding);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		RectF rect = new RectF(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		Paint paint = new Paint();

		// gradient fill
		paint.setAntiAlias(true);
		paint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		// LinearGradient needs colors and positions of equal length, so setColors and setPositions
		// must be changed together; new arrays are used at the next onDraw.
		paint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
				rect.bottom, colors, positions, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);

		// white border
		paint.setShader(null);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
	}

	/**
	 * @param colors
	 *            the colors to set
	 */
	public void setColors(final int[] colors)
	{
		this.colors = colors;
	}

	/**
	 * @param positions
	 *            the positions to set
	 */
	public void setPositions(final float[] positions)
	{
		this.positions = positions;
	}
}
