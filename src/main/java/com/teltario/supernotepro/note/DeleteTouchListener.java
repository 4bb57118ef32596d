/*
 * Touch handler for the delete control. In modes 4, 1 and 2 a press opens a confirmation dialog
 * whose callback deletes a paint item. In any other mode a press shows the control as pressed and,
 * if isContentEmpty is true, arms handler message 8; release or cancel clears the pressed look,
 * drops message 8 and calls deleteBackward.
 */
package com.teltario.supernotepro.note;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.ui.ConfirmDialog;

final class DeleteTouchListener implements View.OnTouchListener {
    final NoteActivity activity;

    DeleteTouchListener(NoteActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // Every touch event, not only the press, restarts the idle timeout.
        this.activity.powerHelper.scheduleIdleTimeout();
        // Action 0 is ACTION_DOWN; action 1 is ACTION_UP and action 3 is ACTION_CANCEL.
        if (motionevent.getAction() == 0) {
            if (this.activity.mode == 4 || this.activity.mode == 1 || this.activity.mode == 2) {
                (new ConfirmDialog(this.activity, R.string.prompt, R.string.prompt_paint_del, new PaintDeleteCallback(this))).show();
            } else {
                this.activity.findViewById(R.id.note_s_del).setPressed(true);
                // With a collapsed selection, message 8 is posted after 400 ms; releasing sooner
                // removes it.
                if (this.activity.isContentEmpty()) {
                    Message message = Message.obtain(this.activity.handler, 8);
                    this.activity.handler.sendMessageDelayed(message, 400L);
                }
            }
        } else if ((motionevent.getAction() == 1 || motionevent.getAction() == 3) && this.activity.mode != 4 && this.activity.mode != 1 && this.activity.mode != 2) {
            this.activity.findViewById(R.id.note_s_del).setPressed(false);
            // Removing message 8 first stops a pending delayed message from firing after the
            // finger has already lifted.
            this.activity.handler.removeMessages(8);
            this.activity.deleteBackward();
        }
        // Returning true consumes the gesture, so the later up and cancel events reach this
        // listener.
        return true;
    }
}
