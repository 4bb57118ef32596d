/*
 * Tells a tap from a drag: a down followed by an up within the slop calls onSingleTap, while a
 * move past 10 density units hands the gesture to the activity's tpTouchListener on
 * colorPickerRoot. The testAnimation view shows as pressed from the down until an up, a cancel or
 * the start of a drag. Every event is consumed.
 */
package com.teltario.supernotepro.note;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;

abstract class TapTouchListener implements View.OnTouchListener {
	final NoteActivity activity;
	private float startX;
	private float startY;
	private boolean moved;

	public abstract void onSingleTap();
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			moved = false;
			startX = event.getX();
			startY = event.getY();
			activity.findViewById(R.id.testAnimation).setPressed(true);
		}else if (startX < 0.0F || moved) {
			event.offsetLocation(view.getX(), view.getY());
			activity.tpTouchListener.onTouch(activity.colorPickerRoot, event);
		} else if(event.getAction() == MotionEvent.ACTION_CANCEL){
			activity.findViewById(R.id.testAnimation).setPressed(false);
		} else if(event.getAction() == MotionEvent.ACTION_UP){
			activity.findViewById(R.id.testAnimation).setPressed(false);
			onSingleTap();
		}else if(Math.abs(event.getX() - startX) > 10 * AppSettings.density || Math.abs(event.getY() - startY) > 10 * AppSettings.density){
			// Moved too far for a tap: hand the gesture on as a fresh down event
			activity.findViewById(R.id.testAnimation).setPressed(false);
			moved = true;
			startY = -1;
			startX = -1;
			event.offsetLocation(view.getX(), view.getY());
			event.setAction(MotionEvent.ACTION_DOWN);
			Log.d("SuperNote", "event false:" + event.getAction());
			activity.tpTouchListener.onTouch(activity.colorPickerRoot, event);
		}else
			Log.d("SuperNote", "event:" + event.getAction());
		return true;
	}
	
	TapTouchListener(NoteActivity noteactivity) {
		activity = noteactivity;
		
		startX = -1;
		startY = -1;
		moved = false;
	}
}
