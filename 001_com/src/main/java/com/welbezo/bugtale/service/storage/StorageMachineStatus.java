/*
 * Holds a snapshot of one storage machine: a count and byte size for each stored data kind, free
 * disk space, and process and host metrics. The snapshot is read from a JSON object and turned
 * into a protobuf message. The from method reads every field through lenient getters that fall
 * back to a default when a key is absent or holds a value of another type, so a partial or
 * malformed report still yields an instance. toProto copies the fields into a builder and sets the
 * version only when one was present. All fields are final.
 */
package com.welbezo.bugtale.service.storage;

import com.google.common.base.Strings;
import com.welbezo.common.messages.ServiceProto;

import org.json.simple.JSONObject;

public class StorageMachineStatus {

    /**
     * Each data kind has a count and a byte-size pair, and every pair defaults to 0 when it is
     * absent from the JSON.
     */
    private final long hitsCount;
    private final long hitsSizeBytes;

    private final long namersCount;
    private final long namersSizeBytes;

    private final long sourceCodeCount;
    private final long sourceCodeSizeBytes;

    private final long cerebroCount;
    private final long cerebroSizeBytes;

    private final long overmindCount;
    private final long overmindSizeBytes;

    private final long tigersCount;
    private final long tigersSizeBytes;

    private final long freeSpaceLeftBytes;

    /**
     * machineName and pid fall back to N/A, so they are never null when passed to the proto
     * setters.
     */
    private final String machineName;
    private final String pid;
    private final long jvmUpTimeMillis;
    private final long availableProcessors;
    private final double loadAverage;
    private final double processCpuLoad;
    private final long totalRamBytes;
    private final long usedRamBytes;
    private final long heapSizeBytes;
    private final long permGenSizeBytes;
    /**
     * The only field that may stay null. It is read from the JSON key "version", not
     * "storageVersion".
     */
    private final String storageVersion;

    /**
     * Private; instances come only from the from method. The parameter order differs from the
     * field order, and the call in from must match it position by position, because most arguments
     * are longs the compiler cannot tell apart.
     */
    private StorageMachineStatus(long hitsCount, long hitsSizeBytes,
                                 long namersCount, long namersSizeBytes,
                                 long sourceCodeCount, long sourceCodeSizeBytes,
                                 long freeSpaceLeftBytes, String machineName,
                                 String pid, long jvmUpTimeMillis,
                                 long availableProcessors, double loadAverage,
                                 double processCpuLoad, long totalRamBytes,
                                 long usedRamBytes, long heapSizeBytes,
                                 long permGenSizeBytes,
                                 long cerebroCount, long cerebroSizeBytes,
                                 String storageVersion,
                                 long overmindCount, long overmindSizeBytes,
                                 long tigersCount, long tigersSizeBytes) {
        this.hitsCount = hitsCount;
        this.hitsSizeBytes = hitsSizeBytes;
        this.namersCount = namersCount;
        this.namersSizeBytes = namersSizeBytes;
        this.sourceCodeCount = sourceCodeCount;
        this.sourceCodeSizeBytes = sourceCodeSizeBytes;
        this.freeSpaceLeftBytes = freeSpaceLeftBytes;
        this.machineName = machineName;
        this.pid = pid;
        this.jvmUpTimeMillis = jvmUpTimeMillis;
        this.availableProcessors = availableProcessors;
        this.loadAverage = loadAverage;
        this.processCpuLoad = processCpuLoad;
        this.totalRamBytes = totalRamBytes;
        this.usedRamBytes = usedRamBytes;
        this.heapSizeBytes = heapSizeBytes;
        this.permGenSizeBytes = permGenSizeBytes;
        this.cerebroCount = cerebroCount;
        this.cerebroSizeBytes = cerebroSizeBytes;
        this.overmindCount = overmindCount;
        this.overmindSizeBytes = overmindSizeBytes;
        this.tigersCount = tigersCount;
        this.tigersSizeBytes = tigersSizeBytes;
        this.storageVersion = storageVersion;
    }

