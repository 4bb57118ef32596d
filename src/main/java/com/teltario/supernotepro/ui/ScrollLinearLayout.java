/*
 * Slides a panel out of sight and back by scrolling its content one full height over 350 ms with a
 * Scroller. slideOut and slideIn start the animation and record the target state. computeScroll
 * advances it each frame, hides the panel when a slide-out reaches its end, and refreshes the
 * preview view once the scroller has finished. setPreviewView must be called before the panel
 * draws, because computeScroll uses the preview in every case.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ScrollLinearLayout extends LinearLayout {
    private int scrollHeight;
    private boolean shown = true;
    private SizePreviewView previewView;
    private Scroller scroller;
    private boolean hideOnFinish = false;

    public ScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);
    }

    public final void slideOut() {
        this.scrollHeight = getHeight();
        this.scroller.startScroll(0, 0, 0, this.scrollHeight, 350);
        invalidate();
        this.hideOnFinish = true;
        this.shown = false;
    }

    public final void setPreviewView(SizePreviewView previewView) {
        this.previewView = previewView;
    }

    public final void slideIn() {
        this.scrollHeight = getHeight();
        this.scroller.startScroll(0, this.scrollHeight, 0, -this.scrollHeight, 350);
        invalidate();
        this.hideOnFinish = false;
        this.shown = true;
    }

    public final boolean isPanelShown() {
        return this.shown;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (this.scroller.computeScrollOffset()) {
            int currentX = this.scroller.getCurrX();
            int currentY = this.scroller.getCurrY();
            scrollTo(currentX, currentY);
            // scrollHeight was captured when the slide started, so the panel is hidden only at the
            // end of a slide-out.
            if (currentY == this.scrollHeight && this.hideOnFinish) {
                setVisibility(GONE);
                this.previewView.invalidate();
            }
            invalidate();
            return;
        }
        this.previewView.setBaseWidth(this.previewView.getBaseWidth());
    }
}
