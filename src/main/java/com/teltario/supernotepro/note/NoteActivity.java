/*
 * Runs the single-page note editor. One text view (contentView) holds the typed text, and its
 * paintView holds the handwritten stroke items. Around it sit four animated menu groups and a
 * floating color picker. The mode number drives the screen: setMode swaps the menu groups, the
 * button set, the key listener and the soft keyboard, and most tool actions branch on it. Page
 * changes, sharing, media insertion and navigation go through handleMenuAction, which first saves
 * the text and strokes into NoteStore's scratch page and the cached NotePage, then hands off to
 * continueMenuAction. Shared state lives in the static AppSettings and the NoteStore singleton,
 * guarded by NoteLock.
 */
package com.teltario.supernotepro.note;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.style.LineHeightSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.SuperNote;
import com.teltario.supernotepro.browser.JumpPages;
import com.teltario.supernotepro.browser.Pages;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.ClipboardHelper;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.common.PageRecord;
import com.teltario.supernotepro.common.Paints;
import com.teltario.supernotepro.preview.PreviewDialog;
import com.teltario.supernotepro.setting.Settings;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.sync.LinkAccountDialog;
import com.teltario.supernotepro.sync.SyncManager2;
import com.teltario.supernotepro.sync.SyncService;
import com.teltario.supernotepro.sync.SyncBinder;
import com.teltario.supernotepro.sync.SyncView;
import com.teltario.supernotepro.text.AttachmentSpan;
import com.teltario.supernotepro.text.DateSpan;
import com.teltario.supernotepro.text.HandwritingSpan;
import com.teltario.supernotepro.text.MediaIconSpan;
import com.teltario.supernotepro.ui.AutoAdjustHorizontalScrollView;
import com.teltario.supernotepro.ui.ColorPicker;
import com.teltario.supernotepro.ui.ConfirmDialog;
import com.teltario.supernotepro.ui.MenuBarAnimator;
import com.teltario.supernotepro.ui.NoDefaultSpinner;
import com.teltario.supernotepro.ui.PickerPreferences;
import com.teltario.supernotepro.ui.ProgressTaskDialog;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

public class NoteActivity extends Activity implements SyncView {

    private View rootView;
    private View menuParent1;
    private View menuParent2;
    private View menuParent3;
    private View menuParent4;

    /**
     * Set when the activity leaves through the cover, the pages list or a sync state that closes
     * the page. Once set, onPause skips its save, onDestroy skips destroying contentView and
     * onResume does nothing.
     */
    boolean exiting;

    /**
     * Dismissed and cleared by setSyncing whenever the sync side reports its state.
     */
    ProgressTaskDialog progressDialog;
    /**
     * Account-link dialog handed in through showLinkDialog. setSyncing(true) dismisses it and
     * setSyncing(false) calls its onLinkFailed.
     */
    protected LinkAccountDialog syncDialog;

    private FrameLayout menuGroup2;
    private FrameLayout menuGroup3;
    private FrameLayout menuGroup4;

    private PickerPreferences prefs;

    private MenuBarAnimator menuAnimator;
    /**
     * Currently highlighted item of a menu group. The selectGroup helpers unselect the old item
     * before selecting the new one, and updateMenuSelection clears it in modes 1 and 2.
     */
    public View selectedView = null;

    private ImageView group1Img1;
    private ImageView group2Img0;
    private ImageView group1Img3;
    private ImageView group3Img0;
    private ImageView group1Img2;
    private ImageView group4Img0;

    /**
     * Undo and redo history for the typed text. loadNote resets it for each page, and in modes 5
     * and 6 it decides whether the undo and redo buttons are enabled.
     */
    public TextHistory historyManager = new TextHistory(this);

    public LayoutInflater layoutInflater;
    private AutoAdjustHorizontalScrollView menuGroup1Scroll;
    private AutoAdjustHorizontalScrollView menuScroll2;
    public AutoAdjustHorizontalScrollView menuScroll3;
    public AutoAdjustHorizontalScrollView menuScroll4;

    /**
     * Set to true by onComplete and to false by onSyncStarted and by pausing sync. While it is
     * true, the options menu shows the update item instead of the sync item, and isLoggedIn
     * returns it.
     */
    private boolean syncing;
    /**
     * Holds the id of the opened note, not of a page; onCreate sets it from note.noteId.
     */
    public long pageId;

    private View.OnClickListener toolbarClickListener = new ToolbarClickListener(this);

    private Toast toast;

    /**
     * Screen wake lock helper. Most user actions call scheduleIdleTimeout on it, and onPause
     * releases the lock.
     */
    public final ScreenWakeLock powerHelper = new ScreenWakeLock(this);

    public final Handler handler = new NoteHandler(this);

    /**
     * Registered in onResume for the page close and page reload sync broadcasts, only when a sync
     * manager exists. It is unregistered in onPause.
     */
    private BroadcastReceiver syncReceiver = new PageCloseReceiver(this);

    public TextView selHint;
    public View spaceButton;
    public View enterButton;
    public InputMethodManager inputMethodManager;

    public ContentView contentView;

    SyncManager2 syncManager;

    /**
     * Zoom of this note, read from AppSettings by note id in onCreate.
     */
    public float scaleFactor = 1.0f;

    boolean keyboardShown;
    /**
     * Cursor position last given to loadNote, kept only when it is above 0.
     */
    int lastSelection;
    /**
     * True while a selection is being grown backwards through extendSelectionTo; deleteBackward
     * clears it.
     */
    public boolean extending;
    public boolean subMode;
    /**
     * Raised around edits the activity makes itself. While it is set, NoteTextWatcher leaves the
     * change alone and onPause skips saving, so every raise needs a matching reset.
     */
    public boolean ignoreTextChange;
    public boolean fullScreen;
    public boolean hintVisible;
    /**
     * Copy of the whole text, taken by applyTextStyle just before it restyles a selection.
     */
    public SpannableStringBuilder undoSnapshot;
    public ColorPicker colorPicker;
    TPDragger tpDragger;
    DragShadow dragShadow;
    View colorPickerRoot;
    public boolean menuOpen;
    public boolean keepOpen;

    /**
     * Key listener taken from contentView when setMode turns typing off, and put back when typing
     * is allowed again.
     */
    private KeyListener savedKeyListener = null;

    /**
     * Labels of the jump spinner. Entry 0 is rewritten on every menu build to an add or remove
     * label, depending on the page's bookmark flag.
     */
    private String[] jumpArray;
    View.OnTouchListener tpTouchListener;

    /**
     * Editor mode; see setMode. Modes 1, 3 and 4 open the stroke tool group and show the color
     * picker. Mode 5 opens a colour group: group 2, or group 4 when subMode is set. Modes 2 and 6
     * go back to the main group, and mode 2 also shows copy and cut. onCreate starts in 6.
     */
    public int mode;
    public int lastMode;
    public int pendingMenu;
    public boolean largeText;

    /**
     * A finger is down: set on touch-down by ContentView and PageEditHelper, cleared on release.
     * While it is set, the live-stroke back bitmap is shown.
     */
    public boolean touchActive;
    /** A stroke is being drawn by PageEditHelper. */
    public boolean dragging;
    /** Set only by ContentView's reset; a separate flag from dragging. */
    public boolean isDragging;
    /** An item pinch of PageEditHelper is in progress. */
    public boolean selectionActive;
    /** Stops feeding the two-finger detector; a separate flag from selectionActive. */
    public boolean isSelecting;
    /** ContentView's pressed state for the current touch. */
    public boolean isPressed;
    /** The scroll thumb is being dragged. */
    public boolean isScrollbarDragging;
    /** Top of the scroll thumb, written when the scroll bars are drawn. */
    public int scrollThumbY;
    /** A page zoom gesture is in progress (ScaleGestureHandler); touches are ignored meanwhile. */
    public boolean scaling;
    /** While set, ContentView skips invalidates and drawing. */
    public boolean isRedrawPaused;
    /** While set, a long press does not place the cursor. */
    public boolean locked;
    /** Cleared by ContentViewHandler when a stroke ends or a long press places the cursor. */
    public boolean typing;
    /** End of the last text selection reported by ContentView. */
    public int selectionEnd;

    public View deleteButton;

    public View cutButton;
    /**
     * Raised by pasteFromClipboard around its text replace when ClipboardHelper.clipText is set,
     * and lowered right after the replace.
     */
    boolean pasting;

    public View pasteButton;
    public View copyButton;
    public View selectButton;

    public boolean dialogShown;
    public boolean cursorVisible;

    /**
     * Defaults for the account flow. Request 1 in onActivityResult overwrites these from the
     * returned extras before request 2 asks AccountManager for a token.
     */
    String accountType = "com.teltario.account.webstorage";
    String tokenType = "com.teltario.asusservice.aws";

    /**
     * Spread over the whole text by loadNote each time a page is shown.
     */
    final LineHeightSpan lineSpacingSpan = new LineHeightAdapter(this);
    private final View.OnTouchListener deleteTouchListener = new DeleteTouchListener(this);

