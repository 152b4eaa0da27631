/*
 * Chains the iterators of a list of stream entries into one sequence of class byte arrays. The
 * constructor calls prepareInternalIterator, and so does next once the current inner iterator runs
 * dry. That method walks forward from curStreamIndex, builds an iterator for each entry according
 * to its stream type, and keeps the first one that still has an element. As a result,
 * internalIterator is either null when all streams are done or holds a pending element, which lets
 * hasNext simply ask it.
 */
package com.welbezo.common.discovery.streams;

import com.welbezo.common.discovery.ClassBytesIterator;

import java.util.List;
import java.util.NoSuchElementException;

public class ArrayStreamsIterator implements ClassBytesIterator {
    private List<StreamClassDiscovererEntry> entries;
    /**
     * Index of the next entry to open; it only grows, so each stream is opened at most once per
     * iterator.
     */
    private int curStreamIndex;

    private ClassBytesIterator internalIterator;

    public ArrayStreamsIterator(List<StreamClassDiscovererEntry> entries) {
        this.entries = entries;
        this.curStreamIndex = 0;
        this.internalIterator = null;
        prepareInternalIterator();
    }

    private void prepareInternalIterator() {
        disposeInternalIterator();

        while (curStreamIndex < entries.size()) {
            StreamClassDiscovererEntry curEntry = entries.get(curStreamIndex++);
            ClassBytesIterator streamIterator = getIteratorForStream(curEntry);

            if (streamIterator != null && streamIterator.hasNext()) {
                this.internalIterator = streamIterator;
                return; // We have an iterator to fetch next time
            } else {
                disposeInternalIterator();
            }
        }
    }

    /**
     * An entry whose type is none of the three known values, for example a null type, aborts with
     * UnsupportedOperationException.
     */
    private ClassBytesIterator getIteratorForStream(StreamClassDiscovererEntry entry) {
        if (entry.getType() == StreamsClassDiscoverer.StreamType.JAR) {
            return new JarStreamIterator(entry.getStream());
        } else if (entry.getType() == StreamsClassDiscoverer.StreamType.CLASS) {
            return new ClassStreamIterator(entry.getStream());
        } else if (entry.getType() == StreamsClassDiscoverer.StreamType.CUSTOM) {
            return new CustomStreamIterator(entry.getStream());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean hasNext() {
        return internalIterator != null && internalIterator.hasNext();
    }

    @Override
    public byte[] next() {
        if (hasNext()) {
            byte[] result = internalIterator.next();
            // Advances eagerly once the current stream is exhausted, so hasNext stays accurate and
            // the finished iterator is released before the caller asks again.
            if (!internalIterator.hasNext()) {
                prepareInternalIterator();
            }
            return result;
        } else {
            throw new NoSuchElementException();
        }
    }

    private void disposeInternalIterator() {
        if (internalIterator != null) {
            internalIterator.releaseResources();
            internalIterator = null;
        }
    }

    @Override
    public void releaseResources() {
        disposeInternalIterator();
    }

    // Not relevant for this strategy
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
