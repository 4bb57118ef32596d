package com.teltario.supernotepro.note;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.teltario.supernotepro.AppTestSupport;
import com.teltario.supernotepro.R;
import com.teltario.supernotepro.brush.Brush;
import com.teltario.supernotepro.brush.BrushStroke;
import com.teltario.supernotepro.brush.IntOffset;
import com.teltario.supernotepro.brush.RotatedPoint;
import com.teltario.supernotepro.brush.ScaledPoint;
import com.teltario.supernotepro.brush.SketchBrush;
import com.teltario.supernotepro.brush.StrokeState;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;
import com.teltario.supernotepro.stroke.Page;
import com.teltario.supernotepro.stroke.PageList;
import com.teltario.supernotepro.stroke.PenStroker;
import com.teltario.supernotepro.stroke.Stroke;
import com.teltario.supernotepro.stroke.StrokeGroup;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs E1-E4: drawing on a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DrawingTest {
    @Before
    public void setUp() {
        AppTestSupport.freshDevice();
        AppTestSupport.deviceOfTheNamedMaker();
    }

    /** Cover -> Enter -> Pages -> add notebook -> OK opens the note editor on a new page. */
    private NoteActivity openNewPage() {
        Activity pages = AppTestSupport.enterPages();
        pages.findViewById(R.id.pg_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        AppTestSupport.idle();
        return (NoteActivity) AppTestSupport.startNext(pages);
    }

    /** Draws one stroke with the finger on the page, from (x0, y0) to (x1, y1) in view pixels. */
    private static void stroke(NoteActivity note, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(note, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 8; i++) {
            touch(note, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8 + (i % 2) * 15);
        }
        touch(note, t + 200, MotionEvent.ACTION_UP, x1, y1);
        AppTestSupport.idle();
    }

    private static void touch(NoteActivity note, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        note.contentView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags a picker bar to progress and lets go, as the user does. */
    private static void drag(NoteActivity note, int barId, int progress) {
        SeekBar bar = note.colorPicker.rootView.findViewById(barId);
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    /** The items of the page as the app reads them back from its 05 file. */
    private static PageList savedItems() {
        NoteStore store = NoteStore.getInstance();
        PageList list = PageEditHelper.loadPageData((NotePage) store.cache.get(store.scratch.id), store.scratch.id);
        assertNotNull("no 05 file", list);
        return list;
    }

    /** E1: each brush of the toolbar draws a stroke of its type; the picker sets colour, size and opacity. */
    @Test
    public void drawWithEveryBrushAndThePicker() {
        NoteActivity note = openNewPage();
        PenStroker tool = note.contentView.paintView.strokeTool;
        note.findViewById(R.id.group1_img3).performClick();
        assertEquals(3, note.mode);
        artDiffers(note.menuScroll3, "group3_img", 0, 10);
        for (int type = 1; type <= 10; type++) {
            note.menuScroll3.findViewWithTag("group3_img" + type).performClick();
            assertEquals(type, tool.brush.type);
            stroke(note, 200 + type * 40, 100, 260 + type * 40, 300);
        }
        assertEquals(4, note.mode);
        // The pen, then blue from the swatches, size 10 and opacity 184 from the bars.
        note.menuScroll3.findViewWithTag("group3_img1").performClick();
        note.colorPicker.rootView.findViewById(R.id.color3).performClick();
        drag(note, R.id.paintSize, 9);
        drag(note, R.id.paintOpacity, 100);
        assertEquals(1, tool.brush.type);
        assertEquals(10f, tool.brush.width, 0f);
        assertEquals(Color.argb(184, 0, 0, 255), tool.brush.color);
        stroke(note, 300, 400, 600, 450);

        note.onBackPressed();
        AppTestSupport.idle();
        Page item = savedItems().head;
        assertEquals(11, item.root.count);
        int type = 1;
        for (Stroke s = item.root.head; s != null; s = s.next, type++) {
            // The highlighter keeps its segments in a group, each of type 5.
            int read = s instanceof StrokeGroup ? ((StrokeGroup) s).head.type : s.type;
            assertEquals(type == 11 ? 1 : type, read);
        }
        assertEquals(10f, ((StrokeState) item.root.tail.shapeData).width, 0f);
    }

    /** Each item of a tool-bar group shows art of its own, unlike its neighbour's. */
    private static void artDiffers(View group, String tag, int first, int last) {
        Bitmap before = null;
        for (int i = first; i <= last; i++) {
            Drawable art = ((ImageView) group.findViewWithTag(tag + i)).getDrawable();
            Bitmap shown = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            if (art != null) {
                art.setBounds(0, 0, 24, 24);
                art.draw(new Canvas(shown));
            }
            assertFalse(tag + i, before != null && before.sameAs(shown));
            before = shown;
        }
    }

    /** E2: the eraser wipes across a stroke; Delete all paint, once confirmed, leaves the page without paint. */
    @Test
    public void eraseAndDeleteAllPaint() {
        NoteActivity note = openNewPage();
        PageEditHelper paint = note.contentView.paintView;
        note.findViewById(R.id.group1_img3).performClick();
        note.menuScroll3.findViewWithTag("group3_img1").performClick();
        stroke(note, 300, 300, 700, 300);
        note.menuScroll3.findViewWithTag("group3_img0").performClick();
        assertEquals(20, paint.strokeTool.brush.type);
        assertEquals(20f, paint.strokeTool.brush.width, 0f);
        stroke(note, 500, 150, 500, 450);
        // The screen shows the gap at once, and back in view mode; the line stays on both sides.
        assertTrue(shownNear(note, 400) && !shownNear(note, 500) && shownNear(note, 600));
        note.onBackPressed();
        AppTestSupport.idle();
        note.onBackPressed();
        AppTestSupport.idle();
        assertEquals(6, note.mode);
        assertTrue(shownNear(note, 400) && !shownNear(note, 500) && shownNear(note, 600));
        Page item = savedItems().head;
        assertTrue(item.hasErase());
        assertEquals(20, item.root.tail.type);
        NoteStore store = NoteStore.getInstance();
        File data = new File(((NotePage) store.cache.get(store.scratch.id)).getDir() + store.scratch.id + "/05");
        assertTrue(data.exists());

        note.findViewById(R.id.layer_trash).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        AppTestSupport.idle();
        assertEquals(0, paint.pageList.count);
        assertFalse(data.exists());
    }

    /** Whether the editor's screen shows the ink of the line along y 300 to 315 at view x. */
    private static boolean shownNear(NoteActivity note, int x) {
        Bitmap shot = screen(note);
        for (int j = 280; j <= 335; j++) {
            for (int i = x - 4; i <= x + 4; i++) {
                int c = shot.getPixel(i, j);
                if (Color.blue(c) - Color.green(c) > 80) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the editor's page view shows now, drawn as the screen draws it. */
    private static Bitmap screen(NoteActivity note) {
        Bitmap shot = Bitmap.createBitmap(note.contentView.getWidth(), note.contentView.getHeight(), Bitmap.Config.ARGB_8888);
        note.contentView.draw(new Canvas(shot));
        return shot;
    }

    /** Drags the finger straight on the page from a point of the page to another (landscape: view x = page x + 58). */
    private static void dragPage(NoteActivity note, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(note, t, MotionEvent.ACTION_DOWN, x0 + 58, y0);
        for (int i = 1; i <= 8; i++) {
            touch(note, t + i * 20, MotionEvent.ACTION_MOVE, x0 + 58 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        touch(note, t + 200, MotionEvent.ACTION_UP, x1 + 58, y1);
        AppTestSupport.idle();
    }

    /** E3: undo and redo strokes; select the drawing, move, resize and rotate it; copy, paste and cut it. */
    @Test
    public void selectTransformCopyCutPasteUndoRedo() {
        NoteActivity note = openNewPage();
        PageEditHelper paint = note.contentView.paintView;
        note.findViewById(R.id.group1_img3).performClick();
        note.menuScroll3.findViewWithTag("group3_img1").performClick();
        dragPage(note, 300, 300, 500, 300);
        dragPage(note, 300, 400, 500, 400);
        Page item = paint.currentItem;
        assertEquals(item.root.tail, item.current);
        note.findViewById(R.id.note_s_undo).performClick();
        assertEquals(item.root.head, item.current);
        assertTrue(note.findViewById(R.id.note_s_redo).isEnabled());
        note.findViewById(R.id.note_s_redo).performClick();
        assertEquals(item.root.tail, item.current);

        // Select all: the drawing gets a frame with handles.
        note.findViewById(R.id.scribble_select).performClick();
        assertEquals(1, note.mode);
        assertNotNull(paint.currentEditor);
        RectF b = new RectF(item.getBounds());
        // Move: drag from inside the frame; an offset node (127) is added.
        dragPage(note, b.centerX(), b.centerY(), b.centerX() + 100, b.centerY() + 50);
        assertEquals(127, item.root.tail.type);
        assertEquals(b.left + 100, item.getBounds().left, 0.5f);
        assertEquals(b.top + 50, item.getBounds().top, 0.5f);
        // Resize: drag the right handle outwards; a scale node (126) is added.
        b = new RectF(item.getBounds());
        dragPage(note, b.right + 22, b.centerY(), b.right + 22 + b.width() / 2, b.centerY());
        assertEquals(126, item.root.tail.type);
        assertTrue(item.getBounds().width() > b.width() * 1.4f);
        // Rotate: drag the left rotate handle a quarter turn round the centre; a rotation node (125).
        b = new RectF(item.getBounds());
        dragPage(note, b.left - 60, b.centerY(), b.centerX(), b.top - 200);
        assertEquals(125, item.root.tail.type);
        assertEquals(b.width(), item.getBounds().height(), 0.5f);

        note.findViewById(R.id.note_s_copy).performClick();
        AppTestSupport.idle();
        assertEquals(note.getString(R.string.prompt_copyHint), ShadowToast.getTextOfLatestToast());
        note.findViewById(R.id.note_s_paste).performClick();
        AppTestSupport.idle();
        assertEquals(2, paint.pageList.count);
        assertEquals(1, paint.pageList.tail.root.head.type);
        note.findViewById(R.id.note_s_cut).performClick();
        AppTestSupport.idle();
        assertEquals(note.getString(R.string.prompt_cutHint), ShadowToast.getTextOfLatestToast());
        assertEquals(1, paint.pageList.count);
        assertEquals(item, paint.pageList.tail);
    }

    /** Two fingers on the page move apart from span 2*d0 to 2*d1 around (cx, cy). */
    private static void pinch(NoteActivity note, float cx, float cy, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        twoFingers(note, t, MotionEvent.ACTION_DOWN, 1, cx, cy, d0);
        twoFingers(note, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, d0);
        for (int i = 1; i <= 5; i++) {
            twoFingers(note, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, d0 + (d1 - d0) * i / 5);
        }
        twoFingers(note, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, d1);
        twoFingers(note, t + 160, MotionEvent.ACTION_UP, 1, cx, cy, d1);
        AppTestSupport.idle();
    }

    private static void twoFingers(NoteActivity note, long time, int action, int count, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - d : cx + d;
            coords[i].y = cy;
        }
        MotionEvent e = MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        note.contentView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** E4: zoom and scroll the page, zoom kept per notebook; full screen; guides and grid; tool plate; rotation. */
    @Test
    public void zoomFullScreenGuidesToolPlateRotation() {
        NoteActivity note = openNewPage();
        assertEquals(1f, note.scaleFactor, 0f);
        pinch(note, 600, 400, 100, 250);
        assertTrue(note.scaleFactor > 1.5f);
        assertEquals(note.scaleFactor, AppSettings.getZoom(note, note.pageId), 0f);
        // Scroll: a finger drag moves the zoomed page.
        stroke(note, 900, 600, 500, 300);
        assertTrue(note.contentView.getScrollX() > 0);
        // Pinching in stops at zoom 1.
        pinch(note, 600, 400, 250, 20);
        assertEquals(1f, note.scaleFactor, 0f);
        assertEquals(1f, AppSettings.getZoom(note, note.pageId), 0f);

        note.findViewById(R.id.full_screen).performClick();
        assertTrue(note.fullScreen);
        assertEquals(View.GONE, note.findViewById(R.id.tool_bar).getVisibility());
        assertFalse(note.getActionBar().isShowing());
        note.onBackPressed();
        assertFalse(note.fullScreen);
        assertEquals(View.VISIBLE, note.findViewById(R.id.tool_bar).getVisibility());

        Menu menu = shadowOf(note).getOptionsMenu();
        boolean guides = AppSettings.current.baselineEnabled;
        note.onOptionsItemSelected(menu.findItem(R.id.menu_baseline));
        assertEquals(!guides, AppSettings.current.baselineEnabled);
        boolean grid = note.contentView.paintView.showGrid;
        note.onOptionsItemSelected(menu.findItem(R.id.menu_baseline_paper));
        assertEquals(!grid, note.contentView.paintView.showGrid);
        assertEquals(!grid, menu.findItem(R.id.menu_baseline_paper).isChecked());

        // In draw mode the tool plate shows; its head is dragged and the plate dropped at (300, 400).
        note.findViewById(R.id.group1_img3).performClick();
        View plate = note.colorPickerRoot;
        dragPlate(note, 300, 400);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) plate.getLayoutParams();
        assertEquals(300 - 44, at.leftMargin);
        assertEquals(400 - 34, at.topMargin);
        assertEquals(at.leftMargin, AppSettings.current.toolplateXL);
        // Dropped over the action bar's buttons, it goes back to its place, saved as shown.
        dragPlate(note, 1100 + 44, 100 + 34);
        assertEquals(1280 - 426, at.leftMargin);
        assertEquals(84, at.topMargin);
        assertEquals(at.leftMargin, AppSettings.current.toolplateXL);
        assertEquals(at.topMargin, AppSettings.current.toolplateYL);

        // Rotation to portrait: the screen metrics follow and the plate takes its portrait place.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        note.onConfigurationChanged(note.getResources().getConfiguration());
        assertFalse(AppSettings.isLandscape);
        assertEquals(800 - 426, ((FrameLayout.LayoutParams) plate.getLayoutParams()).leftMargin);
    }

    /** Drags the tool plate by its head (grabbed 44, 34 into the plate) and drops it at (x, y) of the screen. */
    private static void dragPlate(NoteActivity note, float x, float y) {
        View head = note.findViewById(R.id.head_root);
        View root = note.findViewById(R.id.root);
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 40, 30, 0));
        assertNotNull(note.dragShadow);
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        head.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 40, 30, 0));
    }

    /** The strokes of a page, drawn on white. */
    private static Bitmap render(Page page) {
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Page.draw(new Canvas(bitmap), page.root.head, page.current);
        return bitmap;
    }

    /** Rule: a stroke of every brush, the eraser and the move/scale/rotate nodes are written and read back as drawn. */
    @Test
    public void everyBrushStrokeIsWrittenAndReadBackAsDrawn() throws Exception {
        PenStroker tool = new PenStroker(RuntimeEnvironment.getApplication());
        Page page = new Page(0L, 0, null);
        Canvas scratch = new Canvas(Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888));
        Rect dirty = new Rect();
        int[] types = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20};
        for (int k = 0; k < types.length; k++) {
            tool.brush = Brush.create(types[k], null);
            tool.brush.setColor(0xcc3366ff);
            tool.brush.setWidth(8);
            tool.brush.updatePaint();
            float x = 40 + k * 80;
            long t = 1000L * k;
            tool.begin(page, x, 40, t);
            for (int i = 1; i <= 8; i++) {
                tool.addPoint(page, scratch, dirty, x + i * 5, 40 + i * 20 + (i % 2) * 8, t + i * 20);
            }
            tool.move(page, scratch, dirty, x + 40, 200, true, t + 200);
            tool.reset();
        }
        page.addNode(127, new IntOffset(15, 10));
        page.addNode(126, new ScaledPoint(0.8f, 400, 120));
        page.addNode(125, new RotatedPoint(1, 400, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page.write(out, new byte[8]);
        Page back = Page.read(new ByteArrayInputStream(out.toByteArray()), new byte[8], 1f, true);

        assertEquals(page.root.count, back.root.count);
        for (Stroke a = page.root.head, b = back.root.head; a != null; a = a.next, b = b.next) {
            assertEquals(a.getClass(), b.getClass());
            assertEquals(a.type, b.type);
            assertEquals(a.bounds, b.bounds);
            if (a.shapeData != null) {
                assertEquals(a.shapeData.getClass(), b.shapeData.getClass());
            }
        }
        // The sketch stroke keeps its seeded path as a BrushStroke, and its width through a write and read at scale 1.5.
        Stroke sketch = page.root.head.next.next.next.next.next;
        assertTrue(sketch.shapeData instanceof BrushStroke);
        ByteArrayOutputStream once = new ByteArrayOutputStream();
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        sketch.shapeData.write(once, new byte[8], 1.5f);
        BrushStroke.read(new ByteArrayInputStream(once.toByteArray()), new byte[8], 1.5f, true).write(twice, new byte[8], 1.5f);
        assertEquals(SuperNoteUtils.readFloat(once.toByteArray(), 4), SuperNoteUtils.readFloat(twice.toByteArray(), 4), 0.001f);
        // Drawn again from the file, the strokes cover the same pixels (path points are kept to 1/5 unit).
        Bitmap drawn = render(page);
        Bitmap read = render(back);
        int painted = 0;
        int differ = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                int a = drawn.getPixel(x, y);
                int b = read.getPixel(x, y);
                painted += a != Color.WHITE ? 1 : 0;
                differ += Math.abs(Color.alpha(a) - Color.alpha(b)) + Math.abs(Color.red(a) - Color.red(b))
                        + Math.abs(Color.green(a) - Color.green(b)) > 60 ? 1 : 0;
            }
        }
        assertTrue(painted > 20000);
        assertTrue("differ " + differ, differ < painted / 200);
    }

    /** Rule: a page written between pen down and the first point keeps the stroke drawn after it. */
    @Test
    public void strokeBegunBeforeAWriteIsKept() throws Exception {
        PenStroker tool = new PenStroker(RuntimeEnvironment.getApplication());
        Page page = new Page(0L, 0, null);
        Canvas scratch = new Canvas(Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888));
        tool.brush = Brush.create(1, null);
        tool.begin(page, 40, 40, 0);
        page.write(new ByteArrayOutputStream(), new byte[8]);
        tool.addPoint(page, scratch, new Rect(), 80, 120, 20);
        tool.move(page, scratch, new Rect(), 120, 200, true, 40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page.write(out, new byte[8]);
        Page back = Page.read(new ByteArrayInputStream(out.toByteArray()), new byte[8], 1f, true);
        assertEquals(1, back.root.count);
        assertEquals(1, back.root.head.type);
    }

    /** Rule: a sketch hatched back over itself is drawn again from its points with the links drawn live, also in a clip. */
    @Test
    public void sketchRedrawsAsDrawnLive() {
        PenStroker tool = new PenStroker(RuntimeEnvironment.getApplication());
        Page page = new Page(0L, 0, null);
        Bitmap live = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        live.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(live);
        tool.brush = Brush.create(6, null);
        ((SketchBrush) tool.brush).resetSeed();
        tool.brush.setColor(Color.BLACK);
        tool.brush.setWidth(4);
        tool.brush.updatePaint();
        tool.begin(page, 100, 100, 0);
        int t = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 1; i <= 10; i++) {
                tool.addPoint(page, canvas, new Rect(), pass % 2 == 0 ? 100 + i * 20 : 300 - i * 20, 100 + pass * 2 + i % 2 * 4, ++t * 20);
            }
        }
        tool.move(page, canvas, new Rect(), 130, 110, true, ++t * 20);
        Bitmap drawn = render(page);
        assertEquals(0, differing(live, drawn, 1000));
        // Drawn again inside a clip that cuts the strokes, as a scroll redraws a strip.
        Bitmap part = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        part.eraseColor(Color.WHITE);
        canvas = new Canvas(part);
        canvas.clipRect(0, 0, 210, 500);
        Page.draw(canvas, page.root.head, page.current);
        assertEquals(0, differing(part, drawn, 210));
    }

    /** How many pixels left of width differ in red by more than 60. */
    private static int differing(Bitmap a, Bitmap b, int width) {
        int differ = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                differ += Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y))) > 60 ? 1 : 0;
            }
        }
        return differ;
    }

    /** Whether any pixel of the page's drawing is painted in the box around (x, y) of the page. */
    private static boolean paintedNear(Page page, int x, int y) {
        Bitmap bitmap = render(page);
        for (int i = x - 4; i <= x + 4; i++) {
            for (int j = y - 30; j <= y + 30; j++) {
                int c = bitmap.getPixel(i, j);
                if (c != Color.WHITE && Color.alpha(c) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rule: the eraser touches nothing on a page without paint; it clears only where it passes; undo and redo take it back and again. */
    @Test
    public void eraserHitsOnlyPaintAndUndoRestoresIt() {
        NoteActivity note = openNewPage();
        PageEditHelper paint = note.contentView.paintView;
        note.findViewById(R.id.group1_img3).performClick();
        note.menuScroll3.findViewWithTag("group3_img0").performClick();
        assertEquals(20, paint.strokeTool.brush.type);
        dragPage(note, 500, 200, 500, 400);
        assertEquals(0, paint.pageList.count);
        assertEquals(0, paint.currentItem.root.count);

        note.menuScroll3.findViewWithTag("group3_img1").performClick();
        dragPage(note, 300, 300, 700, 300);
        Page item = paint.currentItem;
        note.menuScroll3.findViewWithTag("group3_img0").performClick();
        dragPage(note, 500, 200, 500, 400);
        assertTrue(item.hasErase());
        assertFalse(paintedNear(item, 500, 300));
        assertTrue(paintedNear(item, 400, 300));
        note.findViewById(R.id.note_s_undo).performClick();
        assertFalse(item.hasErase());
        assertTrue(paintedNear(item, 500, 300));
        note.findViewById(R.id.note_s_redo).performClick();
        assertTrue(item.hasErase());
        assertFalse(paintedNear(item, 500, 300));
    }

    /** Rule: a small drawing gets a 56 dp frame; a drawing is never shrunk under 35 units; a quick tap inside ends the selection. */
    @Test
    public void transformHandles() {
        NoteActivity note = openNewPage();
        PageEditHelper paint = note.contentView.paintView;
        note.findViewById(R.id.group1_img3).performClick();
        note.menuScroll3.findViewWithTag("group3_img1").performClick();
        dragPage(note, 400, 300, 410, 310);
        Page item = paint.currentItem;
        note.findViewById(R.id.scribble_select).performClick();
        RectF b = new RectF(item.getBounds());
        // 35 units right of the middle is outside the drawing's own frame but inside the widened one.
        dragPage(note, b.centerX() + 35, b.centerY() + 30, b.centerX() + 135, b.centerY() + 30);
        assertEquals(127, item.root.tail.type);
        assertEquals(b.left + 100, item.getBounds().left, 0.5f);

        // Grown 4 times by the bottom handle, then dragged past the centre: it shrinks, but not under 35 units.
        b = new RectF(item.getBounds());
        dragPage(note, b.centerX(), b.centerY() + 50, b.centerX(), b.centerY() + 200);
        assertEquals(126, item.root.tail.type);
        float grown = item.getBounds().height();
        assertEquals(b.height() * 4, grown, 1f);
        b = new RectF(item.getBounds());
        float half = Math.max(b.height(), 56) / 2 + 22;
        dragPage(note, b.centerX(), b.centerY() + half, b.centerX(), b.centerY() - half);
        assertTrue(item.getBounds().height() < grown);
        assertTrue(item.getBounds().height() >= 35);

        long t = SystemClock.uptimeMillis();
        touch(note, t, MotionEvent.ACTION_DOWN, b.centerX() + 58, b.centerY());
        touch(note, t + 50, MotionEvent.ACTION_UP, b.centerX() + 58, b.centerY());
        AppTestSupport.idle();
        assertEquals(4, note.mode);
        assertEquals(null, paint.currentEditor);
    }

    /** Rule: a pinch of under 20 % does not zoom; zoom is kept per notebook, a new notebook opens at 1. */
    @Test
    public void zoomStartsPastTwentyPercentAndIsKeptPerNotebook() {
        NoteActivity first = openNewPage();
        first.findViewById(R.id.group1_img3).performClick();
        stroke(first, 300, 300, 700, 300);
        first.onBackPressed();
        AppTestSupport.idle();
        pinch(first, 600, 400, 100, 115);
        assertEquals(1f, first.scaleFactor, 0f);
        screen(first);   // drawn once at zoom 1, so the page cache is clean before the pinch
        pinch(first, 600, 400, 100, 250);
        float zoom = first.scaleFactor;
        assertTrue(zoom > 1.5f);
        // The drawing is shown at the new zoom, as a full redraw of the page shows it.
        Bitmap zoomed = screen(first);
        first.contentView.paintView.pageRenderer.refresh(true);
        assertTrue(zoomed.sameAs(screen(first)));

        NoteActivity second = openNewPage();
        assertTrue(second.pageId != first.pageId);
        assertEquals(1f, second.scaleFactor, 0f);
        assertEquals(zoom, AppSettings.getZoom(second, first.pageId), 0f);
    }

    /** Rule: committing handwriting (mode 5) leaves the drawing's strokes as they are. */
    @Test
    public void handwritingKeepsTheDrawing() {
        NoteActivity note = openNewPage();
        PageEditHelper paint = note.contentView.paintView;
        note.findViewById(R.id.group1_img3).performClick();
        note.menuScroll3.findViewWithTag("group3_img1").performClick();
        dragPage(note, 300, 300, 500, 320);
        dragPage(note, 300, 400, 500, 420);
        Page item = paint.currentItem;
        note.findViewById(R.id.group3_img0).performClick();
        note.findViewById(R.id.group1_img1).performClick();
        assertEquals(5, note.mode);
        // The pens of a colour tell their widths apart (D3), here and in the compact bar.
        artDiffers(note.findViewById(R.id.scroll_view2), "group2_img", 1, 12);
        stroke(note, 300, 200, 340, 240);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        AppTestSupport.idle();
        assertEquals("\uFFFC", note.contentView.getText().toString());
        assertEquals(2, item.root.count);
        assertEquals(item.root.tail, item.current);
        assertEquals(item, paint.pageList.tail);
        note.findViewById(R.id.group1_img2).performClick();
        artDiffers(note.menuScroll4, "group4_img", 1, 8);
    }
}
