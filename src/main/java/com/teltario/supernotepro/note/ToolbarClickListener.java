package com.teltario.supernotepro.note;

import android.view.View;

import com.teltario.supernotepro.R;

final class ToolbarClickListener
	implements android.view.View.OnClickListener
{
	final NoteActivity activity;
	
	ToolbarClickListener(NoteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.group1_img1)
		{
			// Both of the first two buttons select mode 5; the second argument is the subMode
			// flag.
			activity.setMode(5, false, false);
		}
		else if (id == R.id.group1_img2)
		{
			activity.setMode(5, true, false);
		}
		else if (id == R.id.group1_img3)
		{
			if (activity.mode == 2)
			{
				activity.setMode(1, activity.subMode, false);
			}
			else if (activity.mode != 3 && activity.mode != 4 && activity.mode != 1)
			{
				// Mode 4 only with a non-empty paint selection, otherwise 3; subMode is kept.
				if (activity.contentView.paintView.currentItem == null || activity.contentView.paintView.currentItem.isEmpty())
					activity.setMode(3, activity.subMode, false);
				else
					activity.setMode(4, activity.subMode, false);
			}
		}
		else if (id == R.id.group4_img0 || id == R.id.group3_img0 || id == R.id.group2_img0)
		{
			// The wake lock is released before action 27 runs.
			activity.powerHelper.releaseWakeLock();
			activity.handleMenuAction(27, 0L);
		}
	}
}
