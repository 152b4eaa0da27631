package com.welbezo.bugtale.service.overmind;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.domino.DominoCensor;
import com.welbezo.bugtale.service.domino.DominoCensoredStringRange;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.StorageOvermindHandler;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.OvermindProto;
import com.welbezo.common.messages.UnobfuscableProto;
import com.welbezo.common.messages.UtilProto;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OvermindSnapshotBundler {
    private static final Logger logger = LoggerFactory.getLogger(OvermindSnapshotBundler.class);
    /**
     * Built once and returned as-is for each matching failure. Each holds only its absence reason
     * and no stored data.
     */
    private static final OvermindProto.POvermindSnapshot OLD_AGENT = createEmpty(OvermindProto.POvermindAbsenceReason.OAR_OLD_AGENT);
    private static final OvermindProto.POvermindSnapshot STORAGE_ERROR = createEmpty(OvermindProto.POvermindAbsenceReason.OAR_STORAGE_ERROR);
    private static final OvermindProto.POvermindSnapshot UNKNOWN_ERROR = createEmpty(OvermindProto.POvermindAbsenceReason.OAR_UNKNOWN_ERROR);
    /**
     * Replaces a string value whose object name matched an identifier. Each element of such a
     * string array gets it too, so the array keeps its length.
     */
    private static final String CENSORED_VALUE = "********";

    public static OvermindProto.POvermindSnapshot from(ServiceFace serviceFace,
                                                       AgentProto.PInternalAddHit internalAddHit) {
        // A hit without overmind data skips censoring, encryption and storage entirely.
        if (!internalAddHit.hasOvermindData()) {
            return OLD_AGENT;
        }
        OvermindProto.PInternalOvermindData internalOvermindData = internalAddHit.getOvermindData();
        // Censoring happens before encryption, so the encrypted bytes handed to storage are built
        // only from the censored tree.
        try {
            // First, we censor the data.
            UnobfuscableProto.POvermindDataUnobfuscated overmindDataUnobfuscated =
                    UnobfuscableProto.POvermindDataUnobfuscated.newBuilder()
                            .setData(toUnobfuscated(internalOvermindData.getData(), serviceFace.getDominoCensor()))
                            .build();
            // Now we encrypt the censored version with the Cryptonite.
            byte[] encryptedOvermindData = ServiceCryptoUtil.encryptMessage(serviceFace.getCryptonite(),
                    overmindDataUnobfuscated);
            // And now we store the encrypted data, filling in the snapshot builder.
            OvermindProto.POvermindSnapshot.Builder overmindSnapshotBuilder =
                    OvermindProto.POvermindSnapshot.newBuilder();
            // putOvermindData both stores the bytes and fills the builder. On false the partly
            // filled builder is dropped and STORAGE_ERROR is returned instead.
            if (!StorageOvermindHandler.create(serviceFace).putOvermindData(overmindSnapshotBuilder, encryptedOvermindData)) {
                return STORAGE_ERROR;
            }

            return overmindSnapshotBuilder.build();
        } catch (Throwable t) {
            // Every Throwable from conversion, encryption or storage ends here. Logging is wrapped
            // as well, so a failing logger cannot escape, and control falls through to
            // UNKNOWN_ERROR.
            try {
                logger.error("Error processing JVM view for snapshot.", t);
            } catch (Throwable e) { }  // Shut the log.
        }

        return UNKNOWN_ERROR;
    }

    private static OvermindProto.POvermindSnapshot createEmpty(OvermindProto.POvermindAbsenceReason absenceReason) {
        return OvermindProto.POvermindSnapshot.newBuilder()
                .setAbsenceReason(absenceReason)
                .build();
    }

    /**
     * Records the identifier string that the censor returned for the object name.
     */
    private static UnobfuscableProto.PDominoCensoredValueDetailsUnobfuscated identifierDominoDetails(
            String identifierMatch) {
        return UnobfuscableProto.PDominoCensoredValueDetailsUnobfuscated.newBuilder()
                .setReason(UnobfuscableProto.PDominoCensoredReasonUnobfuscated.IDENTIFIER)
                .setIdentifierName(identifierMatch)
                .build();
    }

    /**
     * Duplicate names collapse in the set. Matches named email, email and card give two names, so
     * the result is MULTIPATTERN with a count of 2. Matches all named email give PATTERN with the
     * single name email. Both callers pass only non-empty lists.
     */
    private static UnobfuscableProto.PDominoCensoredValueDetailsUnobfuscated patternDominoDetails(
            List<DominoCensoredStringRange> patternMatches) {
        // Collect the distinct pattern names of the matches.
        Collection<String> patternNames = Sets.newHashSet();
        for (DominoCensoredStringRange patternMatch : patternMatches) {
            patternNames.add(patternMatch.getName());
        }

        // Check whether we have a single pattern matching, or multiple ones.
        if (patternNames.size() == 1) {
            return UnobfuscableProto.PDominoCensoredValueDetailsUnobfuscated.newBuilder()
                    .setReason(UnobfuscableProto.PDominoCensoredReasonUnobfuscated.PATTERN)
                    .addPatternName(patternNames.iterator().next())
                    .build();
        }
        return UnobfuscableProto.PDominoCensoredValueDetailsUnobfuscated.newBuilder()
                .setReason(UnobfuscableProto.PDominoCensoredReasonUnobfuscated.MULTIPATTERN)
                .setPatternCount(patternNames.size())
                .build();
    }

    private static UnobfuscableProto.PGenericObjectUnobfuscated.Builder toUnobfuscated(
            UtilProto.PGenericObject genericObject,
            DominoCensor dominoCensor) {
        String objectName = genericObject.getObjectName();
        // Check if this field requires a Domino modification.
        UnobfuscableProto.PDominoCensoredValueDetailsUnobfuscated dominoDetails = null;
        // This per-object flag gates all censoring of this object's own strings. Nested objects
        // are judged by their own flag in the recursive calls below.
        boolean requiresDomino = genericObject.getRequiresDomino();
        if (requiresDomino) {
            // The identifier check uses only the object name, not its values. A non-null match
            // means every string value of this object is fully replaced.
            String identifierMatch = dominoCensor.getIdentifierMatch(objectName);
            if (identifierMatch != null) {
                dominoDetails = identifierDominoDetails(identifierMatch);
            }
        }

        int objectType = genericObject.getObjectType().getNumber();

        UnobfuscableProto.PGenericObjectUnobfuscated.Builder dataBuilder =
                UnobfuscableProto.PGenericObjectUnobfuscated.newBuilder();

        // Set the object name.
        dataBuilder.setObjectName(objectName);
        // Set the object type.
        dataBuilder.setObjectType(UnobfuscableProto.PGenericObjectTypeUnobfuscated.valueOf(objectType));

        // Set the object measurement unit, if any.
        if (genericObject.hasObjectMeasurementUnit()) {
            int measurementUnit = genericObject.getObjectMeasurementUnit().getNumber();
            dataBuilder.setObjectMeasurementUnit(
                    UnobfuscableProto.PGenericObjectMeasurementUnitUnobfuscated.valueOf(measurementUnit));
        }

        // Set long value, if any.
        if (genericObject.hasLongValue()) {
            dataBuilder.setLongValue(genericObject.getLongValue());
        }

        // Set double value, if any.
        if (genericObject.hasDoubleValue()) {
            dataBuilder.setDoubleValue(genericObject.getDoubleValue());
        }

        // Set string value, if any.
        if (genericObject.hasStringValue()) {
            String original = genericObject.getStringValue();
            String value = original;
            // Identifier censoring takes precedence. Pattern ranges are looked for only when the
            // name did not match, and then only the matched ranges are censored.
            if (requiresDomino) {
                if (dominoDetails != null) {
                    // In this case the value is fully censored.
                    value = CENSORED_VALUE;
                } else {
                    // In this case we check for pattern matches to guide our censoring.
                    List<DominoCensoredStringRange> patternMatches = dominoCensor.getPatternsRangeMatches(original);
                    if (!patternMatches.isEmpty()) {
                        value = dominoCensor.getPatternCensoredString(original, patternMatches);
                        dominoDetails = patternDominoDetails(patternMatches);
                    }
                }
            }
            // The original string is kept when the flag is off or when no pattern matched.
            dataBuilder.setStringValue(value);
        }

        // Set bool value, if any.
        if (genericObject.hasBoolValue()) {
            dataBuilder.setBoolValue(genericObject.getBoolValue());
        }

        // Set object value, if any.
        if (genericObject.hasObjectValue()) {
            // The nested object gets its own domino details. This object's details are neither
            // passed down nor merged.
            dataBuilder.setObjectValue(toUnobfuscated(genericObject.getObjectValue(), dominoCensor));
        }

        // Set long array, if any.
        if (genericObject.getLongArrCount() > 0) {
            dataBuilder.addAllLongArr(genericObject.getLongArrList());
        }

        // Set double array, if any.
        if (genericObject.getDoubleArrCount() > 0) {
            dataBuilder.addAllDoubleArr(genericObject.getDoubleArrList());
        }

        // Set string array, if any.
        if (genericObject.getStringArrCount() > 0) {
            if (requiresDomino) {
                if (dominoDetails != null) {
                    // In this case the value is fully censored.
                    for (int i = 0; i < genericObject.getStringArrCount(); i++) {
                        dataBuilder.addStringArr(CENSORED_VALUE);
                    }
                } else {
                    // In this case we check for pattern matches to guide our censoring.
                    List<DominoCensoredStringRange> allPatternMatches = Lists.newArrayList();
                    List<String> censoredStringList = genericObject.getStringArrList();
                    for (String string : censoredStringList) {
                        List<DominoCensoredStringRange> patternMatches = dominoCensor.getPatternsRangeMatches(string);
                        if (patternMatches.isEmpty()) {
                            // Unmatched elements are copied unchanged, which keeps the positions
                            // of the original array.
                            dataBuilder.addStringArr(string);
                        } else {
                            allPatternMatches.addAll(patternMatches);
                            dataBuilder.addStringArr(
                                    dominoCensor.getPatternCensoredString(string, patternMatches));
                        }
                    }

                    // If we matched any pattern, we update the domino details accordingly.
                    if (!allPatternMatches.isEmpty()) {
                        // This replaces any pattern details set earlier from the single string
                        // value of the same object.
                        dominoDetails = patternDominoDetails(allPatternMatches);
                    }
                }
            } else {
                // Without the flag, the array is copied as-is.
                dataBuilder.addAllStringArr(genericObject.getStringArrList());
            }
        }

        // Set bool array, if any.
        if (genericObject.getBoolArrCount() > 0) {
            dataBuilder.addAllBoolArr(genericObject.getBoolArrList());
        }

        // Set object array, if any.
        if (genericObject.getObjectArrCount() > 0) {
            // Each element is converted recursively, applying the same censor.
            for (UtilProto.PGenericObject obj : genericObject.getObjectArrList()) {
                dataBuilder.addObjectArr(toUnobfuscated(obj, dominoCensor));
            }
        }

        // Set object fields, if any.
        if (genericObject.getObjectFieldsCount() > 0) {
            // Fields are converted the same way as object array elements, in their original order.
            for (UtilProto.PGenericObject obj : genericObject.getObjectFieldsList()) {
                dataBuilder.addObjectFields(toUnobfuscated(obj, dominoCensor));
            }
        }

        // Set domino details, if any.
        if (dominoDetails != null) {
            dataBuilder.setDominoDetails(dominoDetails);
        }

        // Returns the builder rather than a built message. The caller passes it to setData, and
        // nested calls pass it to their parent's setters.
        return dataBuilder;
    }
}
