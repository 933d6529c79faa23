package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Fits view to height or width of given drawable maintaining ratio - uses
 * measured size of parent view to set actual size of ImageView - specified
 * by id (configured ratios reduce the maximum size taken from that parent).
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitHeightToWidth;
    private final boolean fitWidthToHeight;
    private final double heightRatio;
    private final double widthRatio;
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // attribute indices: 0 = flags, 1 = heightRatio, 2 = parentViewId, 3 = widthRatio
        fitHeightToWidth = (a.getInt(0, 0) & 1) == 1;
        // Bit 1 of the flags fits the height to the width, bit 2 fits the width to the height, and
        // both together shrink to fit inside both.
        fitWidthToHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no parent id was given, which turns off the ancestor lookup in onMeasure.
        parentViewId = a.getResourceId(2, -1);
        // Both ratios default to 1.0. When both stay at 1.0 the ancestor lookup is skipped, even
        // if a parent id is set.
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();

        // attrs:
        // - fitHeightToWidth=1 fit the height to the drawable's
        // aspect ratio
        // - fitWidthToHeight=2 fit the width to the drawable's
        // aspect ratio
        // - parentViewId=<id> take this parent's measured size as
        // maximums
        // - widthRatio=<float> parent's width * this ratio = max.
        // width
        // - heightRatio=<float> parent's height * this ratio =
        // max. height
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // specs
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // padding
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Sizes are worked out as content size, without padding. The padding is added back
        // whenever an EXACTLY spec is built.
        double w = widthSize - hPadding; // default width
        double h = heightSize - vPadding; // default height

        // maximums
        if (parentViewId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
            ViewParent p = this.getParent();
            // Walks up the ancestors until the id matches. If none matches, w and h keep the spec
            // sizes.
            while (p instanceof View) {
                if (((View) p).getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
                    if (lp != null) {
                        double parentMaxWidth;
                        double parentMaxHeight;
                        // A fixed positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those fall back to the measured size, which is 0 if that
                        // view has not been measured yet.
                        if (lp.width > 0) {
                            parentMaxWidth = lp.width * widthRatio - hPadding;
                        }
                        else {
                            parentMaxWidth = ((View) p).getMeasuredWidth() * widthRatio - hPadding;
                        }
                        if (lp.height > 0) {
                            parentMaxHeight = lp.height * heightRatio - vPadding;
                        }
                        else {
                            parentMaxHeight = ((View) p).getMeasuredHeight() * heightRatio - vPadding;
                        }
                        // A limit only lowers the size, and only when it is positive. With a
                        // parent width of 1000, ratio 0.5 and padding 20, the limit is 480, so w =
                        // 700 becomes 480.
                        w = parentMaxWidth > 0 && w > parentMaxWidth ? parentMaxWidth : w;
                        h = parentMaxHeight > 0 && h > parentMaxHeight ? parentMaxHeight : h;
                    }
                    break;
                }
                p = ((View) p).getParent();
            }
        }

        final Drawable mDrawable = getDrawable();

        if (mDrawable != null) {

            if (fitHeightToWidth && fitWidthToHeight) {
                // shrink to fit max. width/height, preserving the
                // drawables aspect ratio
                double dw = mDrawable.getIntrinsicWidth();
                double dh = mDrawable.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Taking the smaller scale keeps the drawable inside both limits. With w=480,
                    // h=600 and a 200x100 drawable, scale = min(2.4, 6) = 2.4, giving 480x240.
                    double scale = Math.min(Math.abs(w / dw), Math.abs(h / dh));
                    w = dw * scale;
                    h = dh * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeightToWidth) {
                // keep the aspect, adjust the heigth (to an exact
                // size)
                // fixing the width
                double dw = mDrawable.getIntrinsicWidth();
                double dh = mDrawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so this guard also avoids dividing
                // by zero. With w=480 and a 200x100 drawable, h = 240.
                if (dw > 0) {
                    h = w * dh / dw;
                    // Only the height is forced; the incoming width spec passes through unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidthToHeight) {
                // keep the aspect, adjust the width (to an exact
                // size)
                // fixing the height
                double dw = mDrawable.getIntrinsicWidth();
                double dh = mDrawable.getIntrinsicHeight();
                // Mirror of the branch above: only the width is forced, and only when the drawable
                // height is positive.
                if (dh > 0) {
                    w = dw * h / dh;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // don't know the size because drawable not known,
            // fallback
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