    // Bit 1: an object replacement character is present, bit 2: other non-space text is present.
    public static int countContentKind(CharSequence text, int start, int end) {
        // Each character adds its bit. For example, "a" followed by an object replacement
        // character gives 2, then 3, and the loop stops. An empty range or a range of only spaces
        // returns 0.
        int mask = 0;
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            if (c == '\ufffc') {
                mask |= 1;
            } else if (c != ' ') {
                mask |= 2;
            }
            // With both bits set, no later character can change the result, so the scan ends
            // early.
            if (mask == 3) {
                break;
            }
        }
        return mask;
    }

    // Cuts the text beyond 21000 characters and returns the removed part.
    static SpannableStringBuilder trimOverflow(NoteActivity activity, Layout layout) {
        // The layout's text must be a SpannableStringBuilder, or this cast throws.
        SpannableStringBuilder text = (SpannableStringBuilder) layout.getText();
        SpannableStringBuilder overflow;
        if (text.length() > 21000) {
            // The tail is taken before the delete. For 21500 characters, the last 500 come back
            // and 21000 stay; at 21000 or fewer, null is returned and nothing changes.
            overflow = (SpannableStringBuilder) text.subSequence(21000, text.length());
            // The cut is an edit the activity makes itself, so the text watcher must ignore it.
            activity.ignoreTextChange = true;
            text.delete(21000, text.length());
            activity.ignoreTextChange = false;
        } else {
            overflow = null;
        }
        return overflow;
    }

    // Removes trailing whitespace after the selection.
    static void trimTrailingWhitespace(NoteActivity activity, Editable editable) {
        // limit is one below the later end of the selection, so the backward scan stops before any
        // text in front of the cursor or inside the selection.
        int limit = Math.max(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable)) - 1;
        int end;
        for (end = editable.length() - 1; end > limit; end--) {
            char c = editable.charAt(end);
            if (c != ' ' && c != '\t' && c != '\n') {
                break;
            }
        }
        // After the scan, end is the last kept index. It is moved one past that index, or to 0
        // when every character down to the start was whitespace. Example: "ab  \n" with the cursor
        // at 2 stops at index 1, keeps "ab" and deletes three characters. Empty text deletes
        // nothing.
        if (end < 0) {
            end = 0;
        } else {
            end++;
        }
        if (end < editable.length()) {
            // Only trailing whitespace goes, and the watcher is told to skip this self-made edit.
            activity.ignoreTextChange = true;
            editable.delete(end, editable.length());
            activity.ignoreTextChange = false;
        }
    }

    /**
     * Static access to the private thumbnail writer for helper classes.
     */
    static void saveThumbnailFor(NoteActivity activity, NotePage page) {
        activity.saveThumbnail(page);
    }

    /**
     * While extending, this grows the selection one more step from its end. Otherwise it starts
     * only from a collapsed cursor whose position is not 1. A cursor at 5 selects back to 4, and
     * one at 0 does nothing, because extendSelectionTo needs a position above 0. It returns
     * whether the selection was extended.
     */
    static boolean extendSelectionBack(NoteActivity activity) {
        boolean extended = false;
        if (activity.extending) {
            extended = activity.extendSelectionTo(activity.contentView.getSelectionEnd());
        } else {
            int start = activity.contentView.getSelectionStart();
            int end = activity.contentView.getSelectionEnd();
            int min = Math.min(start, end);
            int max = Math.max(start, end);
            // Negative selection ends, which mean there is no selection, are treated as 0.
            if (min < 0) {
                min = 0;
            }
            if (max < 0) {
                max = 0;
            }
            if (max <= min && max != 1) {
                extended = activity.extendSelectionTo(max);
            }
        }
        return extended;
    }

    static void markExiting(NoteActivity activity) {
        activity.exiting = true;
    }

    /**
     * Yes/no prompt about splitting the page. Cancel, no and yes each run their own listener
     * class.
     */
    static void showPageSplitPrompt(NoteActivity activity) {
        new AlertDialog.Builder(activity).setOnCancelListener(new ContentLimitCancelListener(activity))
                .setNegativeButton(android.R.string.no, new CancelClickListener(activity))
                .setPositiveButton(android.R.string.yes, new ProcessingClickListener(activity)).setCancelable(true)
                .setTitle(R.string.prompt)
                .setMessage(R.string.prompt_page_split).show();
    }

    /**
     * Places the floating color picker from the saved toolplate position for the current
     * orientation, treating a negative saved value as "use the default". The default is 84 * scale
     * from the top and the screen width (1280 landscape, 800 portrait) minus 426 * scale from the
     * left. At scale 1.5 in landscape, that gives top 126 and left 641.
     */
    final void positionToolbar() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.colorPickerRoot.getLayoutParams();

        int width;

        if (AppSettings.isLandscape) {
            width = 1280;
            params.topMargin = AppSettings.current.toolplateYL < 0
                    ? (int) (84.0f * AppSettings.scale)
                    : AppSettings.current.toolplateYL;
            params.leftMargin = (int) (AppSettings.current.toolplateXL < 0
                    ? 1280.0f - 426.0f * AppSettings.scale
                    : AppSettings.current.toolplateXL);
        } else {
            width = 800;
            params.topMargin = AppSettings.current.toolplateYP < 0
                    ? (int) (84.0f * AppSettings.scale)
                    : AppSettings.current.toolplateYP;
            params.leftMargin = (int) (AppSettings.current.toolplateXP < 0
                    ? 800.0f - 426.0f * AppSettings.scale
                    : AppSettings.current.toolplateXP);
        }

        // The palette is 211 x 56 at scale 1, used to test for overlap with the band from width -
        // 205 to width - 73, between 84 and 140 (all times scale). At scale 1.5, the default
        // palette ends at 957, left of the band's start at 972, so it stays put.
        Rect palette = new Rect(params.leftMargin, params.topMargin,
                (int) (params.leftMargin + 211.0f * AppSettings.scale),
                (int) (params.topMargin + 56.0f * AppSettings.scale));

        // The position is reset when the top or the left edge lies beyond the limit for the
        // orientation, or when the palette overlaps that band. Rect.intersect also shrinks
        // palette, but palette is not used again.
        boolean needsReset = AppSettings.isLandscape
                ? (params.topMargin > 599.0f * AppSettings.scale
                        || params.leftMargin > 1220.0f * AppSettings.scale
                        || palette.intersect((int) (width - 205.0f * AppSettings.scale),
                                (int) (84.0f * AppSettings.scale),
                                (int) (width - 73.0f * AppSettings.scale), (int) (140.0f * AppSettings.scale)))
                : (params.topMargin > 1079.0f * AppSettings.scale
                        || params.leftMargin > 740.0f * AppSettings.scale
                        || palette.intersect((int) (width - 205.0f * AppSettings.scale),
                                (int) (84.0f * AppSettings.scale),
                                (int) (width - 73.0f * AppSettings.scale), (int) (140.0f * AppSettings.scale)));

        // The default position is written back to the settings, so an off-screen or overlapping
        // position is corrected only once.
        if (needsReset) {
            params.topMargin = (int) (84.0f * AppSettings.scale);
            params.leftMargin = (int) (width - 426.0f * AppSettings.scale);
            if (AppSettings.isLandscape) {
                AppSettings.setToolplateLandscape(this, params.leftMargin, params.topMargin);
            } else {
                AppSettings.setToolplatePortrait(this, params.leftMargin, params.topMargin);
            }
        }
        this.colorPickerRoot.setLayoutParams(params);
    }

    private void updateMenuVisibility() {
        // Only the first visible group, checked in order 1 to 4, gets its scroll view synced to
        // the overlay.
        if (this.menuGroup1Scroll.getVisibility() == View.VISIBLE) {
            this.menuGroup1Scroll.syncTargetLayout();
        } else if (this.menuGroup2.getVisibility() == View.VISIBLE) {
            this.menuScroll2.syncTargetLayout();
        } else if (this.menuGroup3.getVisibility() == View.VISIBLE) {
            this.menuScroll3.syncTargetLayout();
        } else if (this.menuGroup4.getVisibility() == View.VISIBLE) {
            this.menuScroll4.syncTargetLayout();
        }
    }

    @Override
    public final void showToast(int resId) {
        // One Toast is reused, so a quick run of messages replaces the text on screen instead of
        // stacking toasts.
        if (this.toast != null) {
            this.toast.setText(resId);
        } else {
            this.toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        }
        this.toast.show();
    }

    private void startSyncService() {
        // The service is started only when sync is neither paused nor set to manual. The UI lock
        // is force-released first, and PAGEID is -1 here, while pausing sends -2.
        if (!AppSettings.current.isPaused && !AppSettings.current.isManualSync) {
            NoteLock.forceUnlockUI();
            Intent intent = new Intent(this, SyncService.class);
            intent.putExtra("PAGEID", -1L);
            startService(intent);
        }
    }

    /**
     * Hides the selection hint and collapses any range to its end. With empty text, only the hint
     * is hidden.
     */
    private void collapseSelection() {
        setHintVisible(false);
        Editable text = this.contentView.getText();
        if (text.length() > 0) {
            int start = Selection.getSelectionStart(text);
            int end = Selection.getSelectionEnd(text);
            if (start != end) {
                Selection.setSelection(text, end);
            }
        }
    }

    /**
     * Draws contentView into a 161 x 218 bitmap scaled by 0.8 / scale, with an extra scale by the
     * usable width in landscape. The result is written as PNG to the note folder + scratch page id
     * + "/01". Errors are printed and dropped, and the finally block closes the stream and
     * recycles the bitmap.
     */
    private void saveThumbnail(NotePage page) {
        Bitmap bitmap = null;
        BufferedOutputStream stream = null;
        try {
            bitmap = Bitmap.createBitmap(161, 218, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(0.8f / AppSettings.scale, 0.8f / AppSettings.scale);
            if (AppSettings.isLandscape) {
                canvas.scale(AppSettings.getUsableWidth(!this.largeText), AppSettings.getUsableWidth(!this.largeText));
            }
            // Two AppSettings flags are raised only around this draw, so onDraw can tell it is
            // drawing for the thumbnail.
            AppSettings.isSignedIn = true;
            AppSettings.isSyncing = true;
            this.contentView.onDraw(canvas);
            AppSettings.isSyncing = false;
            AppSettings.isSignedIn = false;
            stream = new BufferedOutputStream(new FileOutputStream(
                    page.getDir() + NoteStore.getInstance().scratch.id + "/01"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Exception ignore) {}
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Reads the page's bookmarked flag under the UI lock and returns false when the note or the
     * page is not in the cache. onCreateOptionsMenu uses it to label the first jump entry.
     */
    private static boolean isInFavorites(long pageId) {
        NoteLock.lockUI();
        try {
            NotePage note = NoteStore.getInstance().cache.get(pageId);
            if (note == null) {
                return false;
            }
            PageRecord pr = note.findPage(pageId);
            if (pr == null) {
                return false;
            }
            return pr.bookmarked;
        } finally {
            NoteLock.unlockUI();
        }
    }

    /**
     * Leaves the stroke selection modes. Modes 1 and 4 reload the brush and return to 3, and mode
     * 2 returns to 6. Any other mode is reapplied with force only when reapply is true.
     */
    private void updateToolbarState(boolean reapply) {
        if (this.mode != 1 && this.mode != 4) {
            if (this.mode == 2) {
                setMode(6, this.subMode, false);
            } else if (reapply) {
                setMode(this.mode, this.subMode, true);
            }
        } else {
            this.contentView.paintView.strokeTool.updateBrush();
            setMode(3, this.subMode, false);
        }
    }

    private void selectGroup3Item(int idx) {
        if (this.selectedView != null)
            this.selectedView.setSelected(false);
        // Tags are used with idx as given, so 0 selects group3_img0; updateMenuSelection passes
        // shapeType + 1.
        this.selectedView = this.menuScroll3.findViewWithTag("group3_img" + idx);
        this.selectedView.setSelected(true);
    }

    private void selectGroup4Item(int idx) {
        if (this.selectedView != null)
            this.selectedView.setSelected(false);
        // Tag numbers start at 1 here, so index 0 selects group4_img1.
        this.selectedView = this.menuScroll4.findViewWithTag("group4_img" + (idx + 1));
        this.selectedView.setSelected(true);
    }

    private void selectGroup2Item(int idx) {
        if (this.selectedView != null)
            this.selectedView.setSelected(false);
        // Same offset as group 4: index 0 selects group2_img1, and updateMenuSelection passes 0 to
        // 11.
        this.selectedView = this.menuScroll2.findViewWithTag("group2_img" + (idx + 1));
        this.selectedView.setSelected(true);
    }

    /**
     * A position above 0 extends the selection to one character before it and sets extending. The
     * result is true even when extendSelection throws, and false for 0 or less, which leaves
     * extending unchanged.
     */
    final boolean extendSelectionTo(int pos) {
        if (pos > 0) {
            this.extending = true;
            try {
                this.contentView.extendSelection(pos - 1);
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    /**
     * exiting is set first, so the onPause and onDestroy that follow finish() neither save nor
     * destroy contentView. A failure to start SuperNote is ignored.
     */
    private void openCover() {
        this.exiting = true;
        setContentView(R.layout.cover);
        finish();
        Intent coverIntent = new Intent(this, SuperNote.class);
        coverIntent.addFlags(69730304);
        try { startActivity(coverIntent); } catch (Exception ignore) {}
    }

    /**
     * Commits pending stroke edits and leaves the stroke selection modes before restyling text.
     * When a real range is selected, the whole text is copied to undoSnapshot. The range then gets
     * the current stroke width and note color, the page is marked dirty and a delayed history
     * record is queued at the range end.
     */
    private void applyTextStyle() {
        this.contentView.paintView.flushEdits();
        updateToolbarState(false);
        this.powerHelper.scheduleIdleTimeout();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        if (start != end && end >= 0 && start >= 0) {
            int min = Math.min(start, end);
            int max = Math.max(start, end);
            Editable text = this.contentView.getText();
            this.undoSnapshot = new SpannableStringBuilder(text);
            SuperNoteUtils.replaceSpans(text, min, max, AppSettings.current.strokeWidth, AppSettings.current.noteColor);
            NoteStore.getInstance().scratch.dirty = true;
            this.historyManager.recordDelayed(max);
        }
    }

    /**
     * Returns 2 when the page has stroke items or handwriting spans, 1 for plain text only, and 0
     * when the page is empty. Sharing and export use it to pick a preview, a direct text share or
     * an "empty" toast.
     */
    private int getSelectionType() {
        if (this.contentView.paintView.pageList.count != 0) {
            return 2;
        }
        if (NoteStore.getInstance().scratch.text == null) {
            return 0;
        }
        CharSequence text = NoteStore.getInstance().scratch.text;
        int len = text.length();
        if (len == 0) {
            return 0;
        }
        int spanLen = NoteStore.getInstance().scratch.text.getSpans(0, len, HandwritingSpan.class).length;
        return spanLen == 0 ? 1 : 2;
    }

    private void updateDisplayMetrics() {
        AppSettings.updateScreenSize(getWindowManager().getDefaultDisplay());
    }

    @Override
    public final void onComplete() {
        if (!this.syncing) {
            this.syncing = true;
            invalidateOptionsMenu();
        }
    }

    /**
     * The two ints go into the message swapped: arg becomes arg1 and msg becomes arg2, under what
     * = 9.
     */
    public final void postMessage(int msg, int arg) {
        this.handler.sendMessage(this.handler.obtainMessage(9, arg, msg));
    }

    /**
     * Saves the current page, then runs the action. Action 18 is the exception: it reloads the
     * current page record from the cache without saving, for when sync has changed the page.
     * Whenever the note or page record is missing, isRated is set and the pages list opens
     * instead.
     */
    public final void handleMenuAction(int action, long id) {
        NoteStore store = NoteStore.getInstance();
        if (action == 18) {
            PageCacheManager.releaseAll();
            NoteLock.lockUI();
            try {
                NotePage note = store.cache.get(store.scratch.id);
                if (note == null) {
                    AppSettings.isRated = true;
                    SuperNoteUtils.startPagesActivity(this);
                    return;
                }
                PageRecord pr = note.findPage(store.scratch.id);
                if (pr == null) {
                    AppSettings.isRated = true;
                    SuperNoteUtils.startPagesActivity(this);
                    return;
                }
                // A type of 0 is filled with the note's kind before loading; loadNote reads the
                // type as the text size.
                if (pr.type == 0) {
                    pr.type = note.kind;
                }
                loadNote(pr, true, 0);
                return;
            } finally {
                NoteLock.unlockUI();
            }
        }

        boolean contentChanged = false;
        // The text counts as changed when the dirty flag is set, when there is text but none
        // stored yet, or when the stored text differs character for character.
        if (store.scratch.dirty
                || (store.scratch.text == null && this.contentView.getText().length() > 0)
                || (store.scratch.text != null && !this.contentView.getText().toString().equals(store.scratch.text.toString()))) {
            contentChanged = true;
        }

        if (contentChanged) {
            // The text and its DateSpan links are stored under the exclusive lock. Each early
            // return releases the lock before leaving.
            NoteLock.lockExclusive();
            NotePage page = store.cache.get(store.scratch.id);
            if (page == null) {
                NoteLock.releaseWaiter();
                AppSettings.isRated = true;
                SuperNoteUtils.startPagesActivity(this);
                return;
            }
            PageRecord pr = page.findPage(store.scratch.id);
            if (pr == null) {
                NoteLock.releaseWaiter();
                AppSettings.isRated = true;
                SuperNoteUtils.startPagesActivity(this);
                return;
            }
            long[] linkedIds = null;
            // Empty text is stored as null, which the rest of the code reads as an empty page.
            if (this.contentView.getText().length() == 0) {
                store.scratch.text = null;
            } else {
                store.scratch.text = new SpannableStringBuilder(this.contentView.getText());
                DateSpan[] dateSpans = store.scratch.text.getSpans(0,
                        store.scratch.text.length(), DateSpan.class);
                if (dateSpans != null && dateSpans.length > 0) {
                    // Collects the time of every DateSpan in order; two timestamps t1 and t2 give
                    // linkedIds [t1, t2]. Without DateSpans, linkedIds stays null and clears any
                    // earlier links.
                    linkedIds = new long[dateSpans.length];
                    for (int i = 0; i < dateSpans.length; i++) {
                        linkedIds[i] = dateSpans[i].time;
                    }
                }
            }
            pr.linkedIds = linkedIds;
            try {
                // A failed save is printed and the action still goes on.
                PageCacheManager.savePage(page, pr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            NoteLock.releaseWaiter();
        }

        // Clean strokes: pending stroke edits are flushed, the thumbnail is redrawn only when the
        // text changed, and the action runs at once under the UI lock.
        if (!this.contentView.paintView.dirty) {
            this.contentView.paintView.flushEdits();
            if (contentChanged) {
                NotePage note = store.cache.get(store.scratch.id);
                if (note == null) {
                    AppSettings.isRated = true;
                    SuperNoteUtils.startPagesActivity(this);
                    return;
                }
                saveThumbnail(note);
            }
            NoteLock.lockUI();
            try {
                NotePage note = store.cache.get(store.scratch.id);
                if (note == null) {
                    AppSettings.isRated = true;
                    SuperNoteUtils.startPagesActivity(this);
                    return;
                }
                continueMenuAction(action, id, store, note);
            } finally {
                NoteLock.unlockUI();
            }
        } else {
            // Waits for a sync holding the notes; released at once, since saveToDisk takes the UI
            // lock itself.
            NoteLock.lockExclusive();
            NoteLock.releaseWaiter();
            // Action 6 (the onPause save) writes the strokes in place, with the watcher muted,
            // then redraws the thumbnail and starts sync when the note is still cached.
            if (action == 6) {
                this.ignoreTextChange = true;
                try {
                    this.contentView.paintView.saveToDisk();
                } catch (Exception ignore) {}
                updateToolbarState(false);
                this.ignoreTextChange = false;
                NotePage note = store.cache.get(store.scratch.id);
                if (note != null) {
                    saveThumbnail(note);
                    this.contentView.invalidate();
                    startSyncService();
                }
            } else {
                // Other actions save the strokes in a ReloadTask behind a progress dialog, which
                // receives the action and id. ignoreTextChange is left raised here when the dialog
                // starts.
                this.ignoreTextChange = true;
                new ProgressTaskDialog(this,
                        R.string.prompt_saving, -1,
                        new ReloadTask(this, action, id)).show();
            }
        }
    }

    /**
     * Second half of handleMenuAction, called once the page is saved. The activity result codes
     * started here (3 gallery image, 12 camera, 9 sound recording) must match the branches in
     * onActivityResult.
     */
    final void continueMenuAction(int action, long childId, NoteStore store, NotePage note) {
        // The redraw and the exit from stroke selection happen for every action before dispatch.
        this.contentView.invalidate();
        updateToolbarState(false);

        // Action 6 only needs the save, which handleMenuAction has done, so it just starts the
        // sync service.
        if (action == 6) {
            startSyncService();
            return;
        }
        // Share (1) and e-mail (15). Pages with strokes or handwriting get a preview dialog, plain
        // text is shared directly and an empty page shows a toast.
        if (action == 1 || action == 15) {
            int selType = getSelectionType();
            if (selType == 2) {
                new PreviewDialog(this, action, this.contentView.paintView.showGrid, this.largeText).show();
            } else if (selType == 1) {
                PreviewDialog.share(this, false, action);
            } else {
                Toast.makeText(this, R.string.prompt_share_empty, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Export to the gallery goes through a PreviewDialog, for any non-empty page.
        if (action == 3) {
            int selType = getSelectionType();
            if (selType != 0) {
                new PreviewDialog(this, action, this.contentView.paintView.showGrid, this.largeText).announceExport();
            } else {
                Toast.makeText(this, R.string.prompt_share_empty, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Paste puts text only where typing is allowed (mode 5, or mode 6 outside full screen);
        // otherwise it pastes a stroke item.
        if (action == 21) {
            if (this.mode == 5 || (this.mode == 6 && !this.fullScreen)) {
                pasteFromClipboard();
            } else {
                this.contentView.paintView.pasteItem();
            }
            return;
        }
        if (action == 22) {
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            try {
                startActivityForResult(gallery, 3);
            } catch (Exception e) {
                Toast.makeText(this, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The camera writes to a fixed temporary file on external storage. A missing camera app
        // only shows an error toast.
        if (action == 23) {
            try {
                Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                camera.putExtra("output", Uri.fromFile(new File(
                        Environment.getExternalStorageDirectory(), "supernote_temp.jpg")));
                startActivityForResult(camera, 12);
            } catch (Exception e) {
                Toast.makeText(this, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Offers taking or picking a video; each button's listener receives the dialog.
        if (action == 24) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View contentView = inflater.inflate(R.layout.video_menu, null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(contentView)
                    .setTitle(R.string.choose_application)
                    .setCancelable(true)
                    .create();
            contentView.findViewById(R.id.video_menu_take).setOnClickListener(new VideoCaptureListener(this, dialog));
            contentView.findViewById(R.id.video_menu_select).setOnClickListener(new VideoPickListener(this, dialog));
            dialog.show();
            return;
        }
        if (action == 25) {
            // The recorder is asked to write to a fixed temporary file, and its result comes back
            // as request 9.
            Intent recorder = new Intent("android.provider.MediaStore.RECORD_SOUND");
            recorder.putExtra("output", Uri.fromFile(new File(
                    Environment.getExternalStorageDirectory(), "supernote_temp.aac")));
            try {
                startActivityForResult(recorder, 9);
            } catch (Exception e) {
                Toast.makeText(this, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // A timestamp is one object replacement character carrying a DateSpan with the current
        // time. When the page is saved, that time is copied into linkedIds.
        if (action == 26) {
            SpannableStringBuilder text = new SpannableStringBuilder("\ufffc");
            text.setSpan(new DateSpan(System.currentTimeMillis(), 0), 0, 1, 0x21);
            insertText(text);
            return;
        }
        if (action == 27) {
            setMode(6, this.subMode, false);
            return;
        }
        if (action == 4) {
            SuperNoteUtils.showBackupDialog(this);
            return;
        }
        if (action == 5) {
            SuperNoteUtils.startBackupPicker(this);
            return;
        }
        // Opens the pages list, clears lastOpened and finishes this activity.
        if (action == 7) {
            AppSettings.isRated = true;
            AppSettings.lastOpened = 0;
            Intent pagesIntent = new Intent(this, Pages.class);
            pagesIntent.addFlags(69730304);
            try { startActivity(pagesIntent); } catch (Exception ignore) {}
            finish();
            return;
        }
        if (action == 8) {
            AppSettings.isRated = true;
            SuperNoteUtils.startPagesActivity(this);
            return;
        }
        // Action 13 opens JumpPages and finishes; action 14 opens Settings with BACK = 1 and
        // finishes.
        if (action == 13) {
            Intent jumpIntent = new Intent(this, JumpPages.class);
            jumpIntent.addFlags(69730304);
            try { startActivity(jumpIntent); } catch (Exception ignore) {}
            finish();
            return;
        }
        if (action == 14) {
            Intent settingsIntent = new Intent(this, Settings.class);
            settingsIntent.putExtra("BACK", 1);
            settingsIntent.addFlags(69730304);
            startActivity(settingsIntent);
            finish();
            return;
        }
        // Adding a page needs remaining quota and uses up one unit. The new page is opened, and a
        // toast shows its number out of the total. The new fourth page of a four-page note shows
        // "4/4", because number counts from 0.
        if (action == 2) {
            if (!AppSettings.hasRemainingQuota()) {
                Toast.makeText(this, R.string.prompt_usage_limit, Toast.LENGTH_LONG).show();
                return;
            }
            AppSettings.consumePageLimit(this, 1);
            updateToolbarState(false);
            PageRecord newRecord = note.addNewPage(store);
            loadNote(newRecord, false, 0);
            String msg = getString(R.string.prompt_add).replace("%s",
                    (newRecord.number + 1) + "/" + note.pageList.size);
            if (this.toast != null) {
                this.toast.setText(msg);
            } else {
                this.toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            }
            this.toast.show();
            this.powerHelper.scheduleIdleTimeout();
            return;
        }
        // Actions 16 and 17 step to the next or previous page record; at either end, a note_end
        // toast is shown and the page stays.
        if (action == 16) {
            PageRecord current = note.findPage(store.scratch.id);
            if (current == null) {
                AppSettings.isRated = true;
                SuperNoteUtils.startPagesActivity(this);
                return;
            }
            PageRecord next = current.next;
            if (next == null) {
                Toast.makeText(this, R.string.note_end, Toast.LENGTH_SHORT).show();
                return;
            }
            if (next.type == 0) {
                next.type = note.kind;
            }
            loadNote(next, false, 0);
            return;
        }
        if (action == 17) {
            PageRecord current = note.findPage(store.scratch.id);
            if (current == null) {
                AppSettings.isRated = true;
                SuperNoteUtils.startPagesActivity(this);
                return;
            }
            PageRecord prev = current.prev;
            if (prev == null) {
                Toast.makeText(this, R.string.note_end, Toast.LENGTH_SHORT).show();
                return;
            }
            if (prev.type == 0) {
                prev.type = note.kind;
            }
            loadNote(prev, false, 0);
            return;
        }
        if (action == 19) {
            SuperNoteUtils.promptSync(this, NoteStore.getInstance().scratch.id);
            return;
        }
        // Action 20 opens the page whose id was passed in childId, or the pages list if that page
        // is gone.
        if (action == 20) {
            PageRecord target = note.findPage(childId);
            if (target == null) {
                AppSettings.isRated = true;
                SuperNoteUtils.startPagesActivity(this);
                return;
            }
            if (target.type == 0) {
                target.type = note.kind;
            }
            loadNote(target, false, 0);
        }
    }

    @Override
    public final void updateProgress(int progress, boolean indeterminate) {
    }

    /**
     * Switches the editor mode. Unless force is set, an unchanged mode and subMode returns early.
     * A real change also hides the keyboard, collapses the selection and rebuilds the options
     * menu. force skips those steps and reapplies the layout, as onCreate, enterFullScreen and
     * leaving full screen need.
     */
    public final void setMode(int newMode, boolean newSubMode, boolean force) {
        int oldMode = this.mode;
        boolean oldSubMode = this.subMode;
        if (!force) {
            if (newMode == oldMode && newSubMode == oldSubMode) {
                return;
            }
            try {
                this.inputMethodManager.hideSoftInputFromWindow(this.contentView.getWindowToken(), 0);
            } catch (Exception ignore) {}
            this.mode = newMode;
            this.subMode = newSubMode;
            collapseSelection();
            invalidateOptionsMenu();
        } else {
            this.mode = newMode;
            this.subMode = newSubMode;
        }

        // Stroke modes 1, 3 and 4 open menu group 3 next to group 1 and hide groups 2 and 4.
        if (newMode == 3 || newMode == 4 || newMode == 1) {
            this.menuAnimator.open(this.menuParent1, this.menuGroup1Scroll, this.menuParent3, this.menuGroup3,
                    this.group3Img0, false, this.menuScroll3);
            this.menuGroup2.setVisibility(View.INVISIBLE);
            this.menuGroup4.setVisibility(View.INVISIBLE);
        } else if (newMode == 5 && !newSubMode) {
            this.menuAnimator.open(this.menuParent1, this.menuGroup1Scroll, this.menuParent2, this.menuGroup2,
                    this.group2Img0, false, this.menuScroll2);
            this.menuGroup3.setVisibility(View.INVISIBLE);
            this.menuGroup4.setVisibility(View.INVISIBLE);
            this.selectButton.setVisibility(View.GONE);
            this.copyButton.setVisibility(View.GONE);
            this.cutButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.VISIBLE);
            this.spaceButton.setVisibility(View.VISIBLE);
            this.enterButton.setVisibility(View.VISIBLE);
            this.pasteButton.setBackgroundResource(R.drawable.left_btn_bg_selector);
        } else if (newMode == 5 || newMode == 6 || newMode == 2) {
            if (newMode == 5) {
                this.menuAnimator.open(this.menuParent1, this.menuGroup1Scroll, this.menuParent4, this.menuGroup4,
                        this.group4Img0, false, this.menuScroll4);
                this.menuGroup3.setVisibility(View.INVISIBLE);
                this.menuGroup2.setVisibility(View.INVISIBLE);
            } else if (oldMode == 3 || oldMode == 4 || oldMode == 1) {
                this.menuAnimator.open(this.menuParent3, this.menuGroup3, this.menuParent1, this.menuGroup1Scroll,
                        this.group3Img0, true, this.menuGroup1Scroll);
                this.menuGroup2.setVisibility(View.INVISIBLE);
                this.menuGroup4.setVisibility(View.INVISIBLE);
            } else if (oldMode == 5) {
                if (oldSubMode) {
                    this.menuAnimator.open(this.menuParent4, this.menuGroup4, this.menuParent1,
                            this.menuGroup1Scroll, this.group4Img0, true, this.menuGroup1Scroll);
                    this.menuGroup2.setVisibility(View.INVISIBLE);
                    this.menuGroup3.setVisibility(View.INVISIBLE);
                } else {
                    this.menuAnimator.open(this.menuParent2, this.menuGroup2, this.menuParent1,
                            this.menuGroup1Scroll, this.group2Img0, true, this.menuGroup1Scroll);
                    this.menuGroup3.setVisibility(View.INVISIBLE);
                    this.menuGroup4.setVisibility(View.INVISIBLE);
                }
            }
            // Mode 2 shows copy and cut with paste in the middle. Every other mode in this branch
            // hides all keys except paste.
            if (newMode == 2) {
                this.selectButton.setVisibility(View.GONE);
                this.copyButton.setVisibility(View.VISIBLE);
                this.cutButton.setVisibility(View.VISIBLE);
                this.deleteButton.setVisibility(View.GONE);
                this.spaceButton.setVisibility(View.GONE);
                this.enterButton.setVisibility(View.GONE);
                this.pasteButton.setBackgroundResource(R.drawable.middle_btn_bg_selector);
            } else {
                this.selectButton.setVisibility(View.GONE);
                this.copyButton.setVisibility(View.GONE);
                this.cutButton.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.GONE);
                this.spaceButton.setVisibility(View.GONE);
                this.enterButton.setVisibility(View.GONE);
                this.pasteButton.setBackgroundResource(R.drawable.left_btn_bg_selector);
            }
        }

        // Text input is only possible in text mode or in the normal (non full screen) view mode
        if (newMode != 5 && (newMode != 6 || this.fullScreen)) {
            if (this.contentView.getKeyListener() != null) {
                this.savedKeyListener = this.contentView.getKeyListener();
            }
            this.contentView.setKeyListener(null);
            Log.d("FreeNote", "setKeyListener null");
        } else if (this.savedKeyListener != null) {
            this.contentView.setKeyListener(this.savedKeyListener);
            Log.d("FreeNote", "setKeyListener back");
        }
        // The menu selection is refreshed after the key listener is set, and mode 2 also
        // highlights the scribble-select button.
        updateMenuSelection();
        findViewById(R.id.scribble_select).setSelected(newMode == 2);
        if (newMode == 2) {
            this.contentView.paintView.startAnimation();
        } else if (newMode == 1) {
            this.contentView.paintView.startAnimation();
        }
        // The done toolbar belongs to modes 1, 2 and 4; the color picker belongs to modes 1, 3 and
        // 4.
        if (newMode != 2 && newMode != 1 && newMode != 4) {
            findViewById(R.id.done_tool_bar).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.done_tool_bar).setVisibility(View.VISIBLE);
        }
        updateUndoRedoButtons();
        this.colorPickerRoot.setVisibility(newMode != 3 && newMode != 1 && newMode != 4
                ? View.INVISIBLE : View.VISIBLE);
        // The keyboard is toggled only for mode 5 with subMode. Without subMode it is hidden, and
        // when baselines are on, the view is redrawn and the method returns early.
        if (newSubMode) {
            if (newMode == 5) {
                this.inputMethodManager.toggleSoftInput(2, 0);
            }
        } else {
            try {
                this.inputMethodManager.hideSoftInputFromWindow(this.contentView.getWindowToken(), 0);
            } catch (Exception ignore) {}
            if (AppSettings.current.baselineEnabled) {
                this.contentView.invalidate();
                return;
            }
        }
        // Crossing between modes up to 4 and modes above 4 forces a redraw; 3 to 6 redraws, 6 to 5
        // does not.
        if (!force && (oldMode <= 4) != (newMode <= 4)) {
            this.contentView.invalidate();
        }
    }

    /**
     * Shows a page in the editor. page.type is the text size, so a type of 24 at scale 1.5 gives
     * 36 px text. Above 40 (largeText) both side paddings widen from 58 to 157, at scale 1.5 from
     * 87 to 235, as ContentView and NoteStore's page image assume.
     */
    public final void loadNote(PageRecord page, boolean updateDisplay, int selectionPos) {
        this.largeText = SuperNoteUtils.exceedsThreshold(page.type);
        this.contentView.setPadding((int) ((this.largeText ? 157 : 58) * AppSettings.scale),
                (int) (20.0f * AppSettings.scale),
                (int) ((!this.largeText ? 58 : 157) * AppSettings.scale), 0);
        this.contentView.getPaint().setTextSize(page.type * AppSettings.scale);
        this.contentView.getPaint().setFlags(65);
        AppSettings.lineSpacingRatio = 0.2f;
        AppSettings.updateFontMetrics(this.contentView.getPaint());
        // Points the scratch page at this record and clears its text before the load. It also
        // stores the page id in lastSyncTime, which onCreate later uses to reopen this page.
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            AppSettings.lastSyncTime = page.pageId;
            store.scratch.id = page.pageId;
            store.scratch.dirty = false;
            store.scratch.text = null;

            NotePage note = store.cache.get(store.scratch.id);
            if (note == null) {
                AppSettings.isRated = true;
                SuperNoteUtils.startPagesActivity(this);
                return;
            }
            // A modifyTime of 0 skips openPage, so scratch text stays null and the editor starts
            // empty.
            if (page.modifyTime != 0L) {
                PageCacheManager.openPage(this, store.scratch, note, page, page.next, page.prev);
            }
            // Putting the text in and spreading the line spacing span happen with the watcher
            // muted, so loading is not recorded as an edit.
            this.ignoreTextChange = true;
            this.contentView.mySetText(store.scratch.text == null ? "" : new SpannableStringBuilder(store.scratch.text));
            Editable text = this.contentView.getText();
            if (text.length() > 0) {
                try {
                    text.setSpan(this.lineSpacingSpan, 0, text.length(), 0x12);
                } catch (Exception ignore) {}
            }
            this.ignoreTextChange = false;
            if (store.scratch.text != null) {
                // Positions outside 0 to the text length fall back to 0. Without stored text, the
                // selection is left as mySetText left it.
                if (selectionPos < 0 || selectionPos > store.scratch.text.length()) {
                    selectionPos = 0;
                }
                Selection.setSelection(text, selectionPos);
                if (selectionPos > 0) {
                    this.lastSelection = selectionPos;
                }
            }
            // History restarts from the loaded text, so undo cannot cross into the previous page.
            this.historyManager.reset(store.scratch.text == null ? "" : (CharSequence) store.scratch.text,
                    text.length());
            this.contentView.paintView.openPage(note, page);
            // The navigation label shows the 1-based page number and the total; the third of seven
            // pages reads "3   /   7".
            TextView navView = (TextView) findViewById(R.id.navview);
            StringBuilder sb = new StringBuilder();
            sb.append(page.number + 1).append("   /   ").append(note.pageList.size);
            navView.setText(sb.toString());
        } finally {
            NoteLock.unlockUI();
        }
        // true: any mode other than the stroke selection modes is reapplied with force, so menus
        // and buttons fit the new page.
        updateToolbarState(true);
        if (updateDisplay) {
            this.contentView.invalidate();
        } else {
            this.contentView.postInvalidate();
        }
        invalidateOptionsMenu();
    }

    @Override
    public final void showLinkDialog(LinkAccountDialog dialog) {
        this.syncDialog = dialog;
    }

    /**
     * Replaces the selection with text, or inserts at the cursor. The cursor is first moved to the
     * later end. The deletion of a range runs with the watcher muted, so only the insertion is
     * seen as an edit. Failures are ignored, and the page is marked dirty either way.
     */
    public final void insertText(CharSequence text) {
        Editable content = this.contentView.getText();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        Selection.setSelection(content, max);
        try {
            if (max > min) {
                this.ignoreTextChange = true;
                try {
                    content.replace(min, max, "");
                } catch (Exception ex) {}
                this.ignoreTextChange = false;
                content.replace(min, min, text);
            } else {
                content.replace(min, max, text);
            }
        } catch (Exception ignore) {}
        NoteStore.getInstance().scratch.dirty = true;
    }

    @Override
    public final void showMessage(String msg) {
    }

    @Override
    public final void setSyncing(boolean syncing) {
        // Any sync progress dialog goes away first. A link dialog is dismissed on true, or told
        // the link failed on false.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (this.syncDialog != null) {
            if (syncing) {
                this.syncDialog.dismiss();
                this.syncDialog = null;
            } else {
                this.syncDialog.onLinkFailed();
            }
        }
    }

    @Override
    public final void onSyncStarted() {
        if (this.syncing) {
            this.syncing = false;
            invalidateOptionsMenu();
        }
    }

    /**
     * Two entries per color: an even index gives width 1 and an odd one width 3, and the color is
     * pageColors[colorIdx / 2]. The width is written only when it crosses 2, so a current width of
     * 2 stays for even indexes. Index 5 gives width 3 and color slot 2.
     */
    public final void setPaintColorCompact(int colorIdx) {
        int strokeWidth;
        if (colorIdx % 2 == 0) {
            strokeWidth = 1;
        } else {
            strokeWidth = 3;
        }
        if ((AppSettings.current.strokeWidth > 2) != (strokeWidth > 2)) {
            AppSettings.setStrokeWidth(this, strokeWidth);
        }
        AppSettings.setNoteColor(this, AppSettings.pageColors[colorIdx / 2]);
        Paints.highlightPaint.setColor(AppSettings.current.noteColor);
        applyTextStyle();
    }

    /**
     * When save is false, the brush choice is written to the picker prefs. Types 0 and 20 store
     * only the size of slot 0; any other type stores its opacity, its size and brush_mode as type
     * - 1.
     */
    public final void applyBrush(int brushType, boolean save) {
        this.powerHelper.scheduleIdleTimeout();

        if (!save) {
            if ((brushType == 0 ? 20 : brushType) == 20) {
                int paintSize = AppSettings.brushSizes[0];
                this.prefs.savePaintSize("paint_size", paintSize);
            } else {
                int paintOpacity = AppSettings.brushOpacities[brushType];
                int paintSize = AppSettings.brushSizes[brushType];
                this.prefs.saveInt("brush_mode", brushType - 1);
                this.prefs.savePaintSize("paint_size", paintSize);
                this.prefs.savePaintSize("opacity", paintOpacity);
            }
        }

        // A non-zero brush updates the brush from the prefs. Type 0 switches to the eraser and,
        // when the last item has strokes, switches to mode 4 with that item selected.
        if (brushType != 0) {
            this.contentView.paintView.strokeTool.updateBrush();
        } else if (this.mode == 4 && this.contentView.paintView.strokeTool.brush.type == 20) {
            this.contentView.paintView.strokeTool.ensureEraser();
        } else if (this.contentView.paintView.pageList.tail != null
                && !this.contentView.paintView.pageList.tail.isEmpty()) {
            setMode(4, this.subMode, false);
            this.contentView.paintView.strokeTool.ensureEraser();
            selectGroup3Item(0);
            // The last stroke item becomes the floating current item, with the stroke tool reset
            // first; the tail is checked again after the mode switch.
            PageEditHelper paintView = this.contentView.paintView;
            if (paintView.pageList.tail != null && !paintView.pageList.tail.isEmpty()) {
                paintView.strokeTool.reset();
                paintView.currentItem = paintView.pageList.tail;
                paintView.startFloating();
                paintView.contentView.invalidate();
            }
        } else {
            this.contentView.paintView.strokeTool.ensureEraser();
        }
    }

    /**
     * Hiding the hint also reports the selection to contentView again and rebuilds its drawing
     * cache.
     */
    public final void setHintVisible(boolean visible) {
        this.hintVisible = visible;
        if (visible) {
            this.selHint.setVisibility(View.VISIBLE);
        } else {
            this.selHint.setVisibility(View.INVISIBLE);
            this.contentView.onSelectionChanged(
                    this.contentView.getSelectionStart(),
                    this.contentView.getSelectionEnd());
            this.contentView.myBuildDrawingCache();
        }
    }

    @Override
    public final void onSyncFailed() {
    }

    /**
     * Three entries per color: indexes 0-2 use pageColors[0], 3-5 [1], 6-8 [2] and 9 and above
     * [3]. The width is colorIdx % 3 + 1, so index 7 gives color slot 2 and width 2. This layout
     * matches group 2's items in updateMenuSelection.
     */
    public final void setPaintColor(int colorIdx) {
        int color;
        if (colorIdx < 3) {
            color = AppSettings.pageColors[0];
        } else if (colorIdx < 6) {
            color = AppSettings.pageColors[1];
        } else if (colorIdx < 9) {
            color = AppSettings.pageColors[2];
        } else {
            color = AppSettings.pageColors[3];
        }
        AppSettings.setStrokeWidth(this, colorIdx % 3 + 1);
        AppSettings.setNoteColor(this, color);
        Paints.highlightPaint.setColor(AppSettings.current.noteColor);
        applyTextStyle();
    }

    /**
     * Same replace-or-insert steps as insertText, for one character given as an int code.
     */
    public final void insertChar(int charCode) {
        Editable text = this.contentView.getText();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        Selection.setSelection(text, max);
        try {
            if (max > min) {
                this.ignoreTextChange = true;
                try {
                    text.replace(min, max, "");
                } catch (Exception ex) {}
                this.ignoreTextChange = false;
                text.replace(min, min, String.valueOf((char) charCode));
            } else {
                text.replace(min, max, String.valueOf((char) charCode));
            }
        } catch (Exception ignore) {}
        NoteStore.getInstance().scratch.dirty = true;
    }

    @Override
    public final boolean isLoggedIn() {
        return this.syncing;
    }

    @Override
    public final SyncManager2 getSyncManager() {
        return this.syncManager;
    }

    /**
     * Acts only while a drag shadow exists: the dragger is hidden and the picker shown again.
     */
    public final void hideColorPicker() {
        if (this.dragShadow != null) {
            this.tpDragger.hide();
            this.dragShadow = null;
            this.colorPickerRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onSyncCancelled() {
        // Asks whether to sync all, with the current count put in place of "%d".
        Dialog dialog = new ConfirmDialog(this,
                getString(R.string.prompt_syncall).replace("%d", "" + SuperNoteUtils.getCurrentCount()),
                new RefreshAction(this));
        dialog.setOnCancelListener(new CloudCancelListener(this));
        dialog.show();
    }

    /**
     * In text-capable modes, the selected text is deleted. In modes 3 and 4, the stroke selection
     * is reset and committed with false, but only when there are items. In modes 1 and 2, it is
     * committed with false directly.
     */
    public final void performPaintCancel() {
        if (this.mode == 5 || (this.mode == 6 && !this.fullScreen)) {
            deleteSelection();
        } else if (this.mode == 3 || this.mode == 4) {
            if (!this.contentView.paintView.hasItems()) return;
            this.powerHelper.scheduleIdleTimeout();
            this.contentView.paintView.resetSelection();
            this.contentView.paintView.commitSelection(false);
        } else if (this.mode == 1 || this.mode == 2) {
            this.contentView.paintView.commitSelection(false);
        }
    }

    /**
     * Modes 1 and 2 and pages without items are left alone; otherwise the picker closes and the
     * stroke selection is reset.
     */
    public final void performPaintConfirm() {
        if (this.mode == 1 || this.mode == 2) return;
        if (!this.contentView.paintView.hasItems()) return;
        this.colorPicker.hide();
        this.powerHelper.scheduleIdleTimeout();
        this.contentView.paintView.resetSelection();
    }

    /**
     * Mirrors performPaintCancel but cuts: text is cut, and stroke selections are committed with
     * true.
     */
    public final void performPaintCut() {
        if (this.mode == 5 || (this.mode == 6 && !this.fullScreen)) {
            cutSelection();
        } else if (this.mode == 3 || this.mode == 4) {
            if (!this.contentView.paintView.hasItems()) return;
            this.powerHelper.scheduleIdleTimeout();
            this.contentView.paintView.resetSelection();
            this.contentView.paintView.commitSelection(true);
        } else if (this.mode == 1 || this.mode == 2) {
            this.contentView.paintView.commitSelection(true);
        }
    }

    /**
     * Highlights the menu item that matches the current color and width. Colors outside the first
     * three slots fall into the last slot.
     */
    public final void updateMenuSelection() {
        if (this.mode == 2 || this.mode == 1) {
            if (this.selectedView != null) {
                this.selectedView.setSelected(false);
                this.selectedView = null;
            }
            this.colorPicker.sizePreview.invalidate();
        } else if (this.mode == 5) {
            // Group 4 uses two items per color: slot c and a width above 1 give 2c + 1, otherwise
            // 2c. Slot 2 with width 1 selects item 4, tag group4_img5.
            if (this.subMode) {
                if (AppSettings.current.noteColor == AppSettings.pageColors[0]) {
                    if (AppSettings.current.strokeWidth > 1) {
                        selectGroup4Item(1);
                    } else {
                        selectGroup4Item(0);
                    }
                } else if (AppSettings.current.noteColor == AppSettings.pageColors[1]) {
                    if (AppSettings.current.strokeWidth > 1) {
                        selectGroup4Item(3);
                    } else {
                        selectGroup4Item(2);
                    }
                } else if (AppSettings.current.noteColor == AppSettings.pageColors[2]) {
                    if (AppSettings.current.strokeWidth > 1) {
                        selectGroup4Item(5);
                    } else {
                        selectGroup4Item(4);
                    }
                } else if (AppSettings.current.strokeWidth > 1) {
                    selectGroup4Item(7);
                } else {
                    selectGroup4Item(6);
                }
                return;
            }
            // Group 2 uses three items per color: 3c for width 1, 3c + 1 for 2, 3c + 2 above 2.
            // Slot 1 with width 3 selects item 5, tag group2_img6.
            if (AppSettings.current.noteColor == AppSettings.pageColors[0]) {
                if (AppSettings.current.strokeWidth > 2) {
                    selectGroup2Item(2);
                } else if (AppSettings.current.strokeWidth > 1) {
                    selectGroup2Item(1);
                } else {
                    selectGroup2Item(0);
                }
            } else if (AppSettings.current.noteColor == AppSettings.pageColors[1]) {
                if (AppSettings.current.strokeWidth > 2) {
                    selectGroup2Item(5);
                } else if (AppSettings.current.strokeWidth > 1) {
                    selectGroup2Item(4);
                } else {
                    selectGroup2Item(3);
                }
            } else if (AppSettings.current.noteColor == AppSettings.pageColors[2]) {
                if (AppSettings.current.strokeWidth > 2) {
                    selectGroup2Item(8);
                } else if (AppSettings.current.strokeWidth > 1) {
                    selectGroup2Item(7);
                } else {
                    selectGroup2Item(6);
                }
            } else if (AppSettings.current.strokeWidth > 2) {
                selectGroup2Item(11);
            } else if (AppSettings.current.strokeWidth > 1) {
                selectGroup2Item(10);
            } else {
                selectGroup2Item(9);
            }
        } else {
            // Stroke modes refresh the brush and the picker, then select the shape item shapeType
            // + 1 in group 3.
            this.contentView.paintView.strokeTool.updateBrush();
            this.colorPicker.updateUi();
            selectGroup3Item(this.colorPicker.sizePreview.getSizeSettings().shapeType + 1);
        }
    }

    public final void enterFullScreen() {
        Toast.makeText(this, R.string.prompt_back, Toast.LENGTH_LONG).show();
        // fullScreen is set before the forced setMode, so mode 6 drops the key listener. Back
        // reverses each step.
        this.fullScreen = true;
        setMode(6, this.subMode, true);
        getActionBar().hide();
        findViewById(R.id.tool_bar).setVisibility(View.GONE);
    }

    final void undo() {
        // Replaces the text with the stored history state with the watcher muted, then restores
        // the recorded cursor; a cursor out of range is ignored. Nothing happens when there is no
        // state to go back to.
        CharSequence stored = this.historyManager.undo();
        if (stored != null) {
            this.ignoreTextChange = true;
            this.contentView.mySetText(new SpannableStringBuilder(stored));
            try {
                Selection.setSelection(this.contentView.getText(), this.historyManager.getCursor());
            } catch (Exception ignore) {}
            this.ignoreTextChange = false;
            NoteStore.getInstance().scratch.dirty = true;
        }
    }

    final void redo() {
        // Same as undo, moving forward through the history.
        CharSequence stored = this.historyManager.redo();
        if (stored != null) {
            this.ignoreTextChange = true;
            this.contentView.mySetText(new SpannableStringBuilder(stored));
            try {
                Selection.setSelection(this.contentView.getText(), this.historyManager.getCursor());
            } catch (Exception ignore) {}
            this.ignoreTextChange = false;
            NoteStore.getInstance().scratch.dirty = true;
        }
    }

    public final void goToPreviousNote() {
        handleMenuAction(17, 0L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A sync session in a state other than 0 overrides every result. State 2 marks the
            // activity as exiting and opens the pages list; any other state reloads the page
            // through action 18. The returned data is then dropped.
            if (this.syncManager != null) {
                SyncBinder session = this.syncManager.service;
                if (session != null) {
                    int state = session.getState();
                    if (state != 0) {
                        if (state == 2) {
                            this.exiting = true;
                            AppSettings.isRated = true;
                            SuperNoteUtils.startPagesActivity(this);
                            return;
                        }
                        handleMenuAction(18, 0L);
                        return;
                    }
                }
            }

            if (requestCode == 12) {
                // Camera result: the image is loaded from the intent behind a progress dialog,
                // with the watcher muted while it runs.
                if (resultCode == -1) {
                    PageEditHelper helper = this.contentView.paintView;
                    helper.activity.ignoreTextChange = true;
                    new ProgressTaskDialog(helper.activity,
                            R.string.prompt_processing, -1,
                            new IntentImageLoader(helper, data)).show();
                }
            } else if (4 == requestCode) {
                // File picker result. A .txt file is read whole and inserted as text, and any
                // other file is inserted as an image.
                if (resultCode == -1 && data != null) {
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        if (path.endsWith(".txt")) {
                            FileInputStream fis = null;
                            try {
                                File txtFile = new File(path);
                                int len = (int) txtFile.length();
                                // Empty files are skipped, and files over 20480 bytes only show a
                                // toast.
                                if (len == 0) {
                                    return;
                                }
                                if (len > 20480) {
                                    Toast.makeText(this, R.string.prompt_txt_20k, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                String encoding = SuperNoteUtils.detectCharset(path);
                                byte[] bytes = new byte[len];
                                fis = new FileInputStream(txtFile);
                                fis.read(bytes);
                                String importStr;
                                // The file is decoded with the detected charset, falling back to
                                // Big5 when that decode throws, and carriage returns are stripped
                                // so line breaks are single newlines.
                                try {
                                    importStr = new String(bytes, encoding).replaceAll("\\r", "");
                                } catch (Exception e) {
                                    importStr = new String(bytes, "Big5").replaceAll("\\r", "");
                                }
                                insertText(importStr);
                            } catch (Throwable t) {
                                if (fis != null) {
                                    try { fis.close(); } catch (Exception ignore) {}
                                }
                                return;
                            }
                            try { fis.close(); } catch (Exception ignore) {}
                        } else {
                            this.contentView.paintView.insertImageFile(new File(path));
                        }
                    }
                }
            } else if (1 == requestCode) {
                // Account type chosen. For types other than the built-in web storage, an account
                // chooser is started as request 2. Otherwise, or when it cannot start, sync
                // progress is shown at once.
                if (-1 == resultCode) {
                    Bundle extras = data.getExtras();
                    this.accountType = extras.getString("acctype");
                    if (!"com.teltario.account.webstorage".equals(this.accountType)) {
                        this.tokenType = extras.getString("tokentype");
                        AccountManager.get(this);
                        String[] types = new String[]{this.accountType};

                        Intent addAccountIntent = AccountManager.newChooseAccountIntent(
                                null, null, types, true, null, null, null, null);
                        if (addAccountIntent != null) {
                            try {
                                startActivityForResult(addAccountIntent, 2);
                                return;
                            } catch (Exception e) {}
                        }
                    }
                    SuperNoteUtils.showSyncProgress(this, -1L);
                }
            } else if (2 == requestCode) {
                // The chosen account is paired with the account type from request 1, and its token
                // is requested with tokenType; AuthTokenCallback gets the result.
                if (-1 == resultCode) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Account account = new Account(extras.getString("authAccount"), this.accountType);
                        AuthTokenCallback callback = new AuthTokenCallback(this, account);
                        AccountManager mgr = AccountManager.get(this);
                        mgr.getAuthToken(account, this.tokenType, null, false, callback, null);
                    } else {
                        SuperNoteUtils.showSyncProgress(this, -1L);
                    }
                }
            } else if (15 == requestCode) {
                // A restore file path comes back in RESULT_PATH.
                if (resultCode == -1 && data != null) {
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        SuperNoteUtils.restoreFromFile(this, path);
                    }
                }
            } else if ((3 == requestCode || 9 == requestCode || 10 == requestCode || 11 == requestCode)
                    && resultCode == -1) {
                // Requests 3, 9, 10 and 11 resolve the returned content URI to a file path through
                // the "_data" column.
                Uri uri = data.getData();
                String[] columns = new String[]{"_data"};
                Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex(columns[0]));
                        try { cursor.close(); } catch (Exception ignore) {}
                        // Gallery images go to the stroke layer. Audio and video become
                        // attachments under the exclusive lock, which each exit below releases.
                        if (3 == requestCode) {
                            if (path != null) {
                                this.contentView.paintView.insertImageFile(new File(path));
                            }
                        } else {
                            NoteLock.lockExclusive();
                            if (path != null) {
                                NoteStore store = NoteStore.getInstance();
                                NotePage note = store.cache.get(store.scratch.id);
                                if (note == null) {
                                    NoteLock.releaseWaiter();
                                    return;
                                }
                                File src = new File(path);
                                File destDir = new File(note.getDir() + store.scratch.id + "/attach");
                                destDir.mkdirs();
                                // The attachment is renamed to the current time in milliseconds
                                // plus the source extension. It is moved when possible and copied
                                // otherwise, and a failed copy inserts nothing.
                                File dest = new File(destDir, System.currentTimeMillis() + SuperNoteUtils.getFileExtension(src.getName()));
                                if (!src.renameTo(dest)) {
                                    try {
                                        SuperNoteUtils.copyFiles(src, dest, true, null);
                                    } catch (Exception e) {
                                        NoteLock.releaseWaiter();
                                        return;
                                    }
                                }
                                try {
                                    // One object replacement character carries both the media icon
                                    // (11 for requests 10 and 11, 12 for request 9) and the file
                                    // name, so the text holds a tappable link to the copied file.
                                    SpannableStringBuilder sb = new SpannableStringBuilder("\ufffc");
                                    if (10 == requestCode || 11 == requestCode) {
                                        sb.setSpan(new MediaIconSpan(getResources().getDrawable(
                                                MediaIconSpan.iconResIds[11]), (short) 11, 0), 0, 1, 0x21);
                                    } else {
                                        sb.setSpan(new MediaIconSpan(getResources().getDrawable(
                                                MediaIconSpan.iconResIds[12]), (short) 12, 0), 0, 1, 0x21);
                                    }
                                    sb.setSpan(new AttachmentSpan(dest.getName()), 0, 1, 0x21);
                                    insertText(sb);
                                } catch (Exception ignore) {}
                            }
                            NoteLock.releaseWaiter();
                        }
                    } else {
                        try { cursor.close(); } catch (Exception ignore) {}
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public void onBackPressed() {
        // In modes 3, 5 and 6, back first leaves full screen. Otherwise it goes to the pages list
        // from mode 6, or returns to mode 6 from 3 or 5. Other modes run action 0, which saves and
        // then matches no branch in continueMenuAction.
        if (this.mode == 3 || this.mode == 5 || this.mode == 6) {
            if (this.fullScreen) {
                this.fullScreen = false;
                setMode(6, this.subMode, true);
                getActionBar().show();
                findViewById(R.id.tool_bar).setVisibility(View.VISIBLE);
            } else if (this.mode == 6) {
                handleMenuAction(8, 0L);
            } else {
                handleMenuAction(27, 0L);
            }
        } else {
            handleMenuAction(0, 0L);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation flip relative to AppSettings.isLandscape does work here.
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (AppSettings.isLandscape == isLandscape) {
            return;
        }
        updateDisplayMetrics();
        // Relayout needs mounted storage and a built picker, since both are missing when onCreate
        // stopped at the cover.
        if ("mounted".equals(Environment.getExternalStorageState()) && this.colorPickerRoot != null) {
            positionToolbar();
            collapseSelection();
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_ep_bar));
            this.menuGroup1Scroll.applyConfiguration(newConfig);
            this.menuScroll2.applyConfiguration(newConfig);
            this.menuScroll3.applyConfiguration(newConfig);
            this.menuScroll4.applyConfiguration(newConfig);
            updateMenuVisibility();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // Item ids match those added in onCreateContextMenu: 62 share, 63 gallery, 64 e-mail.
        switch (item.getItemId()) {
            case 62: {
                handleMenuAction(1, 0L);
                break;
            }
            case 63: {
                handleMenuAction(3, 0L);
                break;
            }
            case 64: {
                handleMenuAction(15, 0L);
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardHelper.init(this);
        this.prefs = new PickerPreferences(this);
        // Picker prefs get their defaults on the first run only, keyed by the "inited" flag.
        if (!this.prefs.getFlag("inited")) {
            this.prefs.initDefaults();
        }
        // Without loaded settings, the page limit is loaded, then the settings; when storage is
        // not mounted, only the cover layout is shown and nothing else is set up.
        if (AppSettings.current == null) {
            AppSettings.loadPageLimit(this);
        }
        if (AppSettings.current == null && !AppSettings.checkExternalStorage(this)) {
            this.exiting = true;
            setContentView(R.layout.cover);
            return;
        }
        if ((getResources().getConfiguration().screenLayout & 0xf) == 2) {
            getWindow().setFlags(1024, 1024);
        }
        // Everything below runs under the UI lock, and the finally block force-releases it even
        // after an early return or an error.
        NoteLock.lockUI();
        try {
            NoteStore store = NoteStore.getInstance();
            store.cleanupPreferences(this);
            NotePage note;
            // lastSyncTime holds the last opened page id, which loadNote writes. When it is unset
            // or not in the cache, the note is found from the current note id setting.
            if (AppSettings.lastSyncTime <= 0L) {
                note = store.findNote(AppSettings.current.currentNoteId);
            } else {
                note = store.cache.get(AppSettings.lastSyncTime);
                if (note == null) {
                    AppSettings.lastSyncTime = -1L;
                    note = store.findNote(AppSettings.current.currentNoteId);
                }
            }
            // Without a note there is nothing to edit, so the cover opens and this activity
            // finishes.
            if (note == null) {
                openCover();
                return;
            }
            this.powerHelper.setPowerManager((PowerManager) getSystemService("power"));
            updateDisplayMetrics();

            // A sync manager exists only for notes with a folder; every sync step checks it for
            // null.
            if (note.folder != null) {
                this.syncManager = new SyncManager2(this);
            }
            this.pageId = note.noteId;
            this.scaleFactor = AppSettings.getZoom(this, note.noteId);
            this.inputMethodManager = (InputMethodManager) getSystemService("input_method");
            this.layoutInflater = (LayoutInflater) getSystemService("layout_inflater");
            getWindow().setSoftInputMode(18);

            this.jumpArray = getResources().getStringArray(R.array.jump_array);
            this.rootView = this.layoutInflater.inflate(R.layout.note, null);
            this.contentView = (ContentView) this.rootView.findViewById(R.id.note_content);
            registerForContextMenu(this.contentView);
            // The page to open is looked up now; when it is missing, a new page is added further
            // down.
            PageRecord record = note.findPage(AppSettings.lastSyncTime);
            // The editor opens in view mode 6 without subMode, applied with force once the views
            // exist.
            this.mode = 6;
            this.subMode = false;

            setContentView(this.rootView);

            this.selHint = (TextView) findViewById(R.id.selHint);
            SuperNoteUtils.setViewEnabled(findViewById(R.id.note_s_undo), false);
            SuperNoteUtils.setViewEnabled(findViewById(R.id.note_s_redo), false);
            this.copyButton = findViewById(R.id.note_s_copy);
            this.enterButton = findViewById(R.id.note_s_enter);
            this.spaceButton = findViewById(R.id.note_s_space);
            this.deleteButton = findViewById(R.id.note_s_del);
            this.cutButton = findViewById(R.id.note_s_cut);
            this.pasteButton = findViewById(R.id.note_s_paste);
            this.selectButton = findViewById(R.id.note_s_select);

            this.menuGroup1Scroll = (AutoAdjustHorizontalScrollView) findViewById(R.id.menu_group1);
            this.menuGroup2 = (FrameLayout) findViewById(R.id.menu_group2);
            this.menuScroll2 = (AutoAdjustHorizontalScrollView) findViewById(R.id.scroll_view2);
            // Each scroll view gets its inner frame, then the shared overlay as target and the
            // current configuration.
            this.menuScroll2.setInnerFrame(this.menuGroup2);

            this.menuGroup3 = (FrameLayout) findViewById(R.id.menu_group3);
            this.menuScroll3 = (AutoAdjustHorizontalScrollView) findViewById(R.id.scroll_view3);
            this.menuScroll3.setInnerFrame(this.menuGroup3);
            this.menuGroup4 = (FrameLayout) findViewById(R.id.menu_group4);
            this.menuScroll4 = (AutoAdjustHorizontalScrollView) findViewById(R.id.scroll_view4);
            this.menuScroll4.setInnerFrame(this.menuGroup4);
            this.menuAnimator = MenuBarAnimator.getInstance();
            this.menuParent1 = findViewById(R.id.menu_parent1);
            this.menuParent2 = findViewById(R.id.menu_parent2);
            this.menuParent3 = findViewById(R.id.menu_parent3);
            this.menuParent4 = findViewById(R.id.menu_parent4);
            // Only the img0 button of groups 2-4 and three group 1 buttons share the toolbar click
            // listener.
            this.group1Img1 = (ImageView) this.menuGroup1Scroll.findViewById(R.id.group1_img1);
            this.group1Img1.setOnClickListener(this.toolbarClickListener);
            this.group2Img0 = (ImageView) this.menuGroup2.findViewById(R.id.group2_img0);
            this.group2Img0.setOnClickListener(this.toolbarClickListener);
            this.group1Img3 = (ImageView) this.menuGroup1Scroll.findViewById(R.id.group1_img3);
            this.group1Img3.setOnClickListener(this.toolbarClickListener);
            this.group3Img0 = (ImageView) this.menuGroup3.findViewById(R.id.group3_img0);
            this.group3Img0.setOnClickListener(this.toolbarClickListener);
            this.group1Img2 = (ImageView) this.menuGroup1Scroll.findViewById(R.id.group1_img2);
            this.group1Img2.setOnClickListener(this.toolbarClickListener);
            this.group4Img0 = (ImageView) this.menuGroup4.findViewById(R.id.group4_img0);
            this.group4Img0.setOnClickListener(this.toolbarClickListener);

            View overlay = findViewById(R.id.over_lay);
            this.menuScroll2.setTargetView(overlay);
            this.menuGroup1Scroll.setTargetView(overlay);
            this.menuScroll3.setTargetView(overlay);
            this.menuScroll4.setTargetView(overlay);
            Configuration config = getResources().getConfiguration();
            this.menuScroll2.applyConfiguration(config);
            this.menuGroup1Scroll.applyConfiguration(config);
            this.menuScroll3.applyConfiguration(config);
            this.menuScroll4.applyConfiguration(config);

            this.deleteButton.setOnTouchListener(this.deleteTouchListener);
            this.spaceButton.setOnClickListener(new PrimaryActionListener(this));
            this.enterButton.setOnClickListener(new SecondaryActionListener(this));
            this.copyButton.setOnClickListener(new ToggleClickListener(this));
            findViewById(R.id.add_img).setOnClickListener(new TaskClickListener(this));
            findViewById(R.id.scribble_select).setOnClickListener(new ShowMenuClickListener(this));
            findViewById(R.id.layer_trash).setOnClickListener(new DeletePaintClickListener(this));
            this.selectButton.setOnClickListener(new NoteButtonClickListener(this));
            findViewById(R.id.add_video).setOnClickListener(new Action24ClickListener(this));
            findViewById(R.id.add_timestamp).setOnClickListener(new Action26ClickListener(this));
            findViewById(R.id.add_photo).setOnClickListener(new Action23ClickListener(this));
            findViewById(R.id.add_voice).setOnClickListener(new Action25ClickListener(this));
            findViewById(R.id.full_screen).setOnClickListener(new ActionLClickListener(this));
            this.cutButton.setOnClickListener(new ActionJClickListener(this));
            this.pasteButton.setOnClickListener(new Action21ClickListener(this));
            findViewById(R.id.navLeft).setOnClickListener(new UndoSaveClickListener(this));
            findViewById(R.id.navRight).setOnClickListener(new SaveClickListener(this));
            findViewById(R.id.note_s_undo).setOnClickListener(new RefreshClickListener(this));
            findViewById(R.id.note_s_redo).setOnClickListener(new ToolClickListener(this));

            this.colorPickerRoot = findViewById(R.id.color_picker_root);
            this.colorPicker = new ColorPicker(this.colorPickerRoot, this);
            // The forced setMode needs the buttons, menu groups and color picker found above.
            setMode(this.mode, this.subMode, true);
            updateMenuVisibility();
            Paints.refreshHighlight();
            this.contentView.setHint(null);

            // The watcher is added after the first setMode, before any page text is loaded.
            this.contentView.addTextChangedListener(new NoteTextWatcher(this));
            this.tpDragger = (TPDragger) findViewById(R.id.note_tpdragger);

            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) this.colorPickerRoot.getLayoutParams();

            // Same placement as positionToolbar, except the top limits here are 620 and 1100 times
            // scale.
            if (AppSettings.isLandscape) {
                params.topMargin = AppSettings.current.toolplateYL < 0
                        ? (int) (84.0f * AppSettings.scale)
                        : AppSettings.current.toolplateYL;
                params.leftMargin = (int) (AppSettings.current.toolplateXL < 0
                        ? 1280.0f - 426.0f * AppSettings.scale
                        : AppSettings.current.toolplateXL);
                Rect palette = new Rect(params.leftMargin, params.topMargin,
                        (int) (params.leftMargin + 211.0f * AppSettings.scale),
                        (int) (params.topMargin + 56.0f * AppSettings.scale));
                if (params.topMargin > 620.0f * AppSettings.scale
                        || params.leftMargin > 1220.0f * AppSettings.scale
                        || palette.intersect((int) (1280.0f - 205.0f * AppSettings.scale),
                                (int) (84.0f * AppSettings.scale),
                                (int) (1280.0f - 73.0f * AppSettings.scale),
                                (int) (140.0f * AppSettings.scale))) {
                    params.topMargin = (int) (84.0f * AppSettings.scale);
                    params.leftMargin = (int) (1280.0f - 426.0f * AppSettings.scale);
                    AppSettings.setToolplateLandscape(this, params.leftMargin, params.topMargin);
                }
            } else {
                params.topMargin = AppSettings.current.toolplateYP < 0
                        ? (int) (84.0f * AppSettings.scale)
                        : AppSettings.current.toolplateYP;
                params.leftMargin = (int) (AppSettings.current.toolplateXP < 0
                        ? 800.0f - 426.0f * AppSettings.scale
                        : AppSettings.current.toolplateXP);
                Rect palette = new Rect(params.leftMargin, params.topMargin,
                        (int) (params.leftMargin + 211.0f * AppSettings.scale),
                        (int) (params.topMargin + 56.0f * AppSettings.scale));
                if (params.topMargin > 1100.0f * AppSettings.scale
                        || params.leftMargin > 740.0f * AppSettings.scale
                        || palette.intersect((int) (800.0f - 205.0f * AppSettings.scale),
                                (int) (84.0f * AppSettings.scale),
                                (int) (800.0f - 73.0f * AppSettings.scale),
                                (int) (140.0f * AppSettings.scale))) {
                    params.topMargin = (int) (84.0f * AppSettings.scale);
                    params.leftMargin = (int) (800.0f - 426.0f * AppSettings.scale);
                    AppSettings.setToolplatePortrait(this, params.leftMargin, params.topMargin);
                }
            }
            this.colorPickerRoot.setLayoutParams(params);

            this.tpTouchListener = new DragStartListener(this);
            this.colorPickerRoot.setOnTouchListener(this.tpTouchListener);

            findViewById(R.id.tp_done).setOnClickListener(new AddPageClickListener(this));
            findViewById(R.id.head_root).setOnTouchListener(new ResetTask(this));
            // contentView's own drag listener is cleared, and drags are handled on the root view.
            this.contentView.setOnDragListener(null);
            findViewById(R.id.root).setOnDragListener(new DragEventListener(this));

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(note.text);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            PageCacheManager.releaseAll();

            // When no page was found, a new one is added and announced with its number out of the
            // total.
            if (record == null) {
                record = note.addNewPage(store);
                String msg = getString(R.string.prompt_add).replace("%s",
                        (record.number + 1) + "/" + note.pageList.size);
                if (this.toast != null) {
                    this.toast.setText(msg);
                } else {
                    this.toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                }
                this.toast.show();
            }
            if (record.type == 0) {
                record.type = note.kind;
            }
            // The SELECTION extra picks the starting cursor; loadNote turns out-of-range values
            // into 0.
            int selection = getIntent().getIntExtra("SELECTION", 0);
            loadNote(record, true, selection);
        } catch (Throwable t) {
            t.printStackTrace();
            openCover();
        } finally {
            NoteLock.forceUnlockUI();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == this.contentView) {
            menu.add(0, 64, 0, R.string.share_by_email);
            menu.add(0, 62, 0, R.string.share_to);
            menu.add(0, 63, 0, R.string.to_gallery);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is built only in modes 3, 5 and 6; other modes get an empty menu.
        if (this.mode == 3 || this.mode == 5 || this.mode == 6) {
            getMenuInflater().inflate(R.menu.note_menu, menu);
            MenuItem baseline = menu.findItem(R.id.menu_baseline);
            MenuItem bgItem = menu.findItem(R.id.menu_baseline_paper);
            baseline.setCheckable(true);
            baseline.setChecked(AppSettings.current.baselineEnabled);
            bgItem.setCheckable(true);
            bgItem.setChecked(this.contentView.paintView.showGrid);

            MenuItem pauseItem = menu.findItem(R.id.menu_pause_sync);
            pauseItem.setTitle(AppSettings.current.isPaused
                    ? R.string.resume_sync : R.string.pause_sync);

            MenuItem updateItem = menu.findItem(R.id.menu_update);
            MenuItem syncItem = menu.findItem(R.id.menu_sync);
            // Without sync, both items are hidden. Paused shows the sync item with the paused
            // icon, syncing shows the update item, and idle shows the sync item with the refresh
            // icon.
            if (this.syncManager == null) {
                syncItem.setVisible(false);
                updateItem.setVisible(false);
            } else if (AppSettings.current.isPaused) {
                syncItem.setIcon(R.drawable.paused);
                syncItem.setVisible(true);
                updateItem.setVisible(false);
            } else if (this.syncing) {
                syncItem.setVisible(false);
                updateItem.setVisible(true);
            } else {
                syncItem.setIcon(R.drawable.ic_menu_refresh_holo_dark);
                syncItem.setVisible(true);
                updateItem.setVisible(false);
            }

            MenuItem jumpItem = menu.findItem(R.id.menu_jump);
            if (jumpItem != null && this.jumpArray != null) {
                View spinnerView = jumpItem.getActionView();
                if (spinnerView != null) {
                    NoDefaultSpinner spinner = (NoDefaultSpinner) spinnerView.findViewById(R.id.note_jump);
                    // The first spinner entry toggles the bookmark, so its label depends on the
                    // current state.
                    if (isInFavorites(NoteStore.getInstance().scratch.id)) {
                        this.jumpArray[0] = getString(R.string.remove_from_list);
                    } else {
                        this.jumpArray[0] = getString(R.string.add_to_list);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_dropdown_item, this.jumpArray);
                    spinner.setAdapter(adapter);
                    spinner.setSelectedListener(new PageToggleListener(this));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An exiting activity may never have built contentView, so it is destroyed only otherwise.
        if (!this.exiting) {
            this.contentView.destroy();
        }
        if (this.syncManager != null) {
            this.syncManager.unbind(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_pause_sync: {
                if (AppSettings.current.isPaused) {
                    SuperNoteUtils.confirmResumeSync(this, -1L);
                } else {
                    // Pausing sends PAGEID -2 to the service, stops the manager and saves the
                    // paused flag. Resuming asks first, then clears it.
                    Intent pauseIntent = new Intent(this, SyncService.class);
                    pauseIntent.putExtra("PAGEID", -2L);
                    startService(pauseIntent);
                    this.syncing = false;
                    AppSettings.setPaused(this, true);
                    if (this.syncManager != null) {
                        this.syncManager.stopThread();
                        invalidateOptionsMenu();
                    }
                    Toast.makeText(this, R.string.pause_sync, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.menu_sync: {
                handleMenuAction(19, 0L);
                break;
            }
            case R.id.menu_backup: {
                handleMenuAction(4, 0L);
                break;
            }
            case R.id.menu_restore: {
                handleMenuAction(5, 0L);
                break;
            }
            case R.id.menu_share: {
                openContextMenu(this.contentView);
                break;
            }
            case R.id.menu_add: {
                handleMenuAction(2, 0L);
                break;
            }
            case R.id.menu_del: {
                new ConfirmDialog(this, R.string.del,
                        R.string.note_del, new DeletePageAction(this)).show();
                break;
            }
            case R.id.menu_pages: {
                handleMenuAction(7, 0L);
                break;
            }
            case R.id.menu_baseline: {
                // The baseline setting is flipped and saved, then the check mark is set from the
                // saved value.
                this.powerHelper.scheduleIdleTimeout();
                AppSettings.setBaseline(this, !AppSettings.current.baselineEnabled);
                this.contentView.invalidate();
                item.setChecked(AppSettings.current.baselineEnabled);
                break;
            }
            case R.id.menu_baseline_paper: {
                // Toggles the paper background on the page record under the UI lock. The check
                // mark reflects showGrid even when the page was not found.
                NoteLock.lockUI();
                try {
                    NoteStore store = NoteStore.getInstance();
                    NotePage note = store.cache.get(store.scratch.id);
                    if (note != null) {
                        PageRecord pr = note.findPage(NoteStore.getInstance().scratch.id);
                        if (pr != null) {
                            pr.toggleEnabled();
                            note.updateTime(pr);
                            this.contentView.paintView.showGrid = pr.enabled;
                            this.contentView.invalidate();
                        }
                    }
                } finally {
                    NoteLock.unlockUI();
                }
                item.setChecked(this.contentView.paintView.showGrid);
                break;
            }
            case R.id.menu_set: {
                handleMenuAction(14, 0L);
                break;
            }
            case android.R.id.home: {
                handleMenuAction(8, 0L);
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Releases the wake lock and stops sync. The receiver is unregistered if onResume registered it
     * (it does not when exiting, without storage or on sync state 2). The page is saved with
     * action 6 unless a save is already running, the activity is exiting, storage is unmounted,
     * or no settings are loaded.
     */
    @Override
    public void onPause() {
        this.powerHelper.releaseWakeLock();
        // With sync present, the broadcast receiver comes off and the sync thread stops.
        // onSyncStarted then clears syncing and refreshes the menu when it was set.
        if (this.syncManager != null) {
            try { unregisterReceiver(this.syncReceiver); } catch (IllegalArgumentException ignore) {}
            this.syncManager.stopThread();
            onSyncStarted();
        }
        if (this.ignoreTextChange) {
            super.onPause();
            return;
        }
        if (this.contentView != null && !this.exiting) {
            if ("mounted".equals(Environment.getExternalStorageState()) && AppSettings.current != null) {
                try {
                    this.inputMethodManager.hideSoftInputFromWindow(this.contentView.getWindowToken(), 0);
                } catch (Exception ignore) {}

                handleMenuAction(6, 0L);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.exiting) {
            // Without mounted storage, only an error is shown, and no idle timeout or sync is set
            // up.
            if (!"mounted".equals(Environment.getExternalStorageState())) {
                SuperNoteUtils.showSdCardError(this);
                return;
            }
            this.powerHelper.scheduleIdleTimeout();
            if (this.syncManager != null) {
                SyncBinder session = this.syncManager.service;
                if (session != null) {
                    int state = session.getState();
                    // Same sync state handling as onActivityResult, except that after the action
                    // 18 reload, the receiver is still registered and sync requested.
                    if (state != 0) {
                        if (state == 2) {
                            this.exiting = true;
                            AppSettings.isRated = true;
                            SuperNoteUtils.startPagesActivity(this);
                            return;
                        }
                        handleMenuAction(18, 0L);
                    }
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_CLOSE");
                filter.addAction("com.teltario.supernotepro.sync.ACTION_PAGE_RELOAD");
                registerReceiver(this.syncReceiver, filter);
                // A sync of the current page is requested on each resume unless sync is paused.
                if (!AppSettings.current.isPaused) {
                    this.syncManager.requestSync(NoteStore.getInstance().scratch.id, null, false);
                }
            }
            // A rateDay of -1 turns the rating prompt off. Otherwise, the prompt shows when the
            // value computed from the calendar differs from the stored one, and that value is
            // stored first, so it shows once per value.
            if (AppSettings.current.rateDay != -1) {
                Calendar cal = Calendar.getInstance();
                int day = cal.get(1) * 12 + cal.get(2);
                if (AppSettings.current.rateDay != day) {
                    AppSettings.setRateDay(this, day);
                    new AlertDialog.Builder(this).setCancelable(false)
                            .setNegativeButton(R.string.no_thanks, new DialogDismissListener(this))
                            .setPositiveButton(R.string.rate_it_now, new MarketLinkListener(this))
                            .setNeutralButton(R.string.remind_me_later, new NoOpClickListener(this))
                            .setTitle(R.string.rate_supernotepro)
                            .setMessage(R.string.rate_msg).show();
                }
            }
        }
    }

    /**
     * Runs action 16, which saves and moves to the next page.
     */
    public final void saveNoteAction() {
        handleMenuAction(16, 0L);
    }

    public final void pasteFromClipboard() {
        Editable text = this.contentView.getText();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        CharSequence clip = ClipboardHelper.getClipText();
        // With no clip text, the clipboard is treated as a stroke item and pasted into the stroke
        // layer.
        if (clip == null) {
            this.contentView.paintView.pasteItem();
            return;
        }
        // The paste runs under the priority UI lock, and the finally block releases it and lowers
        // ignoreTextChange on every path.
        NoteLock.lockUIPriority();
        try {
            if (clip instanceof Editable) {
                Editable ed = (Editable) clip;
                AttachmentSpan[] attachments = ed.getSpans(0, ed.length(), AttachmentSpan.class);
                // Attachment files must exist in this page's attach folder before their spans are
                // pasted. Absolute names are left as they are; copy failures are ignored.
                if (attachments != null) {
                    NoteStore store = NoteStore.getInstance();
                    NotePage note = store.cache.get(store.scratch.id);
                    if (note == null) {
                        AppSettings.isRated = true;
                        SuperNoteUtils.startPagesActivity(this);
                        return;
                    }
                    String destDir = note.getDir() + store.scratch.id + "/attach/";
                    for (int i = 0; i < attachments.length; i++) {
                        String fileName = attachments[i].fileName;
                        // Attachments with relative names live in the clipboard folder and are copied into the page
                        if (fileName.charAt(0) != '/') {
                            new File(destDir).mkdirs();
                            try {
                                File src = new File(AppSettings.dataDir + "clip/" + fileName);
                                File dest = new File(destDir + fileName);
                                SuperNoteUtils.copyFiles(src, dest, false, null);
                            } catch (Exception ignore) {}
                        }
                    }
                }
            }
            if (ClipboardHelper.clipText != null) {
                this.pasting = true;
            }
            // Same replace-or-insert steps as insertText, with the clip text as the insertion.
            Selection.setSelection(text, max);
            try {
                if (max > min) {
                    this.ignoreTextChange = true;
                    try {
                        text.replace(min, max, "");
                    } catch (Exception ex) {}
                    this.ignoreTextChange = false;
                    text.replace(min, min, clip);
                } else {
                    text.replace(min, max, clip);
                }
            } catch (Exception ex) {}
            this.pasting = false;
            NoteStore.getInstance().scratch.dirty = true;
        } finally {
            this.ignoreTextChange = false;
            NoteLock.unlockUI();
        }
    }

    final void deleteSelection() {
        Editable text = this.contentView.getText();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        // Nothing happens for a collapsed selection; otherwise CopyTask runs on the range behind a
        // progress dialog.
        if (max == min) return;
        new ProgressTaskDialog(this, R.string.prompt_processing, -1,
                new CopyTask(this, text, min, max)).show();
    }

    final void cutSelection() {
        Editable text = this.contentView.getText();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        // Nothing happens for a collapsed selection; otherwise CutTask runs on the range behind a
        // progress dialog.
        if (max == min) return;
        new ProgressTaskDialog(this, R.string.prompt_processing, -1,
                new CutTask(this, text, min, max)).show();
    }

    public final void updateUndoRedoButtons() {
        boolean redoEnabled = true;
        View redoButton;
        // Outside modes 5 and 6, the buttons follow the stroke history of the current item; in
        // those modes they follow the text history.
        if (this.mode != 5 && this.mode != 6) {
            Page holder = this.contentView.paintView.currentItem;
            boolean emptyLayer = false;
            // An item with a current history step shows the done toolbar, set while the exclusive
            // lock is held.
            if (holder.hasCurrent()) {
                NoteLock.lockExclusive();
                findViewById(R.id.done_tool_bar).setVisibility(View.VISIBLE);
                NoteLock.releaseWaiter();
            } else if (holder.isEmpty() && this.mode != 2) {
                emptyLayer = true;
                findViewById(R.id.done_tool_bar).setVisibility(View.INVISIBLE);
                this.copyButton.setVisibility(View.GONE);
                this.cutButton.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.GONE);
                this.spaceButton.setVisibility(View.GONE);
                this.enterButton.setVisibility(View.GONE);
                if (this.contentView.paintView.pageList == null
                        || this.contentView.paintView.pageList.count == 0
                        || (this.contentView.paintView.pageList.count == 1
                                && this.contentView.paintView.pageList.tail.isEmpty())) {
                    this.selectButton.setVisibility(View.GONE);
                    this.pasteButton.setBackgroundResource(R.drawable.left_btn_bg_selector);
                } else {
                    this.selectButton.setVisibility(View.VISIBLE);
                    this.pasteButton.setBackgroundResource(R.drawable.middle_btn_bg_selector);
                }
            }
            // A non-empty item shows select, copy and cut in modes 1 and 4, and only select in
            // other modes except 2.
            if (!emptyLayer) {
                if (this.mode == 4 || this.mode == 1) {
                    this.selectButton.setVisibility(View.VISIBLE);
                    this.copyButton.setVisibility(View.VISIBLE);
                    this.cutButton.setVisibility(View.VISIBLE);
                    this.deleteButton.setVisibility(View.GONE);
                    this.spaceButton.setVisibility(View.GONE);
                    this.enterButton.setVisibility(View.GONE);
                    this.pasteButton.setBackgroundResource(R.drawable.middle_btn_bg_selector);
                } else if (this.mode != 2) {
                    this.selectButton.setVisibility(View.VISIBLE);
                    this.copyButton.setVisibility(View.GONE);
                    this.cutButton.setVisibility(View.GONE);
                    this.deleteButton.setVisibility(View.GONE);
                    this.spaceButton.setVisibility(View.GONE);
                    this.enterButton.setVisibility(View.GONE);
                    this.pasteButton.setBackgroundResource(R.drawable.middle_btn_bg_selector);
                }
            }
            SuperNoteUtils.setViewEnabled(findViewById(R.id.note_s_undo), holder.hasCurrent());
            redoButton = findViewById(R.id.note_s_redo);
            // Redo is off when the history is empty or its current step is the last one.
            if (holder.root.count == 0 || holder.current != null && holder.current.next == null) {
                redoEnabled = false;
            }
        } else {
            if (this.historyManager.canUndo()) {
                NoteLock.lockUI();
                NoteLock.unlockUI();
            }
            SuperNoteUtils.setViewEnabled(findViewById(R.id.note_s_undo), this.historyManager.canUndo());
            redoButton = findViewById(R.id.note_s_redo);
            redoEnabled = this.historyManager.canRedo();
        }
        SuperNoteUtils.setViewEnabled(redoButton, redoEnabled);
    }

    public final void deleteBackward() {
        this.extending = false;
        Editable text = this.contentView.getText();
        int start = this.contentView.getSelectionStart();
        int end = this.contentView.getSelectionEnd();
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        // A range is deleted in one step. A collapsed cursor deletes the character before it, and
        // at position 0 nothing changes. The delayed history record is queued in every case.
        if (max > min) {
            Selection.setSelection(text, max);
            try {
                text.replace(min, max, "");
            } catch (Exception ignore) {}
            NoteStore.getInstance().scratch.dirty = true;
        } else if (max > 0) {
            int newPos = max - 1;
            try {
                text.delete(newPos, max);
            } catch (Exception ignore) {}
            NoteStore.getInstance().scratch.dirty = true;
        }
        this.historyManager.recordDelayed(this.contentView.getSelectionEnd());
    }

    /**
     * True when the selection holds no text, i.e. the cursor is collapsed. Only then does holding
     * the delete button repeat; a selected range is deleted once on release.
     */
    final boolean isContentEmpty() {
        return this.contentView.getSelectionStart() == this.contentView.getSelectionEnd();
    }

    protected final void showSyncPrompt() {
        // Asks about syncing with page id -1 instead of the current page id used by action 19.
        SuperNoteUtils.promptSync(this, -1L);
    }
}
