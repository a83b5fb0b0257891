/*
 * Slides a view sideways by its own width over 200 ms. When the animation ends, setLayoutParams
 * shifts the view's margins by the same amount, which makes the move permanent in the layout.
 */
package com.ixberix.flashcard.util;

import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

	/**
	 * 从左侧滑入
	 */
	public static void LeftHorizontalShow(View view) {
		// A positive delta moves right: a 300-pixel panel at left -300 ends at 0. The width must
		// already be measured; if it is 0, nothing moves.
		slide(view, view.getWidth());
	}

	/**
	 * 向左侧滑出
	 */
	public static void LeftHorizontalHiddent(View view) {
		slide(view, -view.getWidth());
	}

	private static void slide(View view, int toXDelta) {
		Animation animation = new TranslateAnimation(0, toXDelta, 0, 0);
		animation.setDuration(200);
		// fillAfter holds the final drawn position until onAnimationEnd clears the animation and
		// applies the margins, so the view does not jump back in between.
		animation.setFillAfter(true);
		view.startAnimation(animation);
		// The start is always 0 because the translation begins at the view's current place.
		setLayoutParams(animation, 0, toXDelta, view);
	}

	/**
	 * When the animation ends, the view's margins move by its offset (toXDelta - fromXDelta), so
	 * the view stays where the animation left it and getLeft() tells its new place.
	 */
	public static void setLayoutParams(Animation animation, final int fromXDelta,
			final int toXDelta, final View view) {
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				// This cast requires the parent's layout params to extend MarginLayoutParams.
				MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
				params.leftMargin += toXDelta - fromXDelta;
				// The right margin moves the opposite way so the width is kept. A delta of 300
				// adds 300 on the left and removes 300 on the right.
				params.rightMargin -= toXDelta - fromXDelta;
				view.setLayoutParams(params);
			}
		});
	}
}
