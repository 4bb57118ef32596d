/*
 * Another checked exception, also declaring no members, separate from SyncException.
 */
package com.teltario.supernotepro.sync;

public final class SyncFailureException extends Exception {
}
