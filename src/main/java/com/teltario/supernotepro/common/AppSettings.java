/*
 * Holds the app settings as one shared instance in `current` plus static layout, brush and quota
 * values. loadSettings builds `current` from a 128-byte "pref" file under dataDir. It then
 * overlays SharedPreferences values and sets density and minMarginPx from the display metrics. The
 * setters change a field only when it differs. They persist it either to SharedPreferences or, for
 * stopTime, passcode and isLocked, by rewriting the pref file through save and serialize. Most
 * setters dereference `current`, so loadSettings, directly or through loadPageLimit or
 * checkExternalStorage, must run first.
 */
package com.teltario.supernotepro.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.teltario.supernotepro.sync.SyncState;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public final class AppSettings {
    /**
     * SharedPreferences keys read in loadSettings; the toolplate and note colour setters write the
     * same strings as literals.
     */
    private static final String SP_RATE_DAY = "PH_rateDay";
    private static final String SP_sNoteColor = "PH_noteColor";
    private static final String SP_sToolplateXL = "PH_toolplate_x_l";
    private static final String SP_sToolplateXP = "PH_toolplate_x_p";
    private static final String SP_sToolplateYL = "PH_toolplate_y_l";
    private static final String SP_sToolplateYP = "PH_toolplate_y_p";
    /**
     * Reset to 10 on every loadSettings call.
     */
    public static float defaultTextSize = 10F;
	/**
	 * Null until loadSettings runs; replaced by a default instance whenever the pref file cannot
	 * be parsed.
	 */
	public static AppSettings current;
	public static int screenWidth;
	public static int screenHeight;
    public static boolean isSyncing = false;

    /**
     * Becomes density in updateScreenSize when the longer screen side exceeds 1280, and scales
     * lineSpacing in updateFontMetrics.
     */
    public static float scale = 1.0F;
    public static int textSize = 18;
    public static int lineSpacing;
    public static int pageHeight;
    public static int baselineOffset = 0;
    public static int ascentOffset = baselineOffset;
    public static int spacingPx;
    public static int minMarginPx = 4;
    public static int panelWidth = 278;
    public static boolean isLandscape;
    
    public static final String rootDir;
    public static String dataDir;
    public static Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    public static int fontHeight;
    public static float[] strokeWidths = {
    	1.5F, 2.5F, 3.5F
    };
    
    public static final int pageColors[] = {
		0xff000000, 0xff0030ff, 0xffca2c2c, 0xff22b14c
    };
       
    public static int toolbarIndex;
    public static boolean iSsuspend;
    // preview grid mode while PreviewDialog draws: 0 normal, 1 grid hidden, 2 grid shown
    public static int previewGridMode;
    // page list opened last, also its position in the navigation list: 0 Pages, 1 AllPages,
    // 2 Favorites, 3 DateTagPages
    public static int lastOpened;
    
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm MM-dd-yyyy");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
    
    static {
    	// dataDir starts equal to rootDir; the pref file and the clip folder are both resolved
    	// under dataDir.
    	rootDir = Environment.getExternalStorageDirectory() + "/supernotepro/";
    	dataDir = rootDir;
    }

    public int toolbarStyle = 2;
    public long currentNoteId;
    public int noteColor = 0xff000000;
    public int strokeWidth = 1;
    public int toolplateXL = -1;
    public int toolplateYL = -1;
    public int toolplateXP = -1;
    public int toolplateYP = -1;
    public int stopTime = 400;
    public int sortOrder = 2;
    public int zoomValue = 40;
    public boolean isLocked;
    public String passcode;
    public static int brushIndex;
    /**
     * Eleven entries with the same indices as brushSizes; loadSettings reads keys for indices 0 to
     * 10.
     */
    public static int brushOpacities[] = {
    	255, 255, 255, 255, 255, 255, 51, 255, 255, 60, 255
    };
    public static int brushSizes[] = {
    	20, 1, 1, 1, 1, 13, 1, 15, 5, 15, 20
    };
    
    
    /**
     * Integer.MAX_VALUE until loadPageLimit replaces it with the stored monthly quota.
     */
    public static int pageLimit = 0x7fffffff;
    public boolean baselineEnabled;
    public boolean isPaused;
    public boolean isManualSync;
    public int rateDay;
    
    public static boolean syncEnabled = false;
    public static boolean isRated = false;
    public static boolean isSignedIn = false;
    public static long lastSyncTime = -1L;    
    public static float density = 1.0F;
    public static final Random random = new Random();    
    public static float lineSpacingRatio = 0.2F;    
    /**
     * Derives line metrics from the paint; e.g. fontHeight 20 and scale 1 give lineSpacing
     * (int)(20 + 20 + 0.5) = 40 and textSize round(20 * 1.2) = 24. With zoomValue 40, spacingPx is
     * 40 * 20 / 100 = 8, or 60 / 10 = 6 when no settings are loaded.
     */
    public static void updateFontMetrics(Paint paint) {
    	AppSettings settings = current;
    	fontHeight = paint.getFontMetricsInt(fontMetrics);
    	lineSpacing = (int) ((float) fontHeight + 20F * scale + 0.5F);
        textSize = Math.round(fontHeight * (1.0F + lineSpacingRatio));
        if (settings == null)
            spacingPx = (fontHeight * 3) / 10;
        else
            spacingPx = (settings.zoomValue * fontHeight) / 100;
    }

    /**
     * Picks the longer side by orientation; e.g. landscape 2560x1600 with density 2 sets scale 2
     * and stores screenWidth as 1280, in scaled units.
     */
    public static void updateScreenSize(Display display) {
    	screenWidth = display.getWidth();
    	isLandscape = screenWidth > display.getHeight();
    	int width = isLandscape ? display.getWidth() : display.getHeight();
    	if (width > 1280) {
    	    scale = density;
    	    screenWidth = (int)(screenWidth / scale);
    	}
    }
    
    /**
     * Also rewrites screenWidth to 800 when it is 0 or at least 1280. For 800 the result is 684 /
     * 1164, about 0.588, with narrow margins and 684 / 966, about 0.708, otherwise.
     */
    public static final float getUsableWidth(boolean narrowMargins) {
    	if (screenWidth >= 1280 || screenWidth == 0)
    		screenWidth = 800;
    	
        return narrowMargins ? (float) (screenWidth - 116) / 1164F : (float) (screenWidth - 116) / 966F;        
    }

    /**
     * get note specific zoom values store in Shared Preferences
     */
    public static float getZoom(Context context, long noteId) {
        // One key per note id; a note never zoomed reads as 1.0.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);        
        return sp.getFloat("zoom_" + noteId, 1.0F);
    } 

    // resets the page limit to 20 whenever the month changes, then loads the settings as
    // checkExternalStorage does and returns its result
    public static boolean loadPageLimit(Activity context) {    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);    	
    	// Calendar.MONTH is 0 to 11 with no year, so the same month in another year matches the
    	// stored value.
    	int curMonth = Calendar.getInstance().get(Calendar.MONTH);
        if(curMonth != sp.getInt("PH_curMonth", -1)){
        	// A new month restores the quota to 20 and stores it together with the month,
        	// asynchronously through apply.
        	pageLimit = 20;	 
        	SharedPreferences.Editor editor = sp.edit();            
            editor.putInt("PH_curMonth", curMonth);
        	editor.putInt("PH_pageLimit", pageLimit);
            editor.apply();
        }
        else{
	    	pageLimit = sp.getInt("PH_pageLimit", 20); 
        }
        return checkExternalStorage(context);
    }

	public static void consumePageLimit(Context context, int paste_page) {
		// Clamped at zero; e.g. a limit of 3 minus 5 pasted pages stores 0.
		pageLimit -= paste_page;
		if (pageLimit < 0)
			pageLimit = 0;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();		
		editor.putInt("PH_pageLimit", pageLimit);
		editor.apply();
	}
	
    public static void setBrushSize(Context context, int index, int size) {        
        // Written with no change check; index must be 0 to 10 or the array access throws.
        brushSizes[index] = size;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt((new StringBuilder("PH_brushSize_")).append(index).toString(), size);
        editor.commit();        
    }
    
    /**
     * set note specific zoom values store in Shared Preferences
     */
    public static void setZoom(Context context, long noteId, float zoom) {    	
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("zoom_" + noteId, zoom);
        editor.apply();
    }   

    
    public static void setBaseline(Context context, boolean b) {
    	// Commits only when the value differs.
    	if (current.baselineEnabled != b) {
    		current.baselineEnabled = b;
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putBoolean("PH_baseline", current.baselineEnabled);
    		editor.commit();
    	}  
    }
    
    public static void setCurrentNoteId(Context context, long noteId) {
    	if (current.currentNoteId != noteId) {
    		current.currentNoteId = noteId;
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putLong("PH_currentNB", current.currentNoteId);
    		editor.commit();
    	}
    }

    /* load the settings from the pref file, then the shared preferences */
	public static void loadSettings(Context context) {
		// Kept null until opened so the finally block skips close when the open itself failed.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream((new StringBuilder()).append(dataDir).append("pref").toString());
			byte abyte0[] = new byte[128];
			// A single read of at most 128 bytes; i is the count actually read, or -1 for an empty
			// file.
			int i = fis.read(abyte0);

			// Bytes past i stay zero, so a short file gives zero for the fields it does not reach.
			if (-1 != i) {
				AppSettings settings = new AppSettings();
				// Layout shared with serialize: byte 7 zoom, byte 8 toolbar style, a short at 9
				// for stop time, bit 0 of byte 11 for the lock, an int at 24 for sort order.
				settings.zoomValue = abyte0[7];
				settings.toolbarStyle = abyte0[8];
				settings.stopTime = SuperNoteUtils.readShort(abyte0, 9);
				settings.isLocked = (abyte0[11] & 1) == 1;
				settings.sortOrder = SuperNoteUtils.readInt(abyte0, 24);
				// Published before the passcode is read, so a failure there lets the catch replace
				// it again with defaults.
				current = settings;
				// The passcode is read only after a full block; after a shorter read it keeps its
				// default of null.
				if (i == 128) {
					// the passcode follows the fixed block, its length is at byte 28
					int j = abyte0[28];
					// The length is a signed byte, so values of 128 or more arrive negative and
					// send loading to the defaults.
					if (j < 0)
						throw new IOException();
					if (j != 0) {
						byte abyte1[] = new byte[j];
						// The whole passcode must arrive in this one read, or loading falls back
						// to defaults.
						if (j != fis.read(abyte1))
							throw new IOException();
						// XOR with the same byte twice restores the bytes that serialize
						// scrambled.
						settings.passcode = new String(scramble(abyte1), "UTF-8");
					}
					else {
						settings.passcode = null;
					}
				}
			} else if (current == null) {
				current = new AppSettings();
			}
		} catch (Exception e) {
			current = new AppSettings();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (Exception exception1) {
				}
		}
		// Each preference falls back to the value from the file or the constructor.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		current.strokeWidth = sp.getInt("PH_strokeWidth", current.strokeWidth);
		current.noteColor = sp.getInt(SP_sNoteColor, current.noteColor);
		current.toolplateXL = sp.getInt(SP_sToolplateXL, current.toolplateXL);
		current.toolplateYL = sp.getInt(SP_sToolplateYL, current.toolplateYL);
		current.toolplateXP = sp.getInt(SP_sToolplateXP, current.toolplateXP);
		current.toolplateYP = sp.getInt(SP_sToolplateYP, current.toolplateYP);
		int i = 0;
		// Walks indices 0 to 10, one opacity key and one size key each.
		do {
			if (i > 10)
				break;
			brushOpacities[i] = sp.getInt((new StringBuilder("PH_brushOpacity_")).append(i).toString(), brushOpacities[i]);
			brushSizes[i] = sp.getInt((new StringBuilder("PH_brushSize_")).append(i).toString(), brushSizes[i]);
			i++;
		} while (true);

		current.currentNoteId = sp.getLong("PH_currentNB", current.currentNoteId);
		current.baselineEnabled = sp.getBoolean("PH_baseline", current.baselineEnabled);
		current.isPaused = sp.getBoolean("PH_paused", current.isPaused);
		current.isManualSync = sp.getBoolean("PH_manualSync", current.isManualSync);
		current.rateDay = sp.getInt(SP_RATE_DAY, current.rateDay);

		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		// Pixels per dp, e.g. 2.0 at 320 dpi; minMarginPx is 4 dp in pixels, e.g. 8.
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, displaymetrics);
		minMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, displaymetrics);
		defaultTextSize = 10F;

		return;
	}
	
	public static boolean checkExternalStorage(Activity activity) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without it an error is shown and
		// settings are not loaded, so `current` may stay null.
		if(!"mounted".equals(Environment.getExternalStorageState())) {
			SuperNoteUtils.showSdCardError(activity);
			return false;
		}
		else {
			AppSettings.loadSettings(activity);
			return true;
		}
	}    

	// XORs the passcode bytes in place
	private static byte[] scramble(byte abyte0[]) {
		// XORs each byte with a fixed value in place and returns the same array, so a second call
		// restores the input.
		for (int i = 0; i < abyte0.length; i++)
			abyte0[i] = (byte) (abyte0[i] & 0xff ^ 38);

		return abyte0;
	}
	
    /* write the settings to the pref file */
    public static void save() throws IOException {
		// Overwrites the whole pref file with the serialized block; the stream constructor throws
		// if the file cannot be created.
		FileOutputStream fos = new FileOutputStream((new StringBuilder()).append(dataDir).append("pref").toString());
		SuperNoteUtils.writeAll(fos, current.serialize());
		return;
	}

	public static void saveQuietly() {
		try {
			// Any failure of save is ignored.
			save();
		} catch (Exception exception) {
		}
	}
	
	public static void setNoteColor(Context context, int i) {
		// Commits only on change.
		if (current.noteColor != i) {
			current.noteColor = i;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
            editor.putInt("PH_noteColor", current.noteColor);
			editor.commit();
		}
	}
	
	public static void setStrokeWidth(Context context, int i) {
		if (current.strokeWidth != i) {
			current.strokeWidth = i;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("PH_strokeWidth", current.strokeWidth);
			editor.commit();
		}
	}
	
	public static void setToolplateLandscape(Context context, int i, int j) {
		// Both coordinates are written together when either one changes.
		if (current.toolplateXL != i || current.toolplateYL != j) {
			current.toolplateXL = i;
			current.toolplateYL = j;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("PH_toolplate_x_l", current.toolplateXL);
			editor.putInt("PH_toolplate_y_l", current.toolplateYL);
			editor.commit();
		}
	}

	public static void setStopTime(int i) {
		// Stored in the pref file rather than SharedPreferences; save errors are ignored.
		if (current.stopTime != i) {
			current.stopTime = i;
			try {
				save();
			} catch (Exception exception) {
			}
		}
	}

	public static void setPasscode(String s) {
		// A null current passcode always triggers a save, even when s is also null.
		if (current.passcode == null || !current.passcode.equals(s)) {
			current.passcode = s;
			try {
				save();
			} catch (Exception exception) {
			}
		}
	}
    
    public static void setManualSync(Context context, boolean b) {
    	if (current.isManualSync != b) {
    		current.isManualSync = b;
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putBoolean("PH_manualSync", current.isManualSync);
    		editor.commit();
    	}  
    }
    
    public static void setRateDay(Context context, int rateDay) {
    	if (current.rateDay != rateDay) {
    		current.rateDay = rateDay;
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putInt(SP_RATE_DAY, current.rateDay);
    		editor.commit();
    	}  
    }
    
    public static void setBrushOpacity(Context context, int index, int opacity) {
        // No change check; index must be 0 to 10.
        brushOpacities[index] = opacity;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt((new StringBuilder("PH_brushOpacity_")).append(index).toString(), opacity);
        editor.commit();
    }

	public static void setToolplatePortrait(Context context, int i, int j) {
		if (current.toolplateXP != i || current.toolplateYP != j) {
			current.toolplateXP = i;
			current.toolplateYP = j;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("PH_toolplate_x_p", current.toolplateXP);
			editor.putInt("PH_toolplate_y_p", current.toolplateYP);
			editor.commit();
		}
	}
	
	public static void setLocked(boolean flag) {
		// Persisted through the pref file; errors ignored.
		if (current.isLocked != flag) {
			current.isLocked = flag;
			try {
				save();
			} catch (Exception exception) {
			}
		}
	}	

	public static void setPaused(Context context, boolean b) {
		if (current.isPaused != b) {
			current.isPaused = b;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("PH_paused", current.isPaused);
			editor.commit();
		}
	}

	public static boolean hasRemainingQuota() {
		// True when SyncState.shouldSync accepts the current time or pages remain in the quota.
		return SyncState.shouldSync(System.currentTimeMillis()) || pageLimit > 0;
	}	

	// 128-byte block, followed by the scrambled passcode whose length is at byte 28
	private byte[] serialize() {
		// Sized as 128 plus the passcode's UTF-8 length; e.g. "abc" gives 131.
		int i = 128;
		try {
			if (passcode != null)
				i = passcode.getBytes("UTF-8").length + 128;
		} catch (Exception exception1) {
		}
		byte abyte0[] = new byte[i];
		abyte0[7] = (byte) zoomValue;
		abyte0[8] = (byte) toolbarStyle;
		SuperNoteUtils.writeShort(abyte0, 9, (short) stopTime);
		if (isLocked)
			abyte0[11] |= 1;		
		SuperNoteUtils.writeInt(abyte0, 24, sortOrder);
		try {
			if (passcode == null) {
				abyte0[28] = 0;
				return abyte0;
			}
			byte abyte1[] = scramble(passcode.getBytes("UTF-8"));
			// The length is cast to a signed byte; a length whose cast is not positive, e.g. 200
			// which becomes -56, is stored as 0 and no passcode bytes are copied.
			abyte0[28] = (byte) abyte1.length;
			if (abyte0[28] > 0)
				System.arraycopy(abyte1, 0, abyte0, 128, abyte0[28]);
			else
				abyte0[28] = 0;
		} catch (Exception exception) {
		}
		return abyte0;
	}
}
