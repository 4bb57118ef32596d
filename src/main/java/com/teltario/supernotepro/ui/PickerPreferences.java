/*
 * Stores color picker settings in the app's default SharedPreferences: brush mode, paint size,
 * opacity, the highlighted swatch index, and five custom swatches with a color and an x/y position
 * each. initDefaults seeds all of these from resources and then writes the "inited" marker that
 * getFlag can read. Swatch indices 5–9 map to keys numbered one higher, so index 5 uses color6,
 * pos_x6 and pos_y6. getHighlightColor combines the stored index, the fixed or custom color and
 * the stored opacity into one color int.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.util.SuperNoteUtils;

public final class PickerPreferences {
    /**
     * Kept only to reach resources in initDefaults.
     */
    private Context context;
    private SharedPreferences prefs;

    public PickerPreferences(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns {x key, y key} for a custom swatch index, one number higher than the index; for
     * example, 7 gives pos_x8 and pos_y8. Indices below 5 or above 10 throw
     * IllegalArgumentException.
     */
    public static String[] getPositionKeys(int index) {
        String[] keys = new String[2];
        if (index < 5 || index > 10) {
            throw new IllegalArgumentException("index shoud in [6,11]");
        }

        if (index == 5) {
            keys[0] = "pos_x6";
            keys[1] = "pos_y6";
        }

        if (index == 6) {
            keys[0] = "pos_x7";
            keys[1] = "pos_y7";
        }

        if (index == 7) {
            keys[0] = "pos_x8";
            keys[1] = "pos_y8";
        }

        if (index == 8) {
            keys[0] = "pos_x9";
            keys[1] = "pos_y9";
        }

        if (index == 9) {
            keys[0] = "pos_x10";
            keys[1] = "pos_y10";
        }

        return keys;
    }

    /**
     * Same numbering as getPositionKeys: 8 gives color9. Indices outside 5–10 throw.
     */
    public static String getColorKey(int index) {

        if (index < 5 || index > 10) {
            throw new IllegalArgumentException("index shoud in [5,9]");
        }
        return index == 9 ? "color10" : index == 8 ? "color9" : index == 7 ? "color8" : index == 6 ? "color7" : index == 5 ? "color6" : null;
    }

    /**
     * Each save below does its own edit and apply, which updates the in-memory preferences at once
     * and writes to disk asynchronously. Swatch positions come from dimension resources, truncated
     * to whole pixels.
     */
    public final void initDefaults() {
        Resources resources = context.getResources();
        saveInt("brush_mode", 1);
        savePaintSize("paint_size", 7);
        saveOpacity("opacity", 255);
        saveColor("color6", resources.getColor(R.color.color6));
        saveColor("color7", resources.getColor(R.color.color7));
        saveColor("color8", resources.getColor(R.color.color8));
        saveColor("color9", resources.getColor(R.color.color9));
        saveColor("color10", resources.getColor(R.color.color10));
        int posX6 = (int) resources.getDimension(R.dimen.pos_x_6);
        int posY6 = (int) resources.getDimension(R.dimen.pos_y_6);
        savePosition("pos_x6", posX6);
        savePosition("pos_y6", posY6);
        int posX7 = (int) resources.getDimension(R.dimen.pos_x_7);
        int posY7 = (int) resources.getDimension(R.dimen.pos_y_7);
        savePosition("pos_x7", posX7);
        savePosition("pos_y7", posY7);
        int posX8 = (int) resources.getDimension(R.dimen.pos_x_8);
        int posY8 = (int) resources.getDimension(R.dimen.pos_y_8);
        savePosition("pos_x8", posX8);
        savePosition("pos_y8", posY8);
        int posX9 = (int) resources.getDimension(R.dimen.pos_x_9);
        int posY9 = (int) resources.getDimension(R.dimen.pos_y_9);
        savePosition("pos_x9", posX9);
        savePosition("pos_y9", posY9);
        int posX10 = (int) resources.getDimension(R.dimen.pos_x_10);
        int posY10 = (int) resources.getDimension(R.dimen.pos_y_10);
        savePosition("pos_x10", posX10);
        savePosition("pos_y10", posY10);
        // 6 matches the fallback getHighlightIndex returns when the key is missing.
        saveHighlightIndex("highlight_index", 6);

        Editor e = prefs.edit();
        // Written last, so getFlag("inited") stays false until every default above has been
        // applied.
        e.putBoolean("inited", true);
        e.apply();
    }

    /**
     * Stores any int under the given key despite the parameter name; initDefaults uses it for
     * brush_mode.
     */
    public final void saveInt(String key, int brushType) {
        Editor saver = this.prefs.edit();
        saver.putInt(key, brushType);
        saver.apply();
    }

    public final boolean getFlag(String key) {
        return this.prefs.getBoolean(key, false);
    }

    /**
     * Resolves the highlighted swatch to a color, then applies the stored opacity (default 255)
     * through SuperNoteUtils.withAlpha. For example, index 3 with opacity 255 gives opaque red.
     */
    public final int getHighlightColor() {
        int index = getHighlightIndex("highlight_index");
        int color = 0;
        // Indices 0-4 are the fixed colors, higher ones are stored custom colors
        if (index <= 4) {
            // A negative index reaches the default case and leaves color at 0.
            switch (index) {
                case 0:
                    color = Color.parseColor("#ff000000");
                    break;
                case 1:
                    color = Color.parseColor("#ffffff00");
                    break;
                case 2:
                    color = Color.parseColor("#ff0000ff");
                    break;
                case 3:
                    color = Color.parseColor("#ffff0000");
                    break;
                case 4:
                    color = Color.parseColor("#ff00ff00");
                    break;
                default:
                    break;
            }
        } else {
            // A custom swatch with no stored color reads as 0.
            color = getIntOrDefault(getColorKey(index), 0);
        }
        int opacity = this.prefs.getInt("opacity", 255);
        int alphaColor = SuperNoteUtils.withAlpha(opacity, color);
        return alphaColor;
    }

	public final int getInt(String key) {
		return this.prefs.getInt(key, 0);
	}

	public final void savePaintSize(String key, int paintSize) {
		Editor saver = this.prefs.edit();
		saver.putInt(key, paintSize);
		saver.apply();
	}

	public final int getPaintSize(String key) {
		// The fallback 7 matches the paint size initDefaults writes.
		return this.prefs.getInt(key, 7);
	}

	public final void saveOpacity(String key, int opacity) {
		Editor saver = this.prefs.edit();
		saver.putInt(key, opacity);
		saver.apply();
	}

	public final int getHighlightIndex(String key) {
		return this.prefs.getInt(key, 6);
	}

	public final int getIntOrDefault(String key, int def) {
		return this.prefs.getInt(key, def);
	}

	public final int getColorValue(String key) {
		return this.prefs.getInt(key, 0);
	}

	public final void saveColor(String key, int color) {
		Editor saver = this.prefs.edit();
		saver.putInt(key, color);
		saver.apply();
	}

	public final void saveHighlightIndex(String key, int index) {
		Editor saver = this.prefs.edit();
		saver.putInt(key, index);
		saver.apply();
	}

	public final void savePosition(String key, int pos) {
		Editor saver = this.prefs.edit();
		saver.putInt(key, pos);
		saver.apply();
	}
}
