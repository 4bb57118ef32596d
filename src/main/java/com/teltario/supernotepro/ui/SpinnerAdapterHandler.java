/*
 * Proxy invocation handler that wraps a SpinnerAdapter for a NoDefaultSpinner. A getView call with
 * a negative position gets a text view showing the spinner's prompt. Every other call is forwarded
 * by reflection to the wrapped adapter.
 */
package com.teltario.supernotepro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SpinnerAdapterHandler implements InvocationHandler {
    final NoDefaultSpinner spinner;
    protected SpinnerAdapter adapter;
    protected Method getViewMethod;

    protected SpinnerAdapterHandler(NoDefaultSpinner spinner, SpinnerAdapter adapter) {
        this.spinner = spinner;
        this.adapter = adapter;
        try {
            // Looks up getView once so invoke can match calls with Method.equals. A failed lookup
            // surfaces at construction as an unchecked exception.
            getViewMethod = SpinnerAdapter.class.getMethod("getView", Integer.TYPE, View.class, ViewGroup.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Intercepts getView for a negative position so the spinner shows its prompt; everything else goes to the adapter.
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            // The position check runs only after the method matches, so args[0] is cast to Integer
            // only for getView calls.
            result = method.equals(getViewMethod) && ((Integer) args[0] < 0) ? getView(((Integer) args[0]), (View) args[1], (ViewGroup) args[2]) : method.invoke(adapter, args);

        } catch (InvocationTargetException e) {
            // Unwraps the adapter's own exception so callers see it rather than
            // InvocationTargetException.
            throw e.getTargetException();
        } catch (Exception e) {
            // Other reflection failures, such as IllegalAccessException, are rethrown unchecked.
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * For a negative position, inflates a fresh platform simple_spinner_item each time and sets
     * the spinner prompt as its text; convertView is not reused for it.
     */
    private View getView(int position, View convertView, ViewGroup parent) {


        if (position < 0) {
            LayoutInflater layoutInflator = (LayoutInflater) spinner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView textView = (TextView) layoutInflator.inflate(android.R.layout.simple_spinner_item, parent, false);
            textView.setText(spinner.getPrompt());
            return textView;
        } else {
            return adapter.getView(position, convertView, parent);
        }
    }
}
