/*
 * Finishes the menu-bar swap that MenuBarAnimator.open starts. When the down animation ends, it
 * hides one view, shows another, plays the up animation on a third and syncs the scroll view's
 * layout.
 */
package com.teltario.supernotepro.ui;

import android.view.View;
import android.view.animation.Animation;

final class MenuAnimationEndListener implements Animation.AnimationListener {
    final MenuBarAnimator menuBar;

    MenuAnimationEndListener(MenuBarAnimator animator) {
        menuBar = animator;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        menuBar.hideView.setVisibility(View.INVISIBLE);
        menuBar.showView.setVisibility(View.VISIBLE);
        menuBar.upView.startAnimation(menuBar.upAnim);
        menuBar.scrollView.syncTargetLayout();
        // The second view gets the up animation only in single-pane mode.
        if (!menuBar.twoPane) {
            menuBar.secondView.startAnimation(menuBar.upAnim);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
