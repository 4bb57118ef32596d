/*
 * Handles a tap on a brush button. It moves the activity's selected state from the previous view
 * to this one and reads the brush number from the tag text after its first ten characters. It then
 * applies that brush and refreshes the colour picker.
 */
package com.teltario.supernotepro.ui;

import android.view.View;

final class Group1ClickListener implements View.OnClickListener {
    final AutoAdjustHorizontalScrollView scrollView;

    Group1ClickListener(AutoAdjustHorizontalScrollView view) {
        scrollView = view;
    }

    @Override
    public final void onClick(View v) {
        if (null != this.scrollView.noteActivity.selectedView) {
            this.scrollView.noteActivity.selectedView.setSelected(false);
        }

        v.setSelected(true);
        this.scrollView.noteActivity.selectedView = v;
        String s = (String) v.getTag();
        int index = 1;

        // A tag that is too short or not numeric leaves brush 1.
        try {
            index = Integer.parseInt(s.substring(10));
        } catch (Exception ex) {
        }

        this.scrollView.noteActivity.applyBrush(index, false);
        this.scrollView.noteActivity.colorPicker.updateUi();
    }
}
