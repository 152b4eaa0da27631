/*
 * Pairs a single agent hit with its map from location to class hashes, built only through the
 * package-private factory, so code outside this helper package can read but not create one. Both
 * references are stored as given, without copying, so later changes to the caller's map show
 * through.
 */
package com.welbezo.bugtale.service.manager.hits.helper;

import com.welbezo.common.messages.AgentProto;

import gnu.trove.set.TLongSet;

import java.util.Map;

public class HitParticipatingClasses {

    private final AgentProto.PInternalAddHit hit;
    private final Map<String, TLongSet> participatingClasses;

    private HitParticipatingClasses(final AgentProto.PInternalAddHit hit,
                                    final Map<String, TLongSet> participatingClasses) {
        this.hit = hit;
        this.participatingClasses = participatingClasses;
    }

    public AgentProto.PInternalAddHit getHit() {
        return hit;
    }

    public Map<String, TLongSet> getParticipatingClasses() {
        return participatingClasses;
    }

    static HitParticipatingClasses of(final AgentProto.PInternalAddHit hit,
                                      final Map<String, TLongSet> participatingClasses) {
        return new HitParticipatingClasses(hit, participatingClasses);
    }
}
