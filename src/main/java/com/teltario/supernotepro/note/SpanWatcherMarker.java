package com.teltario.supernotepro.note;

/**
 * Marker for the watcher proxies in this package.
 */
interface SpanWatcherMarker {
}
