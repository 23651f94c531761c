/*
 * ImageView that sizes itself from its drawable's aspect ratio along the sides chosen by the
 * fixSide attribute. The constructor reads its attributes once into final fields. onMeasure first
 * takes padding off the available space and may shrink it to a fraction of a chosen ancestor's
 * size. It then either scales the drawable to fit both sides, derives height from width, or
 * derives width from height. With no drawable, no fixed side, or a non-positive intrinsic size, it
 * falls back to ImageView's own measurement.
 */
package com.Caldarel.Tablawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	/**
	 * When both flags are set the drawable is scaled to fit inside both sides; when only one is
	 * set, that side follows the spec and the other side is derived.
	 */
	private final boolean fixWidth;
	private final boolean fixHeight;

	/**
	 * Id of the ancestor whose size caps the available space; -1 turns the cap off.
	 */
	private final int parentId;

	/**
	 * Share of the ancestor's width and height allowed; if both are exactly 1.0 the ancestor is
	 * never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// An ancestor id of -1 means none; the width and height ratios default to 1.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1 fixes the width, bit 2 fixes the height
		fixWidth = ((a.getInt(R.styleable.AspectRatioImageView_fixSide, 0) & 1) == 1);
		// A fixSide value of 3 sets both flags.
		fixHeight = ((a.getInt(R.styleable.AspectRatioImageView_fixSide, 0) & 2) == 2);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_limitHorizontalRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_limitVerticalRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int availableWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int availableHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Padding is taken off here and added back onto each measured result, so the ratio applies
		// to the content box only.
		double newAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double newAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (parentId != -1)
		{
			if ((widthRatio != 1.0) || (heightRatio != 1.0))
			{
				View ancestor = (View) getParent();
				while (ancestor != null)
				{
					if (ancestor.getId() == parentId)
					{
						ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
						if (lp != null)
						{
							double widthCap = -1.0;
							// A fixed layout width sets the cap; for example, a width of 400 with
							// ratio 0.5 and padding 20 gives 180. Zero or negative values such as
							// match_parent or wrap_content fall back to the ancestor's measured
							// width instead.
							if (lp.width > 0)
							{
								widthCap = (lp.width * widthRatio) - paddingWidth;
							}
							else
							{
								widthCap = (ancestor.getMeasuredWidth() * widthRatio) - paddingWidth;
							}
							double heightCap = -1.0;
							if (lp.height > 0)
							{
								heightCap = (lp.height * heightRatio) - paddingHeight;
							}
							else
							{
								heightCap = (ancestor.getMeasuredHeight() * heightRatio) - paddingHeight;
							}
							// A cap only lowers the available size, and only when it is positive.
							// An ancestor not yet measured gives a cap of zero or less, which is
							// ignored.
							newAvailableHeight = (((heightCap > 0) && (newAvailableHeight > heightCap)) ? heightCap : newAvailableHeight);
							newAvailableWidth = (((widthCap > 0) && (newAvailableWidth > widthCap)) ? widthCap : newAvailableWidth);
						}
						// The walk stops at the first ancestor with the matching id, even when it
						// has no layout params.
						break;
					}
					else
					{
						// The walk ends at the root, whose parent is not a View.
						ancestor = (ancestor.getParent() instanceof View) ? (View) ancestor.getParent() : null;
					}
				}
			}
		}

		final Drawable d = getDrawable();

		if (d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// Both sides fixed: one scale factor, the smaller of the two per-side ratios, keeps
			// the aspect. For example, 300x200 available with a 100x100 drawable gives ratios 3
			// and 2, so the factor is 2 and the content is 200x200 plus padding.
			if ((fixWidth) && (fixHeight))
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
				{
					double scaleWidth = newAvailableWidth / intrinsicWidth;
					double scaleHeight = newAvailableHeight / intrinsicHeight;
					double scaleFactor = Math.min(Math.abs(scaleWidth), Math.abs(scaleHeight));

					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					final int measuredWidth = (int) ((intrinsicWidth * scaleFactor) + 0.5) + paddingWidth;
					final int measuredHeight = (int) ((intrinsicHeight * scaleFactor) + 0.5) + paddingHeight;
					// EXACTLY specs make ImageView take the computed size as it is.
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixWidth)
			{
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0)
				{
					// Width fixed: height is width times intrinsic height over intrinsic width.
					// For example, 300 available with a 150x100 drawable gives 200 plus padding,
					// and the width spec passes through unchanged.
					final int measuredHeight = (int) ((newAvailableWidth * d.getIntrinsicHeight() / intrinsicWidth) + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixHeight)
			{
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0)
				{
					// Height fixed: the mirror case, where width is height times intrinsic width
					// over intrinsic height, and the height spec passes through.
					final int measuredWidth = (int) ((newAvailableHeight * d.getIntrinsicWidth() / intrinsicHeight) + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
