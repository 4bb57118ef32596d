/*
 * Uses the sort spinner position directly as Pages.sortOrder. The grid is rebuilt only when the
 * order actually changes, so choosing the current entry again does nothing.
 */
package com.teltario.supernotepro.browser;

import android.view.View;
import android.widget.AdapterView;

final class SortSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @SuppressWarnings("hiding")
    private final Pages pages;

    SortSpinnerItemSelectedListener(final Pages p) {
        pages = p;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View v, final int pos,
            final long id) {
        if (pages.sortOrder != pos) {
            pages.sortOrder = pos;
            pages.refreshGrid();
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }

}
