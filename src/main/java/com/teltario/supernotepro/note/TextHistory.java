/*
 * Bounded history of up to six text snapshots with caret positions; index is -1 until the first
 * reset or record. record stores a copy and clears all later entries, shifting out the oldest when
 * full; undo and redo move index and return the stored text. recordDelayed posts message 10 to the
 * activity's handler after 500 ms instead of recording at once, and undo, redo and recordDelayed
 * each remove a pending one.
 */
package com.teltario.supernotepro.note;

import android.text.Editable;
import android.text.SpannableStringBuilder;

public final class TextHistory
{
  private int index = 0;
  private final NoteActivity activity;
  private CharSequence[] texts;
  private int[] cursors;
  
  public TextHistory(NoteActivity activity)
  {
    this.activity = activity;
    this.texts = new CharSequence[6];
    this.cursors = new int[6];
    this.index = -1;
  }
  
  public final CharSequence undo() {
    this.activity.handler.removeMessages(10);
    if (this.index <= 0) {
      return null;
    }
    this.index = (this.index - 1);
    this.activity.updateUndoRedoButtons();
    return this.texts[this.index];
  }
  
  public final void recordDelayed(int cursor)
  {
    this.activity.handler.removeMessages(10);
    // With no base snapshot yet, the current text is stored at once through reset instead of being
    // delayed.
    if ((this.index >= 0) && (this.texts[this.index] != null))
      this.activity.handler.sendMessageDelayed(this.activity.handler.obtainMessage(10, 0, cursor), 500L);
    else
      reset(this.activity.contentView.getText(), cursor);
  }
  
  public final void record(Editable text, int cursor) {
    this.index += 1;
    // History full: drop the oldest entry
    if (this.index >= this.texts.length) {
      System.arraycopy(this.texts, 1, this.texts, 0, this.texts.length - 1);
      System.arraycopy(this.cursors, 1, this.cursors, 0, this.cursors.length - 1);
      this.index = (this.texts.length - 1);
    }
    this.texts[this.index] = new SpannableStringBuilder(text);
    this.cursors[this.index] = cursor;
    for (int i = this.index + 1; i < this.texts.length; i++)
      this.texts[i] = null;
    this.activity.updateUndoRedoButtons();
  }
  
  public final void reset(CharSequence text, int cursor) {
    if (this.texts == null)
      return;
    for (int i = 1; i < this.texts.length; i++)
      this.texts[i] = null;
    this.index = 0;
    this.texts[0] = text;
    this.cursors[0] = cursor;
    this.activity.updateUndoRedoButtons();
  }
  
  public final boolean canUndo() {
    return this.index > 0;
  }
  
  public final boolean canRedo() {
    return (this.index < this.texts.length - 1) && (this.texts[(this.index + 1)] != null);
  }
  
  public final CharSequence redo() {
    this.activity.handler.removeMessages(10);
    if ((this.index >= this.texts.length - 1) || (this.texts[(this.index + 1)] == null)) {
      return null;
    }
    this.index += 1;
    this.activity.updateUndoRedoButtons();

    return this.texts[this.index];
  }
  
  /**
   * Needs a prior reset or record, since index starts at -1.
   */
  public final int getCursor() {
    return this.cursors[this.index];
  }
}
