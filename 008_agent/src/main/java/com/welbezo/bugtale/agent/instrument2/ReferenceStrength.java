package com.welbezo.bugtale.agent.instrument2;

/**
 * A member hash with the context strength the frame code is emitted for.
 */
public interface ReferenceStrength
{
	long getKey();

	/** The value of a Strength. */
	int getStrengthValue();
}