    /**
     * Reads each key on its own, so one bad value resets only that field. For example,
     * {"hitsCount": 5, "machineName": 7} gives hitsCount 5 and machineName N/A, because the cast
     * of the number 7 to String fails.
     */
    public static StorageMachineStatus from(JSONObject jsonObject) {
        long hitsCount = safeGetLongFromJson(jsonObject, "hitsCount", 0);
        long hitsSizeBytes = safeGetLongFromJson(jsonObject, "hitsSizeBytes", 0);

        long namersCount = safeGetLongFromJson(jsonObject, "namersCount", 0);
        long namersSizeBytes = safeGetLongFromJson(jsonObject, "namersSizeBytes", 0);

        long sourceCodeCount = safeGetLongFromJson(jsonObject, "sourceCodeCount", 0);
        long sourceCodeSizeBytes = safeGetLongFromJson(jsonObject, "sourceCodeSizeBytes", 0);

        long cerebroCount = safeGetLongFromJson(jsonObject, "cerebroCount", 0);
        long cerebroSizeBytes = safeGetLongFromJson(jsonObject, "cerebroSizeBytes", 0);

        long overmindCount = safeGetLongFromJson(jsonObject, "overmindCount", 0);
        long overmindSizeBytes = safeGetLongFromJson(jsonObject, "overmindSizeBytes", 0);

        long tigersCount = safeGetLongFromJson(jsonObject, "tigersCount", 0);
        long tigersSizeBytes = safeGetLongFromJson(jsonObject, "tigersSizeBytes", 0);

        long freeSpaceLeftBytes = safeGetLongFromJson(jsonObject, "freeSpaceLeftBytes", 0);

        String machineName = safeGetStringFromJson(jsonObject, "machineName", "N/A");
        String pid = safeGetStringFromJson(jsonObject, "pid", "N/A");
        long jvmUpTimeMillis = safeGetLongFromJson(jsonObject, "jvmUpTimeMillis", 0);
        long availableProcessors = safeGetLongFromJson(jsonObject, "availableProcessors", 0);
        // The two load figures are read only as Double. With json-simple, a whole number such as 2
        // is held as a Long, fails the Double cast and becomes 0.
        double loadAverage = safeGetDoubleFromJson(jsonObject, "loadAverage", 0);
        double processCpuLoad = safeGetDoubleFromJson(jsonObject, "processCpuLoad", 0);
        long totalRamBytes = safeGetLongFromJson(jsonObject, "totalRamBytes", 0);
        long usedRamBytes = safeGetLongFromJson(jsonObject, "usedRamBytes", 0);
        long heapSizeBytes = safeGetLongFromJson(jsonObject, "heapSizeBytes", 0);
        long permGenSizeBytes = safeGetLongFromJson(jsonObject, "permGenSizeBytes", 0);
        // No default here, so a missing version stays null and toProto leaves the proto field
        // unset.
        String storageVersion = safeGetStringFromJson(jsonObject, "version", null);

        return new StorageMachineStatus(hitsCount, hitsSizeBytes,
                namersCount, namersSizeBytes, sourceCodeCount, sourceCodeSizeBytes,
                freeSpaceLeftBytes, machineName, pid, jvmUpTimeMillis,
                availableProcessors, loadAverage, processCpuLoad,
                totalRamBytes, usedRamBytes, heapSizeBytes, permGenSizeBytes,
                cerebroCount, cerebroSizeBytes, storageVersion,
                overmindCount, overmindSizeBytes, tigersCount, tigersSizeBytes);
    }

    /**
     * Every field except version is set unconditionally. The defaults applied in from ensure the
     * string setters receive non-null values.
     */
    public ServiceProto.PStorageMachineStatus toProto() {
        ServiceProto.PStorageMachineStatus.Builder storageMachineStatusBuilder = ServiceProto.PStorageMachineStatus.newBuilder()
                .setHitsCount(hitsCount)
                .setHitsSizeBytes(hitsSizeBytes)
                .setNamersCount(namersCount)
                .setNamersSizeBytes(namersSizeBytes)
                .setSourceCodeCount(sourceCodeCount)
                .setSourceCodeSizeBytes(sourceCodeSizeBytes)
                .setCerebroCount(cerebroCount)
                .setCerebroSizeBytes(cerebroSizeBytes)
                .setOvermindCount(overmindCount)
                .setOvermindSizeBytes(overmindSizeBytes)
                .setTigersCount(tigersCount)
                .setTigersSizeBytes(tigersSizeBytes)
                .setFreeSpaceLeftBytes(freeSpaceLeftBytes)
                .setMachineName(machineName)
                .setPid(pid)
                .setJvmUpTimeMillis(jvmUpTimeMillis)
                .setAvailableProcessors(availableProcessors)
                .setLoadAverage(loadAverage)
                .setProcessCpuLoad(processCpuLoad)
                .setTotalRamBytes(totalRamBytes)
                .setUsedRamBytes(usedRamBytes)
                .setHeapSizeBytes(heapSizeBytes)
                .setPermGenSizeBytes(permGenSizeBytes);

        // Skips both null and empty strings, so an empty version is also left unset rather than
        // written.
        if (!Strings.isNullOrEmpty(storageVersion)) {
            storageMachineStatusBuilder.setVersion(storageVersion);
        }

        return storageMachineStatusBuilder
                .build();
    }

    /**
     * A non-String value makes the cast throw, which yields the default. A null value or a missing
     * key reaches the default through the null check.
     */
    private static String safeGetStringFromJson(JSONObject jsonObject, String fieldName, String defaultValue) {
        try {
            String value = (String) jsonObject.get(fieldName);
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A missing key makes get return null, and unboxing that null throws NullPointerException,
     * which is caught and gives the default. A value that is not a Long throws ClassCastException
     * and is handled the same way.
     */
    private static long safeGetLongFromJson(JSONObject jsonObject, String fieldName, long defaultValue) {
        try {
            return (Long) jsonObject.get(fieldName);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Works like the long reader: a missing key fails on unboxing and a value not held as Double
     * fails the cast, and both return the default.
     */
    private static double safeGetDoubleFromJson(JSONObject jsonObject, String fieldName, double defaultValue) {
        try {
            return (Double) jsonObject.get(fieldName);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
