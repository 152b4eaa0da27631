/*
 * Ranks key strength from NONE (0) to STRONG_AND_PRIORITIZED (6), with each constant's code equal
 * to its declaration position.
 */
package com.welbezo.bugtale.agent.instrument2;

public enum Strength 
{
	NONE(0),
	WEAK_AND_DEPRIORITIZED(1),
	STRONG_AND_DEPRIORITIZED(2),
	WEAK(3),
	WEAK_AND_PRIORITIZED(4),
	STRONG(5),
	STRONG_AND_PRIORITIZED(6);
	
	private final int code;
	
	private Strength(int code)
	{
		this.code = code;
	}
	
	public final int getValue()
	{
		return code;
	}
	
	public static Strength fromValue(int code)
	{
		// fromValue indexes values(), which relies on codes matching positions. For example, 5
		// gives STRONG, while 7 or -1 gives NONE.
		if ((code < 0) || (code >= Strength.values().length))
		{
			return NONE;
		}
		
		return Strength.values()[code];
	}
}
