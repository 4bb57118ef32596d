/*
 * Consumes every long press on a date-tag row by returning true and does nothing else.
 */
package com.teltario.supernotepro.browser;

import android.view.View;

final class PageLongClickListener2 implements View.OnLongClickListener {
  final DateTagPageAdapter adapter;

  PageLongClickListener2(DateTagPageAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final boolean onLongClick(View view) {
    return true;
  }
}
