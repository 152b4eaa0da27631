/*
 * Applies regex-based PII redaction in place to UTF-16LE strings inside a ByteBuffer, using
 * metadata that gives each string's header position and its value position and length. For each
 * string, execute checks that the header's 8-byte details field holds a fixed magic value, decodes
 * the value, gets pattern ranges from DominoCensor and overwrites the matched characters with '*'.
 * It then rewrites the header: a censored-flag byte at offset 0, a reason byte at offset 1 and the
 * details long at offset 2. Because the details replace the magic value, a header that has already
 * been rewritten fails verification.
 */
package com.welbezo.bugtale.service.domino;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.DominoProto;
import com.welbezo.common.util.hash.UniversalHasher;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper helper around a raw buffer that is deemed responsible for
 * applying PII redaction patterns (regex).
 */
public class DominoPostprocessor {

    /**
     * Expected in the details slot of every header that has not been processed yet.
     */
    private static final long STRING_HEADER_MAGIC = -97724382472952572L;
    private static final char CENSORED_CHAR_VALUE = '*';

    private final Logger logger = LoggerFactory.getLogger(DominoPostprocessor.class);

    private final ByteBuffer buffer;
    private final AgentProto.PDominoPostprocessorData data;
    private final DominoCensor dominoCensor;

    public DominoPostprocessor(ByteBuffer buffer,
                               AgentProto.PDominoPostprocessorData data,
                               DominoCensor dominoCensor) {
        this.buffer = buffer;
        this.data = data;
        this.dominoCensor = dominoCensor;
    }

    public void execute() {
        List<AgentProto.PEncodedStringMetadata> stringMetadatas = data.getStringMetadataList();
        logger.info("Starting pattern-based PII redaction (string count: {}).", stringMetadatas.size());

        int totalStringCount = 0;
        int censoredStringCount = 0;
        int censoredRangeCount = 0;
        // Collects the distinct pattern-name hashes across all strings, for the summary log only.
        TLongSet allCensoredDetails = new TLongHashSet();

        for (AgentProto.PEncodedStringMetadata stringMetadata : stringMetadatas) {
            int headerPos = stringMetadata.getHeaderPos();
            // One bad header stops the whole pass. Strings handled before it stay redacted, and
            // later ones are left untouched.
            if (!verifyHeader(headerPos)) {
                logger.error("  Header verification failed at buffer position {}.", headerPos);
                return;
            }
            totalStringCount++;

            int valuePos = stringMetadata.getValuePos();
            int valueLength = stringMetadata.getValueLength();
            // valueLength is a byte count decoded as UTF-16LE, so character index i of the String
            // maps to buffer byte valuePos + 2i.
            String value = readValue(valuePos, valueLength);

            List<DominoCensoredStringRange> censoredRanges = dominoCensor.getPatternsRangeMatches(value);
            // If the string has no censored pattern, simply moves on to the next string.
            if (censoredRanges.isEmpty())
                continue;
            censoredStringCount++;

            writeIsCensored(headerPos, true);
            TLongSet censoredDetails = new TLongHashSet();
            for (DominoCensoredStringRange censoredRange : censoredRanges) {
                if (ServiceConfigHelper.isVerboseLogging())
                    logger.debug("  > Censoring: {}.", censoredRange);

                String patternName = censoredRange.getName();
                int rangeStart = censoredRange.getStart();
                int rangeEnd = censoredRange.getEnd();
                censorValueRange(valuePos, rangeStart, rangeEnd);

                // The details are a 64-bit hash of the pattern name, and the set removes
                // duplicates, so two matches of the same pattern count as one.
                long rangeDetails = UniversalHasher.hash(patternName);
                censoredDetails.add(rangeDetails);
                censoredRangeCount++;
                allCensoredDetails.add(rangeDetails);
            }

            // One distinct pattern is recorded as PATTERN with its hash; several are recorded as
            // MULTIPATTERN with their count. For example, two email matches give PATTERN and
            // hash("email"), while email plus phone gives MULTIPATTERN and 2.
            if (censoredDetails.size() == 1) {
                writeReason(headerPos, DominoProto.PDominoCensoredReason.PATTERN);
                writeDetails(headerPos, censoredDetails.iterator().next());
            }
            else {
                writeReason(headerPos, DominoProto.PDominoCensoredReason.MULTIPATTERN);
                writeDetails(headerPos, censoredDetails.size());
            }

        }
        logger.info("Pattern-based PII redaction complete. "
                        + "Total strings scanned: {}; redacted: {} (ranges: {}; details: {}).",
                totalStringCount, censoredStringCount, censoredRangeCount, allCensoredDetails);
    }

    private boolean verifyHeader(int headerPos) {
        return readDetails(headerPos) == STRING_HEADER_MAGIC;
    }

    private long readDetails(int headerPos) {
        // getLong uses the buffer's current byte order, which censorValueRange restores after each
        // use.
        return buffer.getLong(headerPos + 2);
    }

    private void writeIsCensored(int headerPos, boolean isCensored) {
        buffer.put(headerPos, (byte) (isCensored ? 1 : 0));
    }

    private void writeReason(int headerPos, DominoProto.PDominoCensoredReason reason) {
        buffer.put(headerPos + 1, (byte) reason.getNumber());
    }

    private void writeDetails(int headerPos, long details) {
        buffer.putLong(headerPos + 2, details);
    }

    private String readValue(int valuePos, int valueLength) {
        byte[] valueBytes = new byte[valueLength];
        // The relative get moves the buffer's position; every other access here uses absolute
        // indexes, so this does not affect them.
        buffer.position(valuePos);
        buffer.get(valueBytes);
        try {
            // UTF-16LE is a charset every Java platform must support, so the wrapped exception is
            // not expected in practice.
            return new String(valueBytes, "UTF-16LE");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void censorValueRange(int valuePos, int rangeStart, int rangeEnd) {
        ByteOrder origByteOrder = buffer.order();
        // The byte order is switched to little-endian to match the UTF-16LE encoding and then
        // restored so the header reads and writes keep their order. For example, range [3,5) at
        // valuePos 100 writes '*' at bytes 106 and 108.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Computes the absolute start and end positions in the buffer for the range.
        // We are given the start/end positions in characters, hence each corresponding
        // position is expected to be multiplied by 2.
        int startPos = valuePos + (2 * rangeStart);
        int endPos = valuePos + (2 * rangeEnd);

        // Matcher ranges always have start <= end, so stepping by 2 reaches endPos exactly, and an
        // empty range writes nothing.
        for (int pos = startPos; pos != endPos; pos += 2) {
            buffer.putChar(pos, CENSORED_CHAR_VALUE);
        }
        buffer.order(origByteOrder);
    }
}
