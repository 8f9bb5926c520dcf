/*
 * An ImageView that tints its drawable with a colour filter taken from a ColorStateList. The list
 * comes from the tintColor XML attribute at construction, or from setTintList. Whenever the
 * drawable state changes and the list is stateful, the colour for the new state is applied again
 * using the current PorterDuff mode, which defaults to SRC_IN.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        if (this.tintList != null) {
            // Picks the list's colour for the current drawable state, falling back to 0 when no
            // state matches.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TintTypedArray typedArray;

        if (context == null) {
            return;
        }

        try {
            typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            // A resource reference is resolved through AppCompatResources so that colour selector
            // files work. Otherwise the attribute is read as an inline colour, which may be null
            // when the attribute is absent.
            this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
            typedArray.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) { }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // Passing a null list removes any existing colour filter instead of tinting.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has a single colour, so it does not need to be applied again on
        // state changes.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
}
