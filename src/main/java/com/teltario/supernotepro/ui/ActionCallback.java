/*
 * Callback with a single no-argument method that signals a change.
 */
package com.teltario.supernotepro.ui;

public interface ActionCallback {
   void onChanged();
}
