package com.welbezo.bugtale.agent.instrument2;

/**
 * A frame's reference: the hash of its method and the strength resolved for it.
 */
public final class ResolvedReference implements ReferenceStrength {
    private final long key;
    private final Strength strength;

    public ResolvedReference(long key, Strength strength) {
        this.key = key;
        this.strength = strength;
    }

    @Override
    public final long getKey() {
        return key;
    }

    @Override
    public final int getStrengthValue() {
        return strength.getValue();
    }
}
