/*
 * Runs work for the note activity by message code: 9 scrolls the content view to clamped
 * coordinates, and 8 repeats extendSelectionBack every 50 ms while it returns true. Code 10
 * records the text in the history with arg2, and 13 takes the wake lock when arg1 is 1, else
 * releases it. Other codes are ignored.
 */
package com.teltario.supernotepro.note;

import android.os.Handler;
import android.os.Message;

import com.teltario.supernotepro.common.AppSettings;

final class NoteHandler extends Handler {
	final NoteActivity activity;

	@Override
	public void handleMessage(Message message){
		switch (message.what)
		{
		case 9:
			int _x = message.arg1;
			int _y = message.arg2;
			int _h = activity.contentView.getContentHeight();
			float _w = AppSettings.isLandscape ? 1.0F : AppSettings.getUsableWidth(!activity.largeText);
			_w = activity.scaleFactor * _w;

			int _hh = (int)(AppSettings.toolbarIndex - 20F * AppSettings.scale);
			// arg1 is the vertical scroll, capped at the content height minus _hh over _w; for
			// example, height 2000, _hh 580 and _w 2 give 1710.
			if (_x > _h - _hh / _w)
			{
				_x = (int)(_h - _hh / _w);
			}
			if (_x < 0)
				_x = 0;
			int w = 0;	
			if(activity.largeText)
				w = (int)(AppSettings.brushIndex - 2 * (AppSettings.isLandscape ? 157 : 58) * AppSettings.scale);
			else
				w = (int)(AppSettings.brushIndex - 116F * AppSettings.scale);	
			 
			// Horizontal scroll is capped at w minus w over scaleFactor: w 1000 at scale 2 caps it
			// at 500.
			if (_y > w - w / activity.scaleFactor)
				_y = (int)(w - w / activity.scaleFactor);
			if (_y < 0)
				_y = 0;
			// scrollTo takes x first, so arg2 is horizontal and arg1 vertical.
			activity.contentView.scrollTo(_y, _x);
			break;

		case 8:
			if (NoteActivity.extendSelectionBack(activity))
				sendMessageDelayed(Message.obtain(this, 8), 50L);
			break;

		case 10:
			activity.historyManager.record(activity.contentView.getText(), message.arg2);
			break;
		case 13:
			if (message.arg1 == 1)
				activity.powerHelper.acquireWakeLock();
			else
				activity.powerHelper.releaseWakeLock();
			break;
		}
		return;
	}

	NoteHandler(NoteActivity noteactivity) {
		activity = noteactivity;
	}
}
