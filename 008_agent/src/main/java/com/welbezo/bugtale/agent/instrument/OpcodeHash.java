/*
 * Holds one opcode pattern (occurrence count, opcode, size) plus string and long parameters
 * collected in growable lists. packParams copies the lists into arrays. Until it runs, the array
 * accessors return empty arrays, and later additions appear only after it is called again.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.ArrayList;
import java.util.List;

public class OpcodeHash {
	private final int occurrences;
	private final int opcode;
	private final int size;
	private final ArrayList stringParamList;
    private final ArrayList primitiveParamList;
    private String[] packedStrings;
    private long[] packedPrimitives;

	public OpcodeHash(int occurrences, int opcode, int size) {
		this.occurrences = occurrences;
		this.opcode = opcode;
		this.size = size;
		stringParamList = new ArrayList();
        primitiveParamList = new ArrayList();
        packedStrings = new String[0];
        packedPrimitives = new long[0];
	}

	public int numOccurrences() {
		return occurrences;
	}

	public int opcode() {
		return opcode;
	}

	public int size() {
		return size;
	}

	public List stringParams() {
		return stringParamList;
	}

	public List primitiveParams() {
		return primitiveParamList;
	}

	public String[] stringParamsArray() {
		return packedStrings;
	}

	public long[] primitiveParamsArray() {
		return packedPrimitives;
	}

	public void packParams() {
		packedStrings = new String[stringParamList.size()];
		stringParamList.toArray(packedStrings);

    	packedPrimitives = new long[primitiveParamList.size()];
    	int i = 0;
    	// This unboxes each Long added through InstrumentRequest into the packed array.
    	for(Long argPrimitiveValue : (ArrayList<Long>) primitiveParamList)
    	  packedPrimitives[i++] = argPrimitiveValue;
	}
}
