package com.teltario.supernotepro.text;

import android.text.style.StyleSpan;

/**
 * A style span the app set itself, found by NoteTextWatcher through Marker.
 */
public class MyStyleSpan extends StyleSpan implements Marker {

    public MyStyleSpan(int style) {

        super(style);
    }
}
