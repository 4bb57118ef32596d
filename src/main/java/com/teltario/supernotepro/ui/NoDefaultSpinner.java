/*
 * A Spinner that never keeps a selected item; it acts as a picker that reports each chosen index
 * to a ColorIndexListener. setAdapter wraps the adapter in a dynamic proxy handled by
 * SpinnerAdapterHandler. It then forces the internal selection to -1 through reflection on private
 * AdapterView methods, and throws a RuntimeException if those methods cannot be found or invoked.
 * Each setSelection call ends by resetting the selection to -1.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {
    private ColorIndexListener listener;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter((SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(), new Class[]{SpinnerAdapter.class}, new SpinnerAdapterHandler(this, adapter)));
        // Clear the initial selection so that no item is shown as selected.
        try {
            Method method = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", new Class[]{Integer.TYPE});
            method.setAccessible(true);
            method.invoke(this, new Object[]{Integer.valueOf(-1)});
            method = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", new Class[]{Integer.TYPE});
            method.setAccessible(true);
            method.invoke(this, new Object[]{Integer.valueOf(-1)});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setSelectedListener(ColorIndexListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        // A real position is passed to the listener, if one is set, before the selection is
        // cleared again. A position of -1 is ignored.
        if (position != -1 && this.listener != null) {
            this.listener.onColorIndexChanged(position);
        }
        super.setSelection(-1);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The requested position is discarded, and no listener is notified on this path.
        super.setSelection(-1, animate);
    }
}
