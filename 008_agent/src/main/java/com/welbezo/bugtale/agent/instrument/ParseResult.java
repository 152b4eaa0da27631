package com.welbezo.bugtale.agent.instrument;

import java.util.List;

/**
 * What RtClassParser.parse found: the collected method hashes (null when none were asked for) and
 * the index of the matched original instruction, or MLPU_INVALID_INSTRUCTION_INDEX.
 */
public class ParseResult {
    public List methodsHashes;
    public int originalInsnIndex;
}
