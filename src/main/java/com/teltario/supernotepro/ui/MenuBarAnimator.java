/*
 * Drives a menu-bar swap through one shared instance. open records the views and loads the down
 * and up animations from the anchor's context. It starts the down animation on the anchor, and on
 * the second view too in two-pane mode, then attaches MenuAnimationEndListener to it. That
 * listener reads the recorded views and the up animation when the down animation ends, so each
 * open call replaces the state the pending swap uses.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.teltario.supernotepro.R;

public final class MenuBarAnimator {
    /**
     * Created eagerly; getInstance recreates it only if the field is null.
     */
    private static MenuBarAnimator instance = new MenuBarAnimator();
    public Animation.AnimationListener animationListener = new MenuAnimationEndListener(this);
    private Animation downAnim;
    boolean twoPane;
    AutoAdjustHorizontalScrollView scrollView;
    private View anchorView;
    View hideView;
    View upView;
    View showView;
    View secondView;
    Animation upAnim;

    public static MenuBarAnimator getInstance() {
        if (instance == null) {
            instance = new MenuBarAnimator();
        }

        return instance;
    }

    public final void open(View anchor, View hide, View up, View show, View second, boolean twoPane, AutoAdjustHorizontalScrollView scroll) {
        this.scrollView = scroll;
        anchorView = anchor;
        hideView = hide;
        upView = up;
        showView = show;
        secondView = second;
        this.twoPane = twoPane;


        final Context context = anchor.getContext();
        downAnim = AnimationUtils.loadAnimation(context, R.anim.menubar_down);
        upAnim = AnimationUtils.loadAnimation(context, R.anim.menubar_up);
        anchorView.startAnimation(downAnim);

        if (twoPane) {
            // Both views share the same Animation object, so one end callback covers them.
            secondView.startAnimation(downAnim);
            Log.d("ddddsdfds", "down animaiton");
        }

        downAnim.setAnimationListener(animationListener);
    }
}
