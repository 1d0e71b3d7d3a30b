/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads the styled
 * attributes into final fields once. onMeasure takes the content bounds from the measure specs
 * minus padding. It may shrink them to a fraction of a chosen ancestor's size, then passes exact
 * specs derived from the drawable's intrinsic size to ImageView.onMeasure. With no drawable, no
 * usable intrinsic size or no fixRatio flag, the default measuring is used.
 */
package com.nordadex.dugem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fixWidthRatio;
    private final boolean fixHeightRatio;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fixRatio is a bitmask: bit 1 keeps the width and derives the height, bit 2 does the
        // reverse, and 3 sets both, which fits the image inside both bounds.
        fixWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 1) == 1;
        fixHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 2) == 2;
        // NO_ID turns off the ancestor lookup in onMeasure.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and with both at 1 the ancestor lookup is skipped even when
        // parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // The values are already held in the final fields, so the TypedArray can be released here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // These are content sizes. Under an UNSPECIFIED spec the size can be 0, and with padding
        // the result can go negative.
        double finalWidth = widthSpecSize - paddingX;
        double finalHeight = heightSpecSize - paddingY;

        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parentObject = getParent();
            // The search walks up until the first ancestor with the matching id. If none matches
            // before the window's root, the measure spec sizes are left as they are.
            while (parentObject instanceof View) {
                View parentView = (View)parentObject;
                if (parentView.getId() != parentId){
                    parentObject = parentView.getParent();
                    continue;
                }

                final ViewGroup.LayoutParams params = parentView.getLayoutParams();
                if (params != null) {
                    // A positive layout size is a fixed size and is used directly. MATCH_PARENT
                    // and WRAP_CONTENT are negative, so the ancestor's last measured size is used
                    // instead. Example: measured width 1000, widthRatio 0.5 and paddingX 20 give
                    // widthToUse 480.
                    final double availableWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                    final double availableHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                    double widthToUse = availableWidth * widthRatio - paddingX;
                    double heightToUse = availableHeight * heightRatio - paddingY;

                    // The ancestor bound can only shrink the spec size, never grow it: a spec
                    // width of 600 becomes 480 in the example above, while a non-positive
                    // widthToUse is ignored.
                    if (widthToUse > 0 && finalWidth > widthToUse)
                        finalWidth = widthToUse;
                    if (heightToUse > 0 && finalHeight > heightToUse)
                        finalHeight = heightToUse;
                }
                // The search stops at the first matching ancestor, even when its layout params are
                // null.
                break;
            }
        }

        Drawable drawable = getDrawable();
        if(drawable != null) {
            // With both flags set, the drawable is scaled to fit inside both bounds. Example: a
            // bound of 300x300 with a 600x200 image gives scale 0.5, so the view measures 300x100
            // plus padding. An unspecified bound, as in a scrolling container, sets no limit.
            if (fixWidthRatio && fixHeightRatio) {
                double iWidth = drawable.getIntrinsicWidth();
                double iHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, which sends this case to the default
                // measuring.
                if (iWidth > 0f && iHeight > 0f) {
                    // abs keeps the scale non-negative when padding has made a bound negative.
                    double xScale = Math.abs(finalWidth / iWidth);
                    double yScale = Math.abs(finalHeight / iHeight);
                    double scale = heightSpecMode == MeasureSpec.UNSPECIFIED ? xScale
                            : widthSpecMode == MeasureSpec.UNSPECIFIED ? yScale : Math.min(xScale, yScale);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + iWidth * scale) + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + iHeight * scale) + paddingY, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fixWidthRatio) {
                double iWidth = drawable.getIntrinsicWidth();
                if (iWidth > 0f) {
                    double iHeight = drawable.getIntrinsicHeight();
                    // Example: finalWidth 300 and a 600x200 image give a height of 100 plus
                    // padding, while the width spec is passed on unchanged.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + finalWidth * iHeight / iWidth) + paddingY, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(fixHeightRatio) {
                double iHeight = drawable.getIntrinsicHeight();
                if (iHeight > 0f) {
                    double iWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: finalHeight 100 and a 600x200 image give a width
                    // of 300 plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + finalHeight * iWidth / iHeight) + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
