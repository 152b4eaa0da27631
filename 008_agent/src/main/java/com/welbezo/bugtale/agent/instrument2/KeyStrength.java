/*
 * Pairs a long key with a Strength; the boolean constructor maps true to STRONG and false to WEAK,
 * and isStrong checks for STRONG.
 */
package com.welbezo.bugtale.agent.instrument2;

public final class KeyStrength implements ReferenceStrength
{
	private final long key;
	private final Strength strength;
	
	public KeyStrength(long key, boolean strong)
	{
		this(key, strong ? Strength.STRONG : Strength.WEAK);
	}
	
	public KeyStrength(long key, Strength sx)
	{
		this.key = key;
		this.strength = sx;
	}
	
	public final long getKey()
	{
		return key;
	}
	
	public final int getStrengthValue()
	{
		return this.strength.getValue();
	}
	
	public final boolean isStrong()
	{
		return (strength == Strength.STRONG);
	}
}
