/*
 * Pairs a long barrier with a map from long keys to strings, made through the static factory or
 * taken as the shared EMPTY instance. The map is kept and handed out as the same object, not a
 * copy. toString prints the barrier, then every entry.
 */
package com.welbezo.bugtale.service.zeus.ucp;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

public class ZeusUCPData {
    /**
     * Barrier 0 with an empty map, so it prints as "(barrier: 0) entities: []".
     */
    public static final ZeusUCPData EMPTY = new ZeusUCPData(0, new TLongObjectHashMap<String>());

    private final long barrier;
    private final TLongObjectMap<String> entities;

    private ZeusUCPData(final long barrier, final TLongObjectMap<String> entities) {
        this.barrier = barrier;
        this.entities = entities;
    }

    public long getBarrier() {
        return barrier;
    }

    public TLongObjectMap<String> getEntities() {
        return entities;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append("(barrier: ");
        result.append(this.barrier);
        result.append(") entities: [");

        boolean first = true;

        final TLongObjectIterator<String> iterator = this.entities.iterator();

        while (iterator.hasNext()) {
            // Trove iterators must advance() before key() and value() can read an entry.
            iterator.advance();
            final long _ringId = iterator.key();
            final String _checksumHex = iterator.value();

            // The space goes before every entry but the first, so two entries give "(1:ab) (2:cd)"
            // in hash order.
            if (!first) {
                result.append(" ");
            }

            result.append("(");
            result.append(_ringId);
            result.append(":");
            result.append(_checksumHex);
            result.append(")");

            first = false;
        }

        result.append("]");

        return result.toString();
    }

    public static ZeusUCPData of(final long barrier, final TLongObjectMap<String> entities) {
        return new ZeusUCPData(barrier, entities);
    }
}
