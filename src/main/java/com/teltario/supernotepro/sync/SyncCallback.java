/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.teltario.supernotepro.sync;

public abstract interface SyncCallback {
}
