/*
 * Builds list rows for date-tagged pages. Each PageInfo names a notebook and a page, and its flags
 * field gives the index of the date span that the row is for. getView loads the page's spanned
 * text under the UI lock and hides the row when the text or the chosen span is missing. Otherwise
 * it shows a short preview that starts at the span's last character, plus the notebook's display
 * text. The preview start offset is written back into the item's state field, which
 * OpenNoteCallback3 later passes to the note screen as the selection.
 */
package com.teltario.supernotepro.browser;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.NoteLoader;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.text.DateSpan;
import com.teltario.supernotepro.util.SuperNoteUtils;

final class DateTagPageAdapter extends ArrayAdapter {
  /**
   * The owning activity; the click listeners reach it through this field to read its adapter and
   * to start or finish activities.
   */
  final DateTagPages pages;
  private LayoutInflater inflater;

  public DateTagPageAdapter(DateTagPages activity, Context ctx, PageInfo[] items) {
    super(ctx, R.layout.datetag_item, items);
    pages = activity;
    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;
    if (view == null)
      view = inflater.inflate(R.layout.datetag_item, null);
    PageInfo pg = (PageInfo)getItem(position);
    NotePage nb = null;
    // Carries the page id into loadSpans and the loaded spanned text back out; the row is hidden
    // below if text is still null afterwards.
    NoteLoader data = new NoteLoader();
    data.id = pg.pageId;

    // The store lookup and span loading run under the UI lock; the unlock in finally also runs if
    // loading throws.
    NoteLock.lockUI();
    try
    {
      nb = NoteStore.getInstance().findNote(pg.noteId);
      if (nb != null)
        nb.loadSpans(pages, data);
    } finally {
      NoteLock.unlockUI();
    }

    if (data.text == null) {
      view.setVisibility(View.GONE);
      return view;
    }

    DateSpan[] sps = data.text.getSpans(0, data.text.length(), DateSpan.class);
    // flags is the zero-based index of the date span this row shows, so flags 2 needs at least
    // three spans or the row is hidden.
    if (sps.length <= pg.flags) {
      view.setVisibility(View.GONE);
      return view;
    }
    view.setVisibility(View.VISIBLE);

    TextView title = (TextView)view.findViewById(R.id.pg_title);
    SpannableStringBuilder text = data.text;
    DateSpan span = sps[pg.flags];
    int spanEnd = text.getSpanEnd(span);
    SpannableStringBuilder preview;
    if (spanEnd == text.length()) {
      // When the span ends the text, the preview is only the span's last character; for example,
      // text length 10 and span end 10 give the range 9..10.
      pg.state = spanEnd - 1;
      preview = (SpannableStringBuilder)SuperNoteUtils.copySpans((Editable)text.subSequence(spanEnd - 1, spanEnd));
    } else {
      // the preview ends at the first line break, at most 20 chars after the span, or at the next date span
      int limit = spanEnd + 20;
      if (limit > text.length())
        limit = text.length();
      // Example: span end 5 and text length 40 give limit 25. A newline at 12 makes end 12, while
      // no newline before 25 leaves end at 25.
      int end = TextUtils.indexOf(text, '\n', spanEnd);
      if (end == -1 || end >= limit)
        end = limit;
      if (spanEnd == end) {
        pg.state = spanEnd - 1;
        preview = (SpannableStringBuilder)SuperNoteUtils.copySpans((Editable)text.subSequence(spanEnd - 1, spanEnd));
      } else {
        // Any other date span that starts inside the preview cuts it short at that span's start;
        // the row's own span is skipped.
        DateSpan[] inner = text.getSpans(spanEnd, end, DateSpan.class);
        if (inner != null) {
          for (int k = 0; k < inner.length; k++) {
            if (inner[k] != span) {
              int spanStart = text.getSpanStart(inner[k]);
              if (end > spanStart)
                end = spanStart;
            }
          }
          // If a following span starts right at spanEnd, the preview shrinks to the single last
          // character of this span.
          if (spanEnd == end) {
            pg.state = spanEnd - 1;
            preview = (SpannableStringBuilder)SuperNoteUtils.copySpans((Editable)text.subSequence(spanEnd - 1, spanEnd));
          } else {
            // In every branch state is spanEnd - 1, the offset where the preview text begins.
            pg.state = spanEnd - 1;
            preview = (SpannableStringBuilder)SuperNoteUtils.copySpans((Editable)text.subSequence(spanEnd - 1, end));
          }
        } else {
          pg.state = spanEnd - 1;
          preview = (SpannableStringBuilder)SuperNoteUtils.copySpans((Editable)text.subSequence(spanEnd - 1, end));
        }
      }
    }
    title.setText(preview);

    ((TextView)view.findViewById(R.id.pg_nb)).setText(nb.getDisplayText(pages));

    // A click opens the page by list position; the long-click listener consumes the press without
    // acting.
    view.setOnClickListener(new PageClickListener2(this, position));
    view.setLongClickable(false);
    view.setOnLongClickListener(new PageLongClickListener2(this));

    return view;
  }
}
