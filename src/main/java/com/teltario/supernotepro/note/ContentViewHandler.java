/*
 * Turns three message codes into ContentView updates, changing the view's fields directly. Code 1
 * ends a pen gesture in one of three ways: a tap at (arg1, arg2), a backward delete, or insertion
 * of the drawn path as a span. Code 2 drops the stroke and moves the caret under the last touch
 * point, unless the app is locked. Code 3 keeps redrawing while paintView reports an animation
 * start. Codes 1 and 2 both finish with a new strokeBuffer, resetState and clearMoved, so the next
 * gesture starts empty.
 */
package com.teltario.supernotepro.note;

import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;

import com.teltario.supernotepro.text.PointBuffer;

final class ContentViewHandler extends Handler
{
	final ContentView contentView;
	
	ContentViewHandler(ContentView view)
	{
		contentView = view;
	}

	@Override
	public final void handleMessage(Message message)
	{
		switch (message.what)
		{
		case 1: // '\001'
			contentView.app.typing = false;
			contentView.invalidate();
			contentView.dirtyRect.right = 0;
			if (message.arg1 != -1 && contentView.longPressPending)
			{
				// When click returns false, the caret is placed at the text offset under (arg1,
				// arg2) instead.
				if (!contentView.click(message.arg1, message.arg2))
					Selection.setSelection(contentView.getText(), contentView.getOffset(message.arg1, message.arg2, false));
				contentView.paintPath.rewind();
			}
			else
			if (contentView.snapToLine)
			{
				contentView.paintPath.rewind();
				contentView.app.deleteBackward();
			} else
			{
				// Hand the finished stroke over and start a fresh path
				Path path = contentView.paintPath;
				contentView.paintPath = new Path();
				// The old path is detached either way, but it becomes a span only if the stroke
				// buffer recorded at least one point.
				if (contentView.strokeBuffer.count > 0)
					contentView.app.insertText(ContentView.buildPathSpan(contentView, path));
			}
			contentView.strokeBuffer = new PointBuffer();
			ContentView.resetState(contentView);
			ContentView.clearMoved(contentView);
			break;

		case 2: // '\002'
			// While app.locked is set, message 2 leaves the view and its stroke untouched.
			if (!contentView.app.locked)
			{
				contentView.app.typing = false;
				contentView.app.setHintVisible(true);
				Selection.setSelection(contentView.getText(), contentView.getOffset(contentView.lastX, contentView.lastY, true));
				contentView.strokeBuffer = new PointBuffer();
				contentView.paintPath.rewind();
				ContentView.resetState(contentView);
				ContentView.clearMoved(contentView);
			}
			break;

		case 3: // '\003'
			if (contentView.paintView.animationStart != -1L)
			{
				contentView.invalidate();
				// Re-posts itself until paintView.animationStart becomes -1.
				contentView.handler.sendMessageDelayed(Message.obtain(contentView.handler, 3), 20L);
			}
			break;
		}
	}
}
