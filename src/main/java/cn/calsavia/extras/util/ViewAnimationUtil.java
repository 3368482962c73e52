/*
 * Fades a view in or out by animating its alpha. The running AnimatorSet is kept in the view's tag
 * under R.id.tag_view_animation, so each call first ends any fade still in progress. Showing makes
 * the view visible at alpha 0, then fades it to 1. Hiding fades it from 1 to 0 and sets GONE only
 * when the fade ends.
 */
package cn.calsavia.extras.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import cn.calsavia.extras.R;

/**
 * 视图动画
 */
public abstract class ViewAnimationUtil {

    public static void showWithAlpha(final View view) {
        Animator animator = (Animator) view.getTag(R.id.tag_view_animation);
        // Ending the previous animation runs its end listener, so an interrupted hide sets GONE
        // before the visibility check below.
        if (animator != null) {
            animator.end();
            view.setTag(R.id.tag_view_animation, null);
        }
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }

        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", 1));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setTag(R.id.tag_view_animation, null);
                view.requestLayout();
            }
        });
        view.setTag(R.id.tag_view_animation, animatorSet);
        animatorSet.start();
    }


    public static void hideWithAlpha(final View view) {
        Animator animator = (Animator) view.getTag(R.id.tag_view_animation);
        if (animator != null) {
            animator.end();
            view.setTag(R.id.tag_view_animation, null);
        }
        // A view that is INVISIBLE rather than GONE still fades out and ends up GONE.
        if (view.getVisibility() == View.GONE) {
            return;
        }

        view.setAlpha(1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", 0));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setTag(R.id.tag_view_animation, null);
                view.setVisibility(View.GONE);
            }
        });
        view.setTag(R.id.tag_view_animation, animatorSet);
        animatorSet.start();
    }
}
