/*
 * Sizes an ImageView so its box follows the aspect ratio of its drawable. The constructor reads
 * the adjust flags, an ancestor id and two ratios from XML attributes once. Then onMeasure takes
 * the size the parent offers, minus padding, and may cap it by a fraction of the nearest ancestor
 * with that id. It then derives the height from the width, the width from the height, or one scale
 * that fits both, and passes exact specs to ImageView's own measuring.
 */
package com.TalleLor.djmananaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 ImageView that sizes itself so the aspect ratio of its drawable is kept.
 The available size can be limited to a ratio (multiplier) of the size of an
 ancestor view given by its id.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Stays -1 when the attribute is absent; onMeasure tests for -1 to skip the ancestor search.
     */
    private final int targetViewId;    // Id of view used for calculating targets
    /**
     * Both ratios default to 1.0, and the ancestor cap is applied only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView( Context context, AttributeSet attrs) {
        this( context, attrs, 0);
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle);

        // The TypedArray must be recycled once the values are copied into the final fields, which
        // happens below.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 0: height follows the width, bit 1: width follows the height, both: fit inside the target size
        adjustWidth = (a.getInt( R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt( R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;

        targetViewId = a.getResourceId( R.styleable.AspectRatioImageView_targetViewId, -1);
        widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Limit the target size to a ratio of the size of the ancestor view with the given id
        ViewParent p = getParent();
        // Targets start as the spec sizes minus padding and can only shrink below.
        double targetWidth = MeasureSpec.getSize( widthMeasureSpec) - paddingWidth;
        double targetHeight = MeasureSpec.getSize( heightMeasureSpec) - paddingHeight;

        if (targetViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            // Walks up from the direct parent and stops at the first View whose id matches; if
            // none matches, the targets stay unchanged.
            while (p instanceof View) {
                if (((View)p).getId() == targetViewId) {
                    ViewGroup.LayoutParams rp = ((View)p).getLayoutParams();
                    if (rp != null) {
                        // A fixed layout size in pixels wins over the measured size; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured size. Example: ancestor width 1000, widthRatio 0.5, padding 20
                        // gives a cap of 480.
                        double maxWidth = (rp.width > 0 ? rp.width : ((View)p).getMeasuredWidth());
                        maxWidth = maxWidth * widthRatio - paddingWidth;
                        double maxHeight = (rp.height > 0 ? rp.height * heightRatio - paddingHeight : ((View)p).getMeasuredHeight() * heightRatio - paddingHeight);
                        // A cap of zero or less, as from an ancestor not yet measured, is ignored.
                        if (maxWidth > 0 && targetWidth > maxWidth)
                            targetWidth = maxWidth;
                        if (maxHeight > 0 && targetHeight > maxHeight)
                            targetHeight = maxHeight;
                    }

                    break;
                }
                p = p.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double a = d.getIntrinsicWidth();
                double b = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, so the normal
                // ImageView measure is used instead.
                if (a <= 0 || b <= 0) {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale keeps the drawable inside both targets. Example: drawable
                // 200x100, targets 300x300 gives factors 1.5 and 3, so 1.5 wins and the result is
                // 300x150 plus padding.
                double sfactor = Math.min( Math.abs( targetWidth / a), Math.abs( targetHeight / b));
                int w = (int)((a * sfactor) + 0.5) + paddingWidth;
                int h = (int)((b * sfactor) + 0.5) + paddingHeight;

                super.onMeasure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY));

            } else if (adjustWidth) {
                double a = d.getIntrinsicWidth();
                if (a <= 0) {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double b = d.getIntrinsicHeight();
                // Height follows the target width, and adding 0.5 before the cast rounds to the
                // nearest pixel. Example: target width 300 and drawable 200x100 give 150; the
                // width spec is passed on unchanged.
                double sfactor = (targetWidth * b / a) + 0.5;
                int h = (int) sfactor + paddingHeight;

                super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY));

            } else if (adjustHeight) {
                double b = d.getIntrinsicHeight();
                if (b <= 0) {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double a = d.getIntrinsicWidth();
                // Mirror of the width case: width follows the target height. Example: target
                // height 150 and drawable 200x100 give 300.
                double sfactor = (targetHeight * a / b) + 0.5;
                int w = (int) sfactor + paddingWidth;

                super.onMeasure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY), heightMeasureSpec);

            } else
                super.onMeasure( widthMeasureSpec, heightMeasureSpec);

        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec);
        }
    }
}
