/*
 * Pairs an input stream with the StreamType that tells ArrayStreamsIterator how to read it: as a
 * single class, as a jar, or as length-prefixed records; both fields are fixed at construction.
 */
package com.welbezo.common.discovery.streams;

import java.io.InputStream;

public class StreamClassDiscovererEntry {
    private final InputStream stream;
    private final StreamsClassDiscoverer.StreamType type;

    public StreamClassDiscovererEntry(InputStream stream, StreamsClassDiscoverer.StreamType type) {
        this.stream = stream;
        this.type = type;
    }

    public InputStream getStream() {
        return stream;
    }

    public StreamsClassDiscoverer.StreamType getType() {
        return type;
    }
}
