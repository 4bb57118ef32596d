/*
 * Sizes a horizontally scrolling toolbar strip for the current orientation and wires click
 * listeners onto its numbered images. The view must be created inside a NoteActivity, because the
 * constructor casts its context to that type. onFinishInflate reads the String tag (group1 to
 * group4) to decide which images get which listener. adjustLayout, called directly or through
 * applyConfiguration, uses the same tag and the parent's layout-params type to pick width, height,
 * margin and padding. setInnerFrame must be called before adjustLayout runs under a FrameLayout
 * parent, and setTargetView before syncTargetLayout.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.note.NoteActivity;

public class AutoAdjustHorizontalScrollView extends HorizontalScrollView {
    /**
     * Shared listeners that onFinishInflate attaches to the tagged images; each is constructed
     * with this view.
     */
    private View.OnClickListener group2Clicker = new Group2ClickListener(this);
    private View.OnClickListener group3Clicker = new Group1ClickListener(this);
    private View.OnClickListener group4Clicker = new Group3ClickListener(this);
    private FrameLayout innerFrame;
    NoteActivity noteActivity;
    private View targetView;

    public AutoAdjustHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.noteActivity = (NoteActivity) context;
    }

    private int getScreenWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Copies only this view's current width and height onto the target view. The target must
     * already be set and must sit in a RelativeLayout, since its params are cast to
     * RelativeLayout.LayoutParams.
     */
    public final void syncTargetLayout() {
        ViewGroup.LayoutParams srcParams = getLayoutParams();
        RelativeLayout.LayoutParams destParams = (RelativeLayout.LayoutParams) this.targetView.getLayoutParams();
        destParams.width = srcParams.width;
        destParams.height = srcParams.height;
        this.targetView.setLayoutParams(destParams);
    }

    /**
     * Parents other than RelativeLayout or FrameLayout leave the layout unchanged. All sizes are
     * design units times AppSettings.scale.
     */
    public final void adjustLayout(Configuration configuration) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        int leftMargin = (int) (15.0f * AppSettings.scale);
        int paddingStart;
        int paddingEnd;
        ViewGroup.LayoutParams newParams;
        if (lp instanceof RelativeLayout.LayoutParams) {
            // Portrait (orientation 1) uses whatever screen width is left after 410 units. Example
            // at scale 2 on a 1600-pixel-wide screen: width 1600 - 820 = 780, height 154, left
            // margin 30, padding 26 on each side. Rule 15 is RelativeLayout.CENTER_VERTICAL.
            if (configuration.orientation == 1) {
                int screenWidth = getScreenWidth();
                paddingStart = (int) (13.0f * AppSettings.scale);
                paddingEnd = (int) (13.0f * AppSettings.scale);
                newParams = new RelativeLayout.LayoutParams(screenWidth - ((int) (410.0f * AppSettings.scale)), (int) (77.0f * AppSettings.scale));
                ((RelativeLayout.LayoutParams) newParams).leftMargin = leftMargin;
                setPadding(paddingStart, 0, paddingEnd, 0);
                ((RelativeLayout.LayoutParams) newParams).addRule(15);
                setLayoutParams(newParams);
                return;
            }
            // Landscape keeps a fixed width of 812 units and leaves the existing padding
            // untouched.
            int maxWidth = (int) (812.0f * AppSettings.scale);
            leftMargin = (int) (15.0f * AppSettings.scale);
            newParams = new RelativeLayout.LayoutParams(maxWidth, (int) (77.0f * AppSettings.scale));
            ((RelativeLayout.LayoutParams) newParams).leftMargin = leftMargin;
            ((RelativeLayout.LayoutParams) newParams).addRule(15);
            setLayoutParams(newParams);
            return;
        }
        // Under a FrameLayout parent the size is applied twice: to the inner frame with vertically
        // centred RelativeLayout params, and to this view with FrameLayout params of the same
        // size.
        if (lp instanceof FrameLayout.LayoutParams) {
            int targetWidth = (int) (812.0f * AppSettings.scale);
            int scrollPadding = 0;
            // The tag sets the left padding: 93 units for group2 and group3, and 140 units for
            // group4, which also gets a narrower 692-unit landscape width. Any other tag gets 0.
            // The tag must be non-null.
            String tag = (String) getTag();
            if (tag.equals("group3")) {
                scrollPadding = (int) (AppSettings.scale * 93.0f);
            } else if (tag.equals("group2")) {
                scrollPadding = (int) (AppSettings.scale * 93.0f);
            } else if (tag.equals("group4")) {
                scrollPadding = (int) (AppSettings.scale * 140.0f);
                targetWidth = (int) (AppSettings.scale * 692.0f);
            }
            leftMargin = (int) (AppSettings.scale * 15.0f);
            // In portrait both frames are the screen width minus 410 units wide and 77 units high.
            // The right padding equals the 15-unit margin.
            if (configuration.orientation == 1) {
                int screenWidth = getScreenWidth();
                paddingStart = screenWidth - (int) (410.0f * AppSettings.scale);
                paddingEnd = (int) (77.0f * AppSettings.scale);
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(paddingStart, paddingEnd);
                rp.leftMargin = leftMargin;
                rp.addRule(15);
                this.innerFrame.setLayoutParams(rp);
                newParams = new FrameLayout.LayoutParams(paddingStart, paddingEnd);
                setPadding(scrollPadding, 0, leftMargin, 0);
                setLayoutParams(newParams);
                return;
            }
            // Landscape example for group4 at scale 1: both frames are 692 by 77, with padding of
            // 140 on the left and 15 on the right.
            paddingStart = targetWidth;
            paddingEnd = (int) (77.0f * AppSettings.scale);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(paddingStart, paddingEnd);
            rp.leftMargin = leftMargin;
            rp.addRule(15);
            this.innerFrame.setLayoutParams(rp);
            setPadding(scrollPadding, 0, leftMargin, 0);
            setLayoutParams(new FrameLayout.LayoutParams(paddingStart, paddingEnd));
        }
    }

    public final void setTargetView(View view) {
        this.targetView = view;
    }

    public final void setInnerFrame(FrameLayout innerFrame) {
        this.innerFrame = innerFrame;
    }

    public final void applyConfiguration(Configuration configuration) {
        adjustLayout(configuration);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        String tag = (String) getTag();
        // The tag must be a non-null String. group1 and unknown tags wire nothing, and every named
        // image tag must be present in the inflated layout.
        if (!tag.equals("group1")) {
            int i2;
            if (tag.equals("group2")) {
                ImageView[] imageViews = new ImageView[12];
                for (i2 = 1; i2 <= 12; i2++) {
                    imageViews[i2 - 1] = (ImageView) findViewWithTag("group2_img" + i2);
                    imageViews[i2 - 1].setOnClickListener(this.group2Clicker);
                }
            } else if (tag.equals("group3")) {
                // group3 numbers its images from 0 to 10 (11 views), while group2 uses 1 to 12 and
                // group4 uses 1 to 8.
                ImageView[] imageViews2 = new ImageView[11];
                for (i2 = 0; i2 <= 10; i2++) {
                    imageViews2[i2] = (ImageView) findViewWithTag("group3_img" + i2);
                    imageViews2[i2].setOnClickListener(this.group3Clicker);
                }
            } else if (tag.equals("group4")) {
                ImageView[] imageViews3 = new ImageView[8];
                for (i2 = 1; i2 <= 8; i2++) {
                    imageViews3[i2 - 1] = (ImageView) findViewWithTag("group4_img" + i2);
                    imageViews3[i2 - 1].setOnClickListener(this.group4Clicker);
                }
            }
        }
    }
}
