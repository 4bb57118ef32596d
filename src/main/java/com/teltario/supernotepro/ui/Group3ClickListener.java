/*
 * Same selection handling as Group2ClickListener, but with no animation; the zero-based tag number
 * is passed to setPaintColorCompact.
 */
package com.teltario.supernotepro.ui;

import android.view.View;

import com.teltario.supernotepro.note.NoteActivity;

final class Group3ClickListener implements View.OnClickListener {
   final AutoAdjustHorizontalScrollView scrollView;
   Group3ClickListener(AutoAdjustHorizontalScrollView view) {
      this.scrollView = view;
   }

   @Override
   public final void onClick(View v) {
      if(null != this.scrollView.noteActivity.selectedView) {
         this.scrollView.noteActivity.selectedView.setSelected(false);
      }

      v.setSelected(true);
      this.scrollView.noteActivity.selectedView = v;
      String s = (String)v.getTag();
      int index = 1;

      try {
         index = Integer.parseInt(s.substring(10));
      } catch (Exception ex) {
      }

      NoteActivity activity = this.scrollView.noteActivity;
      // An unparsable tag falls back to index 0.
      --index;
      activity.setPaintColorCompact(index);
   }
}
