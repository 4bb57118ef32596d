/*
 * Row adapter for the move dialog's notebook list, whose items are note ids. Position 0 is the
 * new-notebook row: it is indented by 20 times AppSettings.scale, shows its flag and is wired to
 * NewNotebookClickListener. Every other row looks its notebook up under the UI lock, shows the
 * title and gets a ConfirmClickListener for that position.
 */
package com.teltario.supernotepro.browser.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;

final class NotebookAdapter extends ArrayAdapter {
  public NotebookAdapter(MoveToDialog dialog, Context context, Long[] labels)
  {
    super(context, R.layout.mt_item, labels);
    this.dialog = dialog;
    this.inflater = ((LayoutInflater)dialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null)
      view = this.inflater.inflate(R.layout.mt_item, null);
    // Position 0 is handled before getItem is called, since its item is null.
    if (position == 0) {
      ((TextView)view.findViewById(R.id.mt_title)).setText(R.string.new_notebook);
      LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)((TextView)view.findViewById(R.id.mt_title)).getLayoutParams();
      par.setMargins((int)(AppSettings.scale * 20.0F), 0, 0, 0);
      ((TextView)view.findViewById(R.id.mt_title)).setLayoutParams(par);
      view.findViewById(R.id.mt_flag).setVisibility(View.VISIBLE);
      view.setOnClickListener(new NewNotebookClickListener(this));
      return view;
    }
    NotePage nb = null;

    NoteLock.lockUI();
    try {
      // Each item is a Long note id.
      nb = NoteStore.getInstance().findNote(((Long)getItem(position)).longValue());
    }
    finally {
      NoteLock.unlockUI();
    }
    // A notebook that is gone since the list was built gets a blank row with no listener.
    if (nb == null) {
      ((TextView)view.findViewById(R.id.mt_title)).setText("");
      view.findViewById(R.id.mt_flag).setVisibility(View.GONE);
      view.setOnClickListener(null);
      return view;
    }
    LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)((TextView)view.findViewById(R.id.mt_title)).getLayoutParams();
    // A recycled view may have been row 0, so every other row resets the margin and hides the
    // flag.
    par.setMargins(0, 0, 0, 0);
    ((TextView)view.findViewById(R.id.mt_title)).setLayoutParams(par);
    ((TextView)view.findViewById(R.id.mt_title)).setText(nb.text);
    view.findViewById(R.id.mt_flag).setVisibility(View.GONE);
    view.setOnClickListener(new ConfirmClickListener(this, nb, position));
    return view;
  }

  final MoveToDialog dialog;
  private LayoutInflater inflater;
}
