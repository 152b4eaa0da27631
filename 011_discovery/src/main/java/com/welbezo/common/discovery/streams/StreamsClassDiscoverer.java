/*
 * Collects input streams, each tagged with how its contents are laid out, and supplies an
 * ArrayStreamsIterator over them as the discoverer's internal iterator. Streams can be added only
 * through the constructors. The per-type iterators later reset each stream to its mark, so mark
 * support is checked when a stream is added.
 */
package com.welbezo.common.discovery.streams;

import com.welbezo.common.discovery.ClassDiscoverer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StreamsClassDiscoverer extends ClassDiscoverer {
    private final List<StreamClassDiscovererEntry> entries = new ArrayList<>();

    public enum StreamType { CLASS, JAR, CUSTOM }

    public StreamsClassDiscoverer() {
        reset();
    }

    public StreamsClassDiscoverer(InputStream stream, StreamType type) {
        this();
        addStream(stream, type);
        reset();
    }

    public StreamsClassDiscoverer(Collection<InputStream> streams, StreamType type) {
        this();
        addStreams(streams, type);
        reset();
    }

    private void addStream(InputStream stream, StreamType type) {
        // A stream without mark support is rejected, and its class is named in the exception
        // message, because the iterators call reset on every stream.
        if (stream.markSupported()) {
            this.entries.add(new StreamClassDiscovererEntry(stream, type));
            reset();
        } else {
            throw new IllegalArgumentException(stream.getClass().toString());
        }
    }

    private void addStreams(Collection<InputStream> streams, StreamType type) {
        for (InputStream stream : streams) {
            addStream(stream, type);
        }
        reset();
    }

    @Override
    protected void createInternalIterator() {
        internalIterator = new ArrayStreamsIterator(entries);
    }
}
