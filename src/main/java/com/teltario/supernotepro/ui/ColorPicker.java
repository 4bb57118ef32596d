/*
 * Runs the colour and brush-settings panel of the note screen. The constructor reads the
 * colour-pan image's pixels into an array for touch sampling. It colours five fixed swatches from
 * resources and five custom ones from PickerPreferences, with their saved positions, wires the
 * listeners, then calls updateUi. updateUi reads the active brush from the NoteActivity's stroke
 * tool and sets the seek bars' enabled state, ranges and progress, the preview and the highlighted
 * swatch. saveSettings writes size, opacity, custom colours, positions and the highlighted index
 * back, then reapplies the brush; the listeners work on this object's package fields.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.brush.Brush;
import com.teltario.supernotepro.brush.HighlighterBrush;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.note.NoteActivity;
import com.teltario.supernotepro.util.SuperNoteUtils;

public final class ColorPicker {
    private ImageView colorPan;
    /**
     * Indices 0 to 4 hold the fixed resource colours, and 5 to 9 the custom colours kept in
     * preferences.
     */
    ImageView[] swatches = new ImageView[10];
    /**
     * Set by selectSwatch to the swatch at highlightIndex.
     */
    ImageView highlightSwatch;
    /**
     * Kept by updateUi so its selected state can be cleared for the eraser and restored for other
     * brushes.
     */
    ImageView selectedSwatch;
    /**
     * Row-major ARGB pixels of the colour-pan bitmap, so the pixel at (x, y) is at index y *
     * bitmapWidth + x.
     */
    int[] pixels;
    int bitmapWidth;
    int bitmapHeight;
    /**
     * Positions for the custom swatches only: entry i belongs to swatch i + 5.
     */
    Point[] swatchPositions = new Point[5];
    PickerPreferences prefs;
    /**
     * Spacing values converted from dp to pixels for the current screen density.
     */
    int minSpacing;
    int spacing;
    public View rootView;
    private ScrollLinearLayout scrollLayout;
    private Context context;
    View selectIndicator;
    /**
     * Last brush width shown on the size bar; saveSettings stores it.
     */
    int paintSize;
    /**
     * Alpha of the current brush; updateUi fixes it at 255 for type 5 and 60 for type 9.
     */
    int opacity;
    int brushVariant;
    /**
     * Index 0 to 9 of the highlighted swatch, read from preferences by updateUi.
     */
    int highlightIndex;
    public SizePreviewView sizePreview;
    private SeekBar sizeSeekBar;
    private SeekBar opacitySeekBar;
    NoteActivity noteActivity;
    /**
     * Margins last applied to the selection indicator.
     */
    int posX;
    int posY;
    private View.OnClickListener swatchClickListener = new SwatchClickListener(this);
    private View.OnTouchListener touchListener = new ColorPickerTouchListener(this);

    /**
     * Turns a brush alpha into opacity-bar progress by subtracting a per-type offset. Types 20 and
     * 5 always give 255, type 6 subtracts 20, type 10 subtracts 140 and other types subtract 84.
     * So alpha 255 on type 10 gives 115, that type's full bar.
     */
    private static int alphaFor(int opacity, int brushType) {
        return brushType != 20 && brushType != 5 ? (brushType == 6 ? opacity - 20 : (brushType == 10 ? opacity - 140 : opacity - 84)) : 255;
    }

    /**
     * Size-bar maximum: 50 for type 6, 26 for type 10, 32 for all other types.
     */
    private static int maxSizeFor(int brushType) {
        return brushType == 6 ? 50 : (brushType == 10 ? 26 : 32);
    }

    /**
     * Opacity-bar maximum per type, paired with alphaFor; other types get 171, which is 255 minus
     * their offset of 84.
     */
    private static int opacityMaxFor(int brushType) {
        return brushType != 20 && brushType != 5 ? (brushType == 6 ? 31 : (brushType == 10 ? 115 : 171)) : 255;
    }

    /**
     * Turns a width into size-bar progress: type 10 subtracts 20, type 6 always gives 0, and other
     * types subtract 1, so width 8 on type 1 shows progress 7.
     */
    private static int progressFor(float paintSize, int brushType) {
        return brushType == 6 ? 0 : (brushType == 10 ? (int) (paintSize - 20.0F) : (int) (paintSize - 1.0F));
    }

    /**
     * The context must be a NoteActivity and the colour-pan drawable a BitmapDrawable, or the
     * casts below throw ClassCastException.
     */
    public ColorPicker(View rootView, Context context) {
        this.context = context;
        noteActivity = (NoteActivity) context;
        this.rootView = rootView;
        minSpacing = SuperNoteUtils.dpToPx(this.context, 0);
        spacing = SuperNoteUtils.dpToPx(this.context, 6);
        Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.color_pan)).getBitmap();
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        Log.d("ColorPicker", "bitmapWidth is " + bitmapWidth + " bitmapHeight is " + bitmapHeight);
        pixels = new int[bitmapWidth * bitmapHeight];
        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        this.prefs = new PickerPreferences(context);
        if (!this.prefs.getFlag("inited")) {
            this.prefs.initDefaults();
            Log.d("ColorPicker", "end init " + this.prefs.getFlag("inited"));
        }

        View root = this.rootView;
        this.scrollLayout = (ScrollLinearLayout) root.findViewById(R.id.color_picker);

        this.sizePreview = (SizePreviewView) root.findViewById(R.id.colorPreview);


        this.scrollLayout.setPreviewView(this.sizePreview);


        this.colorPan = (ImageView) root.findViewById(R.id.color_pan);
        this.colorPan.setOnTouchListener(this.touchListener);
        this.selectIndicator = root.findViewById(R.id.color_select);
        Resources resources = this.context.getResources();
        this.swatches[0] = (ImageView) root.findViewById(R.id.color1);
        int color = resources.getColor(R.color.color1);
        this.swatches[0].setBackgroundColor(color);
        this.swatches[1] = (ImageView) root.findViewById(R.id.color2);
        color = resources.getColor(R.color.color2);
        this.swatches[1].setBackgroundColor(color);
        this.swatches[2] = (ImageView) root.findViewById(R.id.color3);
        color = resources.getColor(R.color.color3);
        this.swatches[2].setBackgroundColor(color);
        this.swatches[3] = (ImageView) root.findViewById(R.id.color4);
        color = resources.getColor(R.color.color4);
        this.swatches[3].setBackgroundColor(color);
        this.swatches[4] = (ImageView) root.findViewById(R.id.color5);
        color = resources.getColor(R.color.color5);
        this.swatches[4].setBackgroundColor(color);
        // swatches 6 to 10 are user-defined and restored from the preferences
        this.swatches[5] = (ImageView) root.findViewById(R.id.color6);
        color = this.prefs.getIntOrDefault("color6", resources.getColor(R.color.color6));
        this.swatches[5].setBackgroundColor(color);
        // Custom swatch positions go into slots 0 to 4 of swatchPositions, one for each of custom
        // swatches 6 to 10.
        this.setPosition(0, this.prefs.getColorValue("pos_x6"), this.prefs.getColorValue("pos_y6"));
        this.swatches[6] = (ImageView) root.findViewById(R.id.color7);
        color = this.prefs.getIntOrDefault("color7", resources.getColor(R.color.color7));
        this.swatches[6].setBackgroundColor(color);
        this.setPosition(1, this.prefs.getColorValue("pos_x7"), this.prefs.getColorValue("pos_y7"));
        this.swatches[7] = (ImageView) root.findViewById(R.id.color8);
        color = this.prefs.getIntOrDefault("color8", resources.getColor(R.color.color8));
        this.swatches[7].setBackgroundColor(color);
        this.setPosition(2, this.prefs.getColorValue("pos_x8"), this.prefs.getColorValue("pos_y8"));
        this.swatches[8] = (ImageView) root.findViewById(R.id.color9);
        color = this.prefs.getIntOrDefault("color9", resources.getColor(R.color.color9));
        this.swatches[8].setBackgroundColor(color);
        this.setPosition(3, this.prefs.getColorValue("pos_x9"), this.prefs.getColorValue("pos_y9"));
        this.swatches[9] = (ImageView) root.findViewById(R.id.color10);
        color = this.prefs.getIntOrDefault("color10", resources.getColor(R.color.color10));
        this.swatches[9].setBackgroundColor(color);
        this.setPosition(4, this.prefs.getColorValue("pos_x10"), this.prefs.getColorValue("pos_y10"));
        this.sizeSeekBar = (SeekBar) root.findViewById(R.id.paintSize);
        this.sizeSeekBar.setOnSeekBarChangeListener(new SizeSeekListener(this, (byte) 0));
        this.opacitySeekBar = (SeekBar) root.findViewById(R.id.paintOpacity);
        this.opacitySeekBar.setOnSeekBarChangeListener(new OpacitySeekListener(this, (byte) 0));
        // The layout, swatches and seek bars must all be in place before updateUi runs, since it
        // touches each of them.
        this.updateUi();
    }

    void setPreviewSize(float size) {


        this.sizePreview.setBaseWidth(size);


    }

    /**
     * Only stores the reference; it does not change any view's selected state.
     */
    void selectSwatch(int index) {
        this.highlightSwatch = this.swatches[index];
    }

    /**
     * Only custom slots 0 to 4 are valid: an index above 4 throws IllegalArgumentException, and a
     * negative one fails on the array access. The Point is allocated on first use and updated in
     * place afterwards.
     */
    private void setPosition(int index, int x, int y) {
        if (index > 4) {
            throw new IllegalArgumentException("index > 4");
        } else {
            if (this.swatchPositions[index] == null) {
                this.swatchPositions[index] = new Point();
            }

            this.swatchPositions[index].set(x, y);
        }
    }

    /**
     * Swatch indices 0 to 4 are fixed colours and hide the indicator. Indices 5 to 9 move it by
     * frame-layout margins to that custom swatch's stored position, so index 7 uses
     * swatchPositions[2].
     */
    void updateSelectIndicator(int index) {
        if (index <= 4) {
            this.selectIndicator.setVisibility(View.GONE);
        } else {
            this.posX = this.swatchPositions[index - 5].x;
            this.posY = this.swatchPositions[index - 5].y;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.selectIndicator.getLayoutParams();
            params.leftMargin = this.posX;
            params.topMargin = this.posY;
            this.selectIndicator.setLayoutParams(params);
            this.selectIndicator.requestLayout();
            this.selectIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast holds because the constructor sets every swatch background with setBackgroundColor.
     */
    int getSwatchColor(int index) {
        return ((ColorDrawable) this.swatches[index].getBackground()).getColor();
    }

    /**
     * Size and opacity are stored both in the picker preferences and in AppSettings under the
     * preview's shape type plus 1. Custom colours, positions and the highlighted index follow, and
     * finally applyBrush is called with the same type number.
     */
    void saveSettings() {
        prefs.savePaintSize("paint_size", paintSize);
        AppSettings.setBrushSize(this.noteActivity, this.sizePreview.getSizeSettings().shapeType + 1, this.paintSize);
        prefs.saveOpacity("opacity", opacity);
        AppSettings.setBrushOpacity(this.noteActivity, this.sizePreview.getSizeSettings().shapeType + 1, this.opacity);
        int index;

        String key;
        int color;
        for (index = 5; index <= 9; ++index) {
            key = PickerPreferences.getColorKey(index);
            color = ((ColorDrawable) this.swatches[index].getBackground()).getColor();
            this.prefs.saveColor(key, color);
        }

        for (index = 5; index <= 9; ++index) {
            String[] keys = PickerPreferences.getPositionKeys(index);
            // Position slot index - 5 matches the slots filled by setPosition, so swatch 9 saves
            // swatchPositions[4].
            this.prefs.savePosition(keys[0], this.swatchPositions[index - 5].x);
            this.prefs.savePosition(keys[1], this.swatchPositions[index - 5].y);
        }

        int highlight = this.highlightIndex;
        this.prefs.saveHighlightIndex("highlight_index", highlight);
        this.noteActivity.applyBrush(this.sizePreview.getSizeSettings().shapeType + 1, true);
    }

    /**
     * Syncs the panel with the brush held by the activity's stroke tool; it runs at the end of the
     * constructor and after each brush-button tap.
     */
    public final void updateUi() {
        Brush brush;
        int index;
        // type 20 is the eraser: no colour selection and no opacity
        if (this.noteActivity.contentView.paintView.strokeTool.brush.type == 20) {
            this.sizePreview.setEraserMode(-1);
            SuperNoteUtils.setViewEnabled(this.opacitySeekBar, false);
            SuperNoteUtils.setViewEnabled(this.sizeSeekBar, true);
            if (selectedSwatch != null) {
                this.selectedSwatch.setSelected(false);
            }

            // The eraser's width is truncated to an int and mapped to progress with the default
            // offset of 1, on a bar whose maximum is 32.
            this.paintSize = (int) this.noteActivity.contentView.paintView.strokeTool.brush.width;
            this.sizeSeekBar.setMax(maxSizeFor(20));
            this.sizeSeekBar.setProgress(progressFor((float) this.paintSize, 20));
        } else {
            if (selectedSwatch != null) {
                this.selectedSwatch.setSelected(true);
            }

            // Zero-based form of the brush type, passed to the preview as its mode; index + 1
            // below is the type itself.
            index = this.noteActivity.contentView.paintView.strokeTool.brush.type - 1;

            this.sizePreview.setEraserMode(index);
            brush = this.noteActivity.contentView.paintView.strokeTool.brush;
            // Type 6 has no adjustable size: the size bar is disabled, paintSize is fixed at 1 and
            // progress set to 0, while opacity stays adjustable.
            if (index + 1 == 6) {
                SuperNoteUtils.setViewEnabled(this.opacitySeekBar, true);
                SuperNoteUtils.setViewEnabled(this.sizeSeekBar, false);
                this.opacity = brush.getAlpha();
                this.opacitySeekBar.setMax(opacityMaxFor(index + 1));
                this.opacitySeekBar.setProgress(alphaFor(this.opacity, index + 1));
                this.brushVariant = brush.color;

                this.sizePreview.setPaintType(this.brushVariant);

                this.paintSize = 1;
                this.sizeSeekBar.setProgress(0);

                this.setPreviewSize((float) this.paintSize);

            } else if (brush.type == 5) {
                SuperNoteUtils.setViewEnabled(this.opacitySeekBar, false);
                SuperNoteUtils.setViewEnabled(this.sizeSeekBar, true);
                this.opacity = 255;
                this.opacitySeekBar.setProgress(this.opacity);
                this.brushVariant = brush.color;

                this.sizePreview.setPaintType(this.brushVariant);

                this.paintSize = (int) ((HighlighterBrush) brush).getBaseWidth();

                this.sizeSeekBar.setMax(maxSizeFor(brush.type));
                this.sizeSeekBar.setProgress(progressFor((float) this.paintSize, brush.type));

                this.setPreviewSize((float) this.paintSize);
            } else if (brush.type == 9) {
                SuperNoteUtils.setViewEnabled(this.opacitySeekBar, false);
                SuperNoteUtils.setViewEnabled(this.sizeSeekBar, true);
                this.opacity = 60;
                this.opacitySeekBar.setMax(255);
                this.opacitySeekBar.setProgress(this.opacity);
                this.brushVariant = brush.color;

                this.sizePreview.setPaintType(this.brushVariant);

                this.paintSize = (int) brush.width;
                this.sizeSeekBar.setMax(maxSizeFor(brush.type));
                this.sizeSeekBar.setProgress(progressFor((float) this.paintSize, brush.type));

                this.setPreviewSize((float) this.paintSize);
            } else {
                SuperNoteUtils.setViewEnabled(this.opacitySeekBar, true);
                SuperNoteUtils.setViewEnabled(this.sizeSeekBar, true);
                this.opacity = brush.getAlpha();
                this.opacitySeekBar.setMax(opacityMaxFor(index + 1));
                this.opacitySeekBar.setProgress(alphaFor(this.opacity, index + 1));
                this.brushVariant = brush.color;

                this.sizePreview.setPaintType(this.brushVariant);

                this.paintSize = (int) brush.width;
                this.sizeSeekBar.setMax(maxSizeFor(brush.type));
                this.sizeSeekBar.setProgress(progressFor((float) this.paintSize, brush.type));

                this.setPreviewSize((float) this.paintSize);
            }
        }

        // The stored index must be 0 to 9 for the array accesses below; for custom swatches, above
        // 4, the indicator is placed from positions saved in preferences, not from
        // swatchPositions.
        this.highlightIndex = this.prefs.getHighlightIndex("highlight_index");
        if (this.highlightIndex > 4) {
            String[] keys = PickerPreferences.getPositionKeys(this.highlightIndex);
            this.posX = this.prefs.getColorValue(keys[0]);
            this.posY = this.prefs.getColorValue(keys[1]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.selectIndicator.getLayoutParams();
            params.leftMargin = this.posX;
            params.topMargin = this.posY;
            this.selectIndicator.setLayoutParams(params);
            this.selectIndicator.requestLayout();
        } else {
            this.selectIndicator.setVisibility(View.GONE);
        }

        // While the eraser is active, no swatch is marked selected.
        if (this.noteActivity.contentView.paintView.strokeTool.brush.type != 20) {
            swatches[this.highlightIndex].setSelected(true);

        }

        // Kept so that the next updateUi can clear or restore its selected state.
        this.selectedSwatch = this.swatches[this.highlightIndex];
        int count = this.swatches.length;

        for (index = 0; index < count; ++index) {
            this.swatches[index].setOnClickListener(this.swatchClickListener);
            // Each swatch carries its Integer index as its tag, and all ten share one click
            // listener.
            this.swatches[index].setTag(index);
        }

        this.selectSwatch(this.highlightIndex);
    }

    public final void toggle() {
        // 8 is View.GONE; a gone panel is made visible first so the slide animation can be seen.
        if (this.scrollLayout.getVisibility() == 8) {

            this.scrollLayout.setVisibility(View.VISIBLE);

        }

        if (this.scrollLayout.isPanelShown()) {
            this.scrollLayout.slideOut();
        } else {
            this.scrollLayout.slideIn();
        }

    }

    /**
     * Does nothing when the panel is gone or already slid out.
     */
    public final void hide() {
        if (this.scrollLayout.getVisibility() != 8 && this.scrollLayout.isPanelShown()) {
            this.scrollLayout.slideOut();
        }

    }
}
