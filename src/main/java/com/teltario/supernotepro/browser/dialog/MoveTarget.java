/*
 * Immutable pair of a notebook snapshot and an index, handed to MoveToDialog as its targets array.
 */
package com.teltario.supernotepro.browser.dialog;

import com.teltario.supernotepro.common.IdSnapshot;

public final class MoveTarget {
  public final IdSnapshot notebook;
  public final int index;

  public MoveTarget(IdSnapshot notebook, int index) {
    this.notebook = notebook;
    this.index = index;
  }
}
