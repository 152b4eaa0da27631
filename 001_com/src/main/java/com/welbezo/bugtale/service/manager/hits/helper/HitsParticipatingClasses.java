/*
 * Holds the hits added to a collector in insertion order, each with its own location-to-class-hash
 * map, and can merge all those maps into one.
 */
package com.welbezo.bugtale.service.manager.hits.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.common.messages.AgentProto;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HitsParticipatingClasses implements Iterable<HitParticipatingClasses> {

    private final List<HitParticipatingClasses> overallHitsParticipatingClasses;

    public HitsParticipatingClasses() {
        this.overallHitsParticipatingClasses = Lists.newArrayList();
    }

    public void addHit(final AgentProto.PInternalAddHit addHit, final Map<String, TLongSet> participatingClasses) {
        this.overallHitsParticipatingClasses.add(HitParticipatingClasses.of(addHit, participatingClasses));
    }

    /**
     * Builds a union per location in newly created sets, so no hit's own sets are changed; for
     * example, hits {a:{1,2}} and {a:{2,3}, b:{5}} yield {a:{1,2,3}, b:{5}}. Each entry copies the
     * set collected so far into a fresh one before adding its own hashes.
     */
    public Map<String, TLongSet> collect() {
        final Map<String, TLongSet> collectedMap = Maps.newHashMap();
        for (final HitParticipatingClasses hitParticipatingClasses : this.overallHitsParticipatingClasses) {
            for (final Map.Entry<String, TLongSet> entry : hitParticipatingClasses.getParticipatingClasses().entrySet()) {
                final TLongSet alreadyCollectedSet = collectedMap.get(entry.getKey());
                final TLongSet newSet = new TLongHashSet();
                if (alreadyCollectedSet != null) {
                    newSet.addAll(alreadyCollectedSet);
                }
                newSet.addAll(entry.getValue());
                collectedMap.put(entry.getKey(), newSet);
            }
        }
        return collectedMap;
    }

    @Override
    public Iterator<HitParticipatingClasses> iterator() {
        return this.overallHitsParticipatingClasses.iterator();
    }

    public int size() {
        return this.overallHitsParticipatingClasses.size();
    }

    /**
     * Removes by index size minus one, so calling it on an empty list throws
     * IndexOutOfBoundsException.
     */
    public void removeLast() {
        this.overallHitsParticipatingClasses.remove(this.overallHitsParticipatingClasses.size() - 1);
    }
}
