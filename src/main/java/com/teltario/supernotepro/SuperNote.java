/*
 * Cover screen of the app. onCreate stops with an SD card error when external storage isn't
 * mounted; otherwise it wires the enter and unlock buttons. onResume runs its checks only until a
 * progress dialog has been shown. With no data directory, it either shows the showBackupProgress
 * dialog when a readable supernote folder exists, or it creates the directory and installs the
 * tutorial. With the directory present, it loads the settings and shows the same progress dialog
 * when sortOrder is below 2 or the pref file is missing. Settings live in the static
 * AppSettings.current, which onCreate clears.
 */
package com.teltario.supernotepro;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.Button;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.File;

public class SuperNote extends Activity
{

	private ProgressTaskDialog exportDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Clearing the static settings makes setupCoverButtons load them again on the next
		// onResume.
		AppSettings.current = null;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			SuperNoteUtils.showSdCardError(this);
			setContentView(R.layout.cover);
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cover);
		findViewById(R.id.cover_enter).setOnClickListener(new EnterClickListener(this));
		findViewById(R.id.cover_unlock).setOnClickListener(new UnlockClickListener(this));
	}

	/**
	 * Runs only while no settings are loaded. If loadPageLimit (the monthly page limit, then
	 * checkExternalStorage) succeeds, unlock is disabled when there is no passcode. Otherwise the
	 * plain cover layout is set again, as the page lists do with the same guard.
	 */
	private void setupCoverButtons()
	{
		if (AppSettings.current == null)
		{
			if (AppSettings.loadPageLimit(this))
			{
				if ((AppSettings.current == null) || (AppSettings.current.passcode == null))
					SuperNoteUtils.setViewEnabled((Button) findViewById(R.id.cover_unlock), false);
				return;
			}
			setContentView(R.layout.cover);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// exportDialog stays set once it has been shown, so later resumes skip this whole block.
		if (exportDialog == null)
		{
			File datDir = new File(AppSettings.dataDir);

			if (!datDir.exists())
			{
				// In both branches the UI-priority lock is taken and the store is reset before the
				// progress dialog or the tutorial starts.
				NoteLock.lockUIPriority();
				NoteStore.getInstance().reset();

				File sdExport = new File(Environment.getExternalStorageDirectory() + "/supernote/");

				if ((sdExport.exists()) && (sdExport.canRead()))
				{
					Log.d("SuperNote", "convert:2");
					exportDialog = SuperNoteUtils.showBackupProgress(this);
				}
				else
				{
					Log.d("SuperNote", "tutorial:1");
					datDir.mkdirs();
					setupCoverButtons();
					AppSettings.saveQuietly();
					SuperNoteUtils.installTutorial(this);
				}
			}
			else
			{
				setupCoverButtons();

				if (AppSettings.current != null)
				{
					// A sortOrder below 2, or a missing pref file under dataDir, sends the user
					// through the same progress dialog as the no-data path.
					if ((AppSettings.current.sortOrder < 2) || (!new File(AppSettings.dataDir + "pref").exists()))
					{
						if (exportDialog == null)
						{
							Log.d("SuperNote", "convert:1");
							NoteLock.lockUIPriority();
							NoteStore.getInstance().reset();
							exportDialog = SuperNoteUtils.showBackupProgress(this);
						}
						else if (exportDialog.isShowing());
					}

					String manufacturer = "NA";

					try
					{
						Build build = new Build();
						manufacturer = (String) Build.class.getField("MANUFACTURER").get(build);
					}
					catch (Throwable ex)
					{
					}

					if (!"asus".equalsIgnoreCase(manufacturer))
						finish();
				}
			}
		}
	}
}
