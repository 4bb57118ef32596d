/*
 * Handles a tap on a colour button. It moves the activity's selected state to this view and plays
 * the half-up animation on it. It then reads a one-based number from the tag text after its first
 * ten characters and passes that number, made zero-based, to setPaintColor.
 */
package com.teltario.supernotepro.ui;

import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.note.NoteActivity;

final class Group2ClickListener implements View.OnClickListener {
   final AutoAdjustHorizontalScrollView scrollView;
   Group2ClickListener(AutoAdjustHorizontalScrollView view) {
      this.scrollView = view;
   }

   @Override
   public final void onClick(View v) {
      Log.d("AutoAdjustHorizontalScrollView", "mGroup2ClickListener");
      if(null != this.scrollView.noteActivity.selectedView) {
         this.scrollView.noteActivity.selectedView.setSelected(false);
      }

      v.setSelected(true);
      v.startAnimation(AnimationUtils.loadAnimation(this.scrollView.getContext(), R.anim.half_up));
      this.scrollView.noteActivity.selectedView = v;
      String s = (String)v.getTag();
      int index = 1;

      try {
         index = Integer.parseInt(s.substring(10));
      } catch (Exception ex) {
      }

      NoteActivity activity = this.scrollView.noteActivity;
      // A tag suffix of 4 selects colour index 3; an unparsable tag falls back to 0.
      --index;
      activity.setPaintColor(index);
   }
}
