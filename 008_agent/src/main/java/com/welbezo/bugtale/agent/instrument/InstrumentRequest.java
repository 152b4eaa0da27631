/*
 * Carries one instrumentation request: the target method, up to three OpcodeHash patterns with
 * their parameter lists, an instruction index and optional class bytes. Callers build it and add
 * parameter values through the add methods. RtClassParser then reads the package-private getters
 * while parsing.
 */
package com.welbezo.bugtale.agent.instrument;

public class InstrumentRequest {
    private final Class owner;
    private final String methodName;
    private final String methodDesc;
    private final boolean collectHashes;

    private final OpcodeHash primaryHash;
    private final OpcodeHash secondaryHash;
    private final OpcodeHash tertiaryHash;
    private final int insnIndex;
    private final byte[] classBytes;

    public InstrumentRequest(Class owner, String methodName, String methodDesc,
	    int primaryNumOccurrences, int primaryOpcode, int primarySize,
	    int secondaryNumOccurrences, int secondaryOpcode, int secondarySize,
	    int insnIndex,
	    boolean withTertiaryHash, int tertiaryOpcode, int tertiarySize,
	    boolean collectHashes,
	    byte[] classBytes) {
	this.owner = owner;
	this.methodName = methodName;
	this.methodDesc = methodDesc;

	this.primaryHash = new OpcodeHash(primaryNumOccurrences, primaryOpcode, primarySize);
	// A non-positive occurrence count means there is no secondary pattern. The field stays null
	// and its add methods drop values.
	if(secondaryNumOccurrences > 0)
	    secondaryHash = new OpcodeHash(secondaryNumOccurrences, secondaryOpcode, secondarySize);
	else
	    secondaryHash = null;

	// A flag controls the tertiary pattern, and it always counts a single occurrence.
	if(withTertiaryHash)
	    tertiaryHash = new OpcodeHash(1, tertiaryOpcode, tertiarySize);
	else
	    tertiaryHash = null;

	this.insnIndex = insnIndex;
	this.collectHashes = collectHashes;
	// The array is stored as given. RtClassParser loads the owner's class resource instead when it
	// is null or empty.
	this.classBytes = classBytes;
    }

    final Class getOwner() {
	return owner;
    }

    final String getMethodName() {
	return methodName;
    }

    final String getMethodDesc() {
	return methodDesc;
    }

    final OpcodeHash getPrimaryHash() {
	return primaryHash;
    }

    final OpcodeHash getSecondaryHash() {
	return secondaryHash;
    }

    final OpcodeHash getTertiaryHash() {
	return tertiaryHash;
    }

    final int getInsnIndex() {
	return insnIndex;
    }

    final boolean isCollectHashes() {
	return collectHashes;
    }

    final byte[] getClassBytes() {
	return classBytes;
    }

    public void addStringToPrimary(String value) {
    	// The constructor always builds primaryHash, so these null checks only matter for the
    	// secondary and tertiary patterns.
    	if(primaryHash != null) {
    		primaryHash.stringParams().add(value);
    	}
    }

    public void addStringToSecondary(String value) {
    	if(secondaryHash != null) {
    		secondaryHash.stringParams().add(value);
    	}
    }

    public void addStringToTertiary(String value) {
    	if(tertiaryHash != null) {
    		tertiaryHash.stringParams().add(value);
    	}
    }

    /**
     * Values are autoboxed into Long, which OpcodeHash.packParams later unboxes.
     */
    public void addLongToPrimary(long value) {
    	if(primaryHash != null) {
    		primaryHash.primitiveParams().add(value);
    	}
    }

    public void addLongToSecondary(long value) {
    	if(secondaryHash != null) {
    		secondaryHash.primitiveParams().add(value);
    	}
    }

    public void addLongToTertiary(long value) {
    	if(tertiaryHash != null) {
    		tertiaryHash.primitiveParams().add(value);
    	}
    }
}
