/*
 * Builds a non-cancelable dialog for creating a notebook, whose line style, storage and device
 * groups are kept exclusive by their listeners. The selected states are read back when OK is
 * pressed. OK turns the name, storage type, color, line style and device size into arguments for
 * NoteStore.createNote under the UI lock. On success the new note becomes current, one page is
 * charged to the page limit and the host activity gives way to NoteActivity.
 */
package com.teltario.supernotepro.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.sync.SyncState;

public final class NewNotebookDialog extends Dialog implements View.OnClickListener {
    /**
     * Set true after either button is handled, including when creation fails.
     */
    public boolean handled;
    private final Pages activity;

    public NewNotebookDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The context must be a Pages activity, or this cast throws ClassCastException.
        this.activity = (Pages) context;
        setContentView(R.layout.notebooks_new);
        // With no account, or with neither user token nor server URL, the cloud option is disabled and local
        // storage is preselected. Otherwise cloud is preselected.
        if (SyncState.accountId == null || (SyncState.userToken == null && SyncState.serverUrl == null)) {
            findViewById(R.id.nb_type_cloud).setEnabled(false);
            ((TextView) findViewById(R.id.nb_cloud_txt)).setTextColor(-7829368);
            findViewById(R.id.nb_type_local).setSelected(true);
        } else {
            findViewById(R.id.nb_type_cloud).setSelected(true);
        }
        // Defaults give every group one selected view: normal lines, the white color and the pad
        // device.
        findViewById(R.id.nb_normal_line).setSelected(true);
        findViewById(R.id.nb_white).setSelected(true);
        findViewById(R.id.nb_pad).setSelected(true);
        findViewById(R.id.okBtn).setOnClickListener(this);
        findViewById(R.id.cancelBtn).setOnClickListener(this);
        LineStyleListener lineStyleListener = new LineStyleListener(this);
        findViewById(R.id.nb_small_line).setOnClickListener(lineStyleListener);
        findViewById(R.id.nb_normal_line).setOnClickListener(lineStyleListener);
        findViewById(R.id.nb_big_line).setOnClickListener(lineStyleListener);
        findViewById(R.id.nb_small_grid).setOnClickListener(lineStyleListener);
        findViewById(R.id.nb_normal_grid).setOnClickListener(lineStyleListener);
        findViewById(R.id.nb_big_grid).setOnClickListener(lineStyleListener);
        TypeListener typeListener = new TypeListener(this);
        findViewById(R.id.nb_type_local).setOnClickListener(typeListener);
        findViewById(R.id.nb_type_cloud).setOnClickListener(typeListener);
        findViewById(R.id.nb_cloud_txt).setOnClickListener(typeListener);
        findViewById(R.id.nb_local_txt).setOnClickListener(typeListener);
        DeviceListener deviceListener = new DeviceListener(this);
        findViewById(R.id.nb_phone).setOnClickListener(deviceListener);
        findViewById(R.id.nb_pad).setOnClickListener(deviceListener);
        findViewById(R.id.nb_phone_txt).setOnClickListener(deviceListener);
        findViewById(R.id.nb_pad_txt).setOnClickListener(deviceListener);
        ColorClickListener colorClickListener = new ColorClickListener(this);
        findViewById(R.id.nb_white).setOnClickListener(colorClickListener);
        findViewById(R.id.nb_blue).setOnClickListener(colorClickListener);
        findViewById(R.id.nb_yellow).setOnClickListener(colorClickListener);
        findViewById(R.id.nb_white_txt).setOnClickListener(colorClickListener);
        findViewById(R.id.nb_blue_txt).setOnClickListener(colorClickListener);
        findViewById(R.id.nb_yellow_txt).setOnClickListener(colorClickListener);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.okBtn) {
            String text = ((TextView) findViewById(R.id.nb_name)).getText().toString();
            // An empty name becomes the untitled string, a space and the shared counter after
            // incrementing; a counter at 3 gives suffix 4.
            if (text.length() == 0) {
                NoteStore noteStore = NoteStore.getInstance();
                text = this.activity.getString(R.string.untitled) + " " + (++noteStore.untitledCounter);
            }
            boolean isLocal = findViewById(R.id.nb_type_local).isSelected();
            // Blue is checked before white; with neither selected the third value applies, which
            // covers the yellow choice.
            int bgColor = findViewById(R.id.nb_blue).isSelected() ? -2889234
                        : findViewById(R.id.nb_white).isSelected() ? -1 : -1617;
            int lineHeight;
            int bgImage;

            // Small, normal and big map to heights 29, 35 and 40, with background image 0 for
            // lines and 4 for grids. If none of the first five is selected, the big grid is
            // assumed.
            if (findViewById(R.id.nb_small_line).isSelected()) {
                lineHeight = 29;
                bgImage = 0;
            } else if (findViewById(R.id.nb_normal_line).isSelected()) {
                lineHeight = 35;
                bgImage = 0;
            } else if (findViewById(R.id.nb_big_line).isSelected()) {
                lineHeight = 40;
                bgImage = 0;
            } else if (findViewById(R.id.nb_small_grid).isSelected()) {
                lineHeight = 29;
                bgImage = 4;
            } else if (findViewById(R.id.nb_normal_grid).isSelected()) {
                lineHeight = 35;
                bgImage = 4;
            } else {
                lineHeight = 40;
                bgImage = 4;
            }

            // The phone size scales the height by 1.5 and truncates: 29 gives 43, 35 gives 52, 40
            // gives 60.
            if (findViewById(R.id.nb_phone).isSelected()) {
                lineHeight = (int) (lineHeight * 1.5f);
            }

            // The finally releases the UI lock on every path, including the early return when
            // createNote yields null.
            NoteLock.lockUI();
            NoteStore noteStore;
            NotePage notePage;
            try {
                noteStore = NoteStore.getInstance();
                notePage = noteStore.createNote(text, lineHeight, bgColor,
                        isLocal ? null : SyncState.accountId, bgImage);
                if (notePage != null) {
                    AppSettings.lastSyncTime = -1L;
                    AppSettings.setCurrentNoteId(this.activity, notePage.noteId);
                } else {
                    cancel();
                    handled = true;
                    return;
                }
            } finally {
                NoteLock.unlockUI();
            }

            // Only after a successful create: close the dialog, charge one page to the page limit,
            // then launch NoteActivity.
            dismiss();
            AppSettings.consumePageLimit(this.activity, 1);

            Intent intent = new Intent(this.activity, NoteActivity.class);
            intent.addFlags(69730304);

            // A failed launch is ignored and the browser activity finishes either way.
            try {
                this.activity.startActivity(intent);
            } catch (Exception e) {
            }
            this.activity.finish();
        } else {
            // Only okBtn and cancelBtn use this listener, so this branch is the cancel button.
            cancel();
        }
        handled = true;
    }
}
