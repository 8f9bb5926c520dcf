/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads the fade
 * animation resource when it is built. It also holds a listener that hides the panel once an
 * animation it is attached to ends. A SavedState parcel type carries one visibility value
 * alongside the superclass state.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean expanded = false;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// 300 is used when the animation duration attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		this.duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// Returns the TypedArray to the shared pool, so it must not be read after this line.
		a.recycle();
		
		// Field initializers run before this constructor body, so the null set at the
		// fadeAnimation declaration is overwritten here.
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	private Animation fadeAnimation = null;

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE removes the panel from layout as well as hiding it.
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {}

		@Override
		public final void onAnimationStart(Animation animation) {}
	};

	static class SavedState extends BaseSavedState {
		int visibility;
		
		private SavedState(Parcel in) {
			super(in);
			// Fields must be read in the same order writeToParcel wrote them, with the superclass
			// state first and visibility after it.
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
