package com.teltario.supernotepro.text;

import android.text.style.ForegroundColorSpan;

/**
 * A colour span the app set itself, found by NoteTextWatcher through Marker.
 */
public class MyForegroundColorSpan extends ForegroundColorSpan implements Marker {

    public MyForegroundColorSpan(int color) {

        super(color);
    }
}
