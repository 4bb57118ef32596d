/*
 * Drop target for moving checked pages within the Pages grid. Every drag event is accepted. On a
 * drop, the touch point is turned into a cell index using fixed cell sizes scaled by
 * AppSettings.scale, and the grid adapter moves the checked pages there. After a successful drag,
 * the grid adapter is rebuilt from the current note, keeping the checked flags and scroll
 * position. After a failed drag, only the adapter's drag state is released.
 */
package com.teltario.supernotepro.browser;

import android.view.DragEvent;
import android.view.View;

import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.common.NoteLock;
import com.teltario.supernotepro.common.NotePage;
import com.teltario.supernotepro.common.NoteStore;

final class PagesDragListener implements View.OnDragListener {

    @SuppressWarnings("hiding")
    private final Pages pages;

    PagesDragListener(final Pages p) {
        pages = p;
    }

    @Override
    public final boolean onDrag(final View v, final DragEvent event) {
        boolean ret = false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                ret = true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                ret = true;
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                ret = true;
                break;
            case DragEvent.ACTION_DROP: {
                // Cells are 170 by 255 units with 5 columns in landscape and 3 in portrait.
                // PagesDragShadowBuilder uses the same values.
                final int col = AppSettings.isLandscape ? 5 : 3;
                final int marginTop = (int) (2 * AppSettings.scale);
                final int marginLeft = (int) ((AppSettings.isLandscape ? 23 : 11) * AppSettings.scale);
                final int paddingLeft = (int) ((AppSettings.isLandscape ? 30 : 20) * AppSettings.scale);
                final int itemHeight = (int) ((AppSettings.isLandscape ? 255 : 255) * AppSettings.scale);
                final int itemWidth = (int) ((AppSettings.isLandscape ? 170 : 170) * AppSettings.scale);

                final float x = event.getX(), y = event.getY();
                final int pos = pages.gridView.getFirstVisiblePosition();
                // delta is the scroll offset of the content: the rows above the first visible item
                // times the row pitch, minus the top of the first child.
                final int delta = (pos / col) * (itemHeight + marginTop)
                        - pages.gridView.getChildAt(0).getTop();
                // Portrait example at scale 1 with delta 0 and y 300: the row pitch is 257, and (0
                // + 300 + 1 - 1) / 257 gives row 1.
                int iy = (int) ((delta + y + marginTop / 2 - 1) / (itemHeight + marginTop));
                iy = iy < 0 ? 0 : iy;
                // Portrait example at scale 1 with x 250: (250 - 20 + 5 - 1) / 181 gives column 1.
                int ix = (int) ((x - paddingLeft + marginLeft / 2 - 1) / (marginLeft + itemWidth));
                // Compares the offset inside the cell with half its width. For x 250 the offset is
                // 250 - 20 - 1 - 181 = 48, which is not more than 85. The pages therefore go
                // before index 1 + 3 * 1 = 4.
                final boolean after = x - paddingLeft - 1 - ix * (marginLeft + itemWidth) > itemWidth / 2;
                pages.gridAdapter.moveChecked(ix + col * iy, after);
                ret = true;
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED:
                // The result is true because the drop branch above returned true.
                if (event.getResult()) {
                    final int pos = pages.gridView.getFirstVisiblePosition();
                    NoteLock.lockUI();
                    try {
                        final NotePage mNotePage = NoteStore.getInstance().findNote(
                                AppSettings.current.currentNoteId);
                        if (mNotePage != null) {
                            // The new adapter is given the old checked array, so the selection
                            // survives the rebuild.
                            pages.gridAdapter = new PageListAdapter(pages, pages,
                                    pages.getSelectedIds(mNotePage), pages.gridAdapter.checked);
                            pages.gridView.setAdapter(pages.gridAdapter);
                            pages.gridView.invalidateViews();
                            // Restores the first visible position captured before the rebuild.
                            pages.gridView.setSelection(pos);
                        }
                    } finally {
                        NoteLock.unlockUI();
                    }
                } else {
                    pages.gridAdapter.releaseDragState();
                    pages.gridView.invalidateViews();
                }
                ret = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                ret = true;
                break;
        }
        return ret;
    }

}
