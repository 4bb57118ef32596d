/*
 * Exposes a readable and writable boolean active state.
 */
package com.teltario.supernotepro.ui;

public interface ActiveToggle {
    boolean isActive();

    void setActive(boolean active);
}
