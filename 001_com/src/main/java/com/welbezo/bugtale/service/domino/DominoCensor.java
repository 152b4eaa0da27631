/*
 * Holds the current PII redaction settings and matches text against them. updateSettings rebuilds
 * the keyword sets and compiled regex patterns from a settings message. Each field is replaced
 * whole by a new unmodifiable collection through a volatile write, and each lookup reads a field
 * once, so one lookup works against a single consistent collection even while another thread
 * updates the settings. Ranges from getPatternsRangeMatches can be passed to
 * getPatternCensoredString to mask them with asterisks.
 */
package com.welbezo.bugtale.service.domino;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.common.messages.DominoProto;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class that contains operations ("the censor") for easy access
 * to PII redaction settings such as identifiers (keywords) or patterns (regex).
 */
public class DominoCensor {

    private final Logger logger = LoggerFactory.getLogger(DominoCensor.class);

    private volatile Set<String> identifiers = Collections.emptySet();
    private volatile Set<String> allowedIdentifiers;
    private volatile List<Pair<String, Pattern>> patterns = Collections.emptyList();

    public DominoCensor() {
        allowedIdentifiers = Collections.emptySet();
    }

    public void updateSettings(DominoProto.PDominoSettings settings) {
        List<DominoProto.PDominoIdentifier> identifierProtos = settings.getIdentifiersList();
        // Names are lowercased because lookups also lowercase the text, which makes matching
        // case-insensitive; names that differ only in case collapse into one entry.
        Set<String> newIdentifiers = Sets.newHashSetWithExpectedSize(identifierProtos.size());
        for (DominoProto.PDominoIdentifier identifierProto : identifierProtos) {
            newIdentifiers.add(identifierProto.getName().toLowerCase());
        }
        identifiers = Collections.unmodifiableSet(newIdentifiers);

        List<DominoProto.PDominoIdentifier> allowedIdentifierProtos = settings.getAllowedIdentifiersList();
        Set<String> newAllowedIdentifiers = Sets.newHashSetWithExpectedSize(allowedIdentifierProtos.size());
        for (DominoProto.PDominoIdentifier allowedIdentifierProto : allowedIdentifierProtos) {
            newAllowedIdentifiers.add(allowedIdentifierProto.getName().toLowerCase());
        }
        allowedIdentifiers = Collections.unmodifiableSet(newAllowedIdentifiers);

        List<DominoProto.PDominoPattern> patternProtos = settings.getPatternsList();
        List<Pair<String, Pattern>> newPatterns = Lists.newArrayList();
        for (DominoProto.PDominoPattern patternProto : patternProtos) {
            // Inactive patterns are skipped silently. Empty, uncompilable or empty-matching
            // patterns are logged and dropped one by one, so a bad entry never blocks the others.
            if (!patternProto.getIsActive())
                continue;

            String name = patternProto.getName();
            String regex = patternProto.getRegex();

            if (regex.isEmpty()) {
                logger.warn("Dropping PII redaction pattern \"{}\" (pattern is empty).", name);
                continue;
            }

            Pattern pattern;
            try {
                pattern = Pattern.compile(regex);
            } catch (Exception e) {
                logger.error("Error compiling PII redaction pattern \"{}\".", name, e);
                continue;
            }

            // Verifies that the pattern doesn't match the empty string.
            Matcher emptyMatcher = pattern.matcher("");
            // This rejects patterns such as "\d*", which find a match in "" and so could yield
            // zero-length ranges; "\d+" is kept.
            if (emptyMatcher.find()) {
                logger.warn("Dropping PII redaction pattern \"{}\" " +
                        "(pattern \"{}\" matches the empty string).", name, regex);
                continue;
            }

            newPatterns.add(Pair.of(name, pattern));
        }
        patterns = Collections.unmodifiableList(newPatterns);
    }

    public String getIdentifierMatch(String text) {
        return getIdentifierMatch(text, false);
    }

    public String getIdentifierMatch(String text, boolean partialMatch) {
        // The lowercase text is compared against the lowercase identifiers. An exact match returns
        // the lowercased text, not the original.
        String value = text.toLowerCase();
        if (!partialMatch)
            return identifiers.contains(value) ? value : null;

        Set<String> localIdentifiers = identifiers;
        // A partial match returns the first identifier contained in the text; for example,
        // "UserPassword" with {"password"} gives "password". With several matches, which one is
        // returned depends on the set's order.
        for (String identifier : localIdentifiers) {
            if (value.contains(identifier))
                return identifier;
        }
        return null;
    }

    public List<DominoCensoredStringRange> getPatternsRangeMatches(String text) {
        List<Pair<String, Pattern>> localPatterns = patterns;
        List<DominoCensoredStringRange> result = Lists.newArrayList();

        for (Pair<String, Pattern> patternPair : localPatterns) {
            String name = patternPair.getFirst();
            Pattern pattern = patternPair.getSecond();

            Matcher matcher = pattern.matcher(text);
            // Within one pattern the matches do not overlap, but ranges from different patterns
            // can. Results are grouped by pattern, and each end index is exclusive.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                result.add(new DominoCensoredStringRange(name, start, end));
            }
        }
        return result;
    }

    /**
     * Ranges are character indexes into text and must lie within it. Masking keeps the length the
     * same, and overlapping ranges do no harm; for example, "id 1234" with range [3,7) becomes "id
     * ****".
     */
    public String getPatternCensoredString(String text, Collection<DominoCensoredStringRange> patternMatches) {
        if (CollectionUtil.safeIsEmpty(patternMatches)) {
            return text;
        }

        StringBuilder resultBuilder = new StringBuilder().append(text);
        for (DominoCensoredStringRange patternMatch : patternMatches) {
            int startIndex = patternMatch.getStart();
            int endIndex = patternMatch.getEnd();
            for (int i = startIndex; i < endIndex; i++) {
                resultBuilder.setCharAt(i, '*');
            }
        }
        return resultBuilder.toString();
    }
}
