/*
 * Maps logging levels from several numbered logging types onto one common score, and decides
 * whether a message at a given level passes a shared minimum score. c picks a lookup table for
 * each type, and sl runs the level through c and compares the score with the static threshold set
 * by icmll. The name and descriptor constants let generated bytecode call c and sl. Every table
 * sends unknown levels to 0, as c does for unknown types.
 */
package com.welbezo.bugtale.agent.a;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class XLLC {
	
	public final static String CLASS_INTERNAL_NAME = Type.getInternalName(XLLC.class);
	
	public final static String C_METHOD_NAME = "c";
	/**
	 * Descriptors match c(int, int) returning int and sl(int, int) returning boolean.
	 */
	public final static String C_METHOD_DESC = "(II)I";
	
	public final static String SL_METHOD_NAME = "sl";
	public final static String SL_METHOD_DESC = "(II)Z";
	
	public final static int FINEST_LOG_LEVEL= 0;
	public final static int MIN_LOG_LEVEL_NOT_SUPPORTED = -1;
	
	/**
	 * Shared threshold that starts at 0, so every score passes until icmll raises it.
	 */
	private static int minLevel = FINEST_LOG_LEVEL;
	
	// Maps a level of the given logging type to a common score
	public static int c(int loggingType, int level) {
		// Types 6 and 11 share one table. Example: type 2 with level 1 gives 4, type 7 with level
		// 20000 gives 2, and type 12 gives 0 whatever the level.
		switch (loggingType) {
		
			case 1: 
				return toLevelIndex(level);
			
			case 2: 
				return toReverseIndex(level);
			
			case 3: 
				return toCountIndex(level);
			
			case 4: 
				return toHighTierIndex(level);
			
			case 5: 
				return toTierIndex(level);
			
			case 6: 
				return toHundredsIndex(level);
			
			case 7: 
				return toDurationIndex(level);
			
			case 8: 
				return toShortDurationIndex(level);
			
			case 9: 
				return toTenthsIndex(level);
			
			case 10: 
				return toDirectIndex(level);
			
			case 11: 
				return toHundredsIndex(level);
				
			default:
				return FINEST_LOG_LEVEL;
		}
	}
	
	public static void icmll(int minLevel) {
		XLLC.minLevel = minLevel;
	}
	
	public static boolean sl(int loggingType, int level) {
		
		// A level of -1 skips scoring and always passes.
		if (level == MIN_LOG_LEVEL_NOT_SUPPORTED) {
			return true;
		}
		
		int levelScore = c(loggingType, level);
		
		// Example: with the threshold at 3, sl(2, 1) scores 4 and passes, while sl(2, 4) scores 1
		// and fails.
		if (levelScore >= minLevel) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for the scores 0 through 5, which are the scores the tables can produce.
	 */
	public static boolean iVLL(int loggingLevelIndex) {
		
		switch (loggingLevelIndex) {
			case 0: 
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return true;
			
			default:
				return false;
		}
	}
	
	private static int toLevelIndex(int level) {
		
		switch (level) {
		
			case 1: 
				return 0;
			
			case 2: 
				return 1;
			
			case 3: 
				return 2;
			
			case 4: 
				return 3;
				
			case 5: 
				return 4;
				
			case 6: 
				return 5;
				
			default:
				return 0;
		}
	}
	
	private static int toReverseIndex(int level) {

		switch (level) {
		
			case 1: 
				return 4;
			
			case 2: 
				return 3;
			
			case 3: 
				return 2;
			
			case 4: 
				return 1;
			
			default:
				return 0;
		}
	}
	
	/**
	 * Some levels share a score: 1 and 2 both give 0, and 7 and 8 both give 5.
	 */
	private static int toCountIndex(int level) {
		
		switch (level) {
		
			case 1: 
				return 0;
				
			case 2: 
				return 0;
			
			case 3: 
				return 1;
			
			case 4: 
				return 2;
				
			case 5: 
				return 3;
				
			case 6: 
				return 4;
			
			case 7: 
				return 5;
			
			case 8: 
				return 5;
			
			default:
				return 0;
		}
	}
	
	private static int toHighTierIndex(int level) {
		
		switch (level) {
		
			case 300: 
				return 0;
			case 400: 
				return 0;
			case 500: 
				return 0;
				
			case 700: 
				return 1;
			
			case 800: 
				return 2;
				
			case 900: 
				return 3;
				
			case 1000: 
				return 4;
				
			default:
				return 0;
		}
	}
	
	private static int toTierIndex(int level) {
		
		switch (level) {
		
			case 300: 
				return 0;
			case 400: 
				return 0;
			case 500: 
				return 0;
				
			case 700: 
				return 1;
			
			case 800: 
				return 2;
				
			case 900: 
				return 3;
				
			case 1000: 
				return 4;
				
			default:
				return 0;
		}
	}
	
	/**
	 * Scores fall as the level rises: 100 gives 5 and 600 gives 0.
	 */
	private static int toHundredsIndex(int level) {
		
		switch (level) {
			case 100: 
				return 5;
			case 200: 
				return 4;
			case 300: 
				return 3;
			case 400: 
				return 2;
			case 500: 
				return 1;
			case 600: 
				return 0;
			default:
				return 0;
		}
	}
	
	private static int toDurationIndex(int level) {
		
		// Only exact values match, so 15000, for instance, falls to the default 0.
		switch (level) {
			case 5000: 
				return 0;
			case 10000: 
				return 1;
			case 20000: 
				return 2;
			case 30000: 
				return 3;
			case 40000: 
				return 4;
			case 50000: 
				return 5;
			default:
				return 0;
		}
	}
	
	private static int toShortDurationIndex(int level) {
		
		switch (level) {
			case 5000: 
				return 0;
			case 10000: 
				return 1;
			case 20000: 
				return 2;
			case 30000: 
				return 3;
			case 40000: 
				return 4;
			default:
				return 0;
		}
	}
	
	private static int toTenthsIndex(int level) {
		
		switch (level) {
			case 0: 
				return 0;
			case 10: 
				return 1;
			case 20: 
				return 2;
			case 30: 
				return 3;
			case 40: 
				return 4;
			default:
				return 0;
		}
	}
	
	private static int toDirectIndex(int level) {
		
		switch (level) {
			case 0: 
				return 0;
			case 1: 
				return 1;
			case 2: 
				return 2;
			case 3: 
				return 3;
			case 4: 
				return 4;
			default:
				return 0;
		}
	}
}
