package com.teltario.supernotepro.util;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * The app's own StaticLayout type: the fallback layout of createStaticLayout, and the instance
 * ContentView puts into DynamicLayout's shared static layout (recognised there by its type).
 */
public class MyStaticLayout extends StaticLayout {

    public MyStaticLayout(CharSequence source, TextPaint paint, int width, Layout.Alignment align,
            float spacingMult, float spacingAdd, boolean includePad) {
        super(source, paint, width, align, spacingMult, spacingAdd, includePad);
    }
}
