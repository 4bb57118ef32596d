/*
 * Checked exception with no fields, messages or constructors of its own.
 */
package com.teltario.supernotepro.sync;

public final class SyncException extends Exception {
}
