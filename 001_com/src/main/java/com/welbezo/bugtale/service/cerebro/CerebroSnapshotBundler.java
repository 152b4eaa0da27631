/*
 * Turns the log data an agent attaches to a hit into a snapshot message. The entries are put in
 * order, reversed when the data says so. Each message is censored by pattern, the whole batch is
 * encrypted as one message and handed to storage. The returned snapshot gets the stream id and
 * index, an optional transaction start, the thread name and the entry count. When there is no
 * data, no entries, a storage refusal or any thrown error, one of the shared pre-built snapshots
 * is returned instead. Those carry only an absence reason.
 */
package com.welbezo.bugtale.service.cerebro;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.domino.DominoCensor;
import com.welbezo.bugtale.service.domino.DominoCensoredStringRange;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.handler.StorageCerebroHandler;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.CerebroProto;
import com.welbezo.common.messages.UnobfuscableProto;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CerebroSnapshotBundler {

    private static final Logger logger = LoggerFactory.getLogger(CerebroSnapshotBundler.class);

    /**
     * Built once at class load and returned as shared instances; each holds nothing but its
     * absence reason.
     */
    private static final CerebroProto.PCerebroSnapshot OLD_AGENT = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_OLD_AGENT);
    private static final CerebroProto.PCerebroSnapshot NO_MESSAGES = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_NO_MESSAGES);
    private static final CerebroProto.PCerebroSnapshot STORAGE_ERROR = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_STORAGE_ERROR);
    private static final CerebroProto.PCerebroSnapshot GC_CLEANUP = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_GC_CLEANUP);
    private static final CerebroProto.PCerebroSnapshot NO_PROVIDER = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_NO_PROVIDER);
    private static final CerebroProto.PCerebroSnapshot EXCEPTION_OCCURRED = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_EXCEPTION_OCCURRED);
    private static final CerebroProto.PCerebroSnapshot NO_TRANSACTION = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_NO_TRANSACTION);
    private static final CerebroProto.PCerebroSnapshot UNKNOWN_ERROR = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_UNKNOWN_ERROR);
    private static final CerebroProto.PCerebroSnapshot NOT_SUPPORTED_ERROR = createEmpty(CerebroProto.PCerebroAbsenceReason.CAR_NOT_SUPPORTED_ERROR);

    public static CerebroProto.PCerebroSnapshot from(ServiceFace serviceFace, AgentProto.PInternalAddHit internalAddHit) {
        // Hit data without any log section is reported with the CAR_OLD_AGENT reason.
        if (!internalAddHit.hasCerebroData()) {
            return OLD_AGENT;
        }

        CerebroProto.PInternalCerebroData internalCerebroData = internalAddHit.getCerebroData();
        List<CerebroProto.PInternalCerebroEntry> internalEntries = getOrderedInternalEntries(internalCerebroData);
        CerebroProto.PCerebroAbsenceReason asbenceReason = internalCerebroData.getAbsenceReason();

        // With no entries the agent's own reason picks the matching constant. Any reason not
        // listed here, CAR_OLD_AGENT and CAR_STORAGE_ERROR included, falls to UNKNOWN_ERROR.
        if (internalEntries.isEmpty()) {
            switch (asbenceReason) {
                case CAR_NO_MESSAGES:
                    return NO_MESSAGES;
                case CAR_GC_CLEANUP:
                    return GC_CLEANUP;
                case CAR_NO_PROVIDER:
                    return NO_PROVIDER;
                case CAR_EXCEPTION_OCCURRED:
                    return EXCEPTION_OCCURRED;
                case CAR_NO_TRANSACTION:
                    return NO_TRANSACTION;
                case CAR_NOT_SUPPORTED_ERROR:
                    return NOT_SUPPORTED_ERROR;
                default:
                    return UNKNOWN_ERROR;
            }
        }

        // Catches Throwable so that any failure in converting, censoring, encrypting or storing
        // ends as UNKNOWN_ERROR and never reaches the caller.
        try {
            UnobfuscableProto.PCerebroDataUnobfuscated.Builder cerebroDataUnobfuscatedBuilder = UnobfuscableProto.PCerebroDataUnobfuscated.newBuilder();

            for (CerebroProto.PInternalCerebroEntry internalEntry : internalEntries) {
                int providerOrdinal = internalEntry.getProviderOrdinal();
                long timestamp = internalEntry.getTimestamp();
                int logLevelOrdinal = internalEntry.getLogLevelOrdinal();
                String message = internalEntry.getMessage();

                // The provider and level arrive as integers and are mapped with protobuf's
                // valueOf(int), which gives null for a number with no enum value; the setter then
                // throws into the catch below. The timestamp is stored as a decimal string.
                UnobfuscableProto.PCerebroEntryUnobfuscated.Builder entryBuilder = UnobfuscableProto.PCerebroEntryUnobfuscated.newBuilder()
                        .setProvider(UnobfuscableProto.PCerebroProviderUnobfuscated.valueOf(providerOrdinal))
                        .setTimestamp(Long.toString(timestamp))
                        .setLogLevel(UnobfuscableProto.PXmenLogLevelUnobfuscated.valueOf(logLevelOrdinal))
                        .setThirdPartyLogger(internalEntry.getThirdPartyLogger());

                // Censoring happens here, before encryption, so only the censored text is ever
                // stored.
                addMessage(entryBuilder, message, serviceFace.getDominoCensor());

                // Optional fields are copied only when the agent set them, so an unset value stays
                // unset rather than becoming a default.
                if (internalEntry.hasLoggerName()) {
                    entryBuilder.setLoggerName(internalEntry.getLoggerName());
                }
                if (internalEntry.hasMessageOriginalLength()) {
                    entryBuilder.setMessageOriginalLength(internalEntry.getMessageOriginalLength());
                }

                cerebroDataUnobfuscatedBuilder.addEntries(entryBuilder.build());
            }

            UnobfuscableProto.PCerebroDataUnobfuscated cerebroDataUnobfuscated = cerebroDataUnobfuscatedBuilder.build();

            // All entries are encrypted together as a single message, not one by one.
            byte[] encryptedCerebroData = ServiceCryptoUtil.encryptMessage(serviceFace.getCryptonite(),
                    cerebroDataUnobfuscated);

            CerebroProto.PCerebroSnapshot.Builder cerebroSnapshotBuilder = CerebroProto.PCerebroSnapshot.newBuilder();

            // The storage handler writes its result into the snapshot builder. On a false result
            // the builder is dropped, so STORAGE_ERROR carries no stream fields.
            if (!StorageCerebroHandler.create(serviceFace).putCerebroData(cerebroSnapshotBuilder, encryptedCerebroData)) {
                return STORAGE_ERROR;
            }

            long streamUuidMsb = internalCerebroData.getStreamUuidMsb();
            long streamUuidLsb = internalCerebroData.getStreamUuidLsb();
            long streamIndex = internalCerebroData.getStreamIndex();

            // Rebuilds the stream UUID from the two 64-bit halves the agent sent.
            String streamUuid = new UUID(streamUuidMsb, streamUuidLsb).toString();

            cerebroSnapshotBuilder.setStreamUuid(streamUuid);
            cerebroSnapshotBuilder.setStreamIndex(streamIndex);

            final int entryCount = internalEntries.size();

            if (internalCerebroData.hasStreamTransactionIndex()) {
                long streamTransactionIndex = internalCerebroData.getStreamTransactionIndex();

                // Gives the position in this entry list where the transaction starts. With
                // streamIndex 100, streamTransactionIndex 97 and 10 entries, the length is 3 and
                // the index is 7, so the last 3 entries belong to it. A transaction longer than
                // the list sets no index.
                long transactionLength = streamIndex - streamTransactionIndex;
                if (transactionLength <= entryCount) {
                    int transactionIndex = entryCount - (int)transactionLength;
                    cerebroSnapshotBuilder.setTransactionIndex(transactionIndex);
                }
            }

            if (internalCerebroData.hasThreadName()) {
                String threadName = internalCerebroData.getThreadName();
                cerebroSnapshotBuilder.setThreadName(threadName);
            }

            cerebroSnapshotBuilder.setEntryCount(entryCount);

            return cerebroSnapshotBuilder.build();
        } catch (Throwable t) {
            try {
                logger.error("Error handling Log View data for snapshot.", t);
            } catch (Throwable ignored) {} // logging failures are ignored
            return UNKNOWN_ERROR;
        }
    }

    /**
     * Replaces the parts of the message that match censor patterns. The ranges found by the first
     * call are what the second call masks, so the two calls must stay in this order.
     */
    private static void addMessage(
            UnobfuscableProto.PCerebroEntryUnobfuscated.Builder entryBuilder,
            String message,
            DominoCensor dominoCensor) {
        List<DominoCensoredStringRange> censoredRanges = dominoCensor.getPatternsRangeMatches(message);
        String actualMessage = dominoCensor.getPatternCensoredString(message, censoredRanges);
        entryBuilder.setMessage(actualMessage);
    }

    /**
     * Lists.reverse gives a reversed view without copying. Later code reads the list in this
     * order, so the transaction index counts from its end.
     */
    private static List<CerebroProto.PInternalCerebroEntry> getOrderedInternalEntries(CerebroProto.PInternalCerebroData internalCerebroData) {
        List<CerebroProto.PInternalCerebroEntry> internalEntries = internalCerebroData.getEntriesList();

        if (internalCerebroData.getReversedEntries()) {
            return Lists.reverse(internalEntries);
        } else {
            return internalEntries;
        }
    }

    /**
     * Builds a snapshot whose only field is the given absence reason.
     */
    private static CerebroProto.PCerebroSnapshot createEmpty(CerebroProto.PCerebroAbsenceReason absenceReason) {
        return CerebroProto.PCerebroSnapshot.newBuilder().setAbsenceReason(absenceReason).build();
    }
}
