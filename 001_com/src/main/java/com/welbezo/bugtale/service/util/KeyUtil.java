/*
 * Converts request keys between the raw form, which carries a loader index and class hash, and the
 * resolved form, which carries a class checksum and/or a jar id looked up through the
 * ClasspathData of the application key's classpath. On request it also builds a second key whose
 * class, method and descriptor strings are mapped through KeysCollector and
 * U2OMultiplexedConverter. Each mapped string goes into a bounded shared cache, so repeated
 * locations skip the converter. If any location of a key fails to resolve, both keys come back
 * null. Keys without jar data can be built with no lookup at all.
 */
package com.welbezo.bugtale.service.util;

import com.google.common.base.Strings;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedCollector;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedConverter;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.StringUtil;

import java.util.concurrent.ConcurrentMap;

public class KeyUtil {
    private static final int MAX_U2O_CACHE_SIZE = 2400;

    /**
     * Shared by all threads. Class names, method names and descriptors live in this one map, keyed
     * by the original string, so equal strings used in different roles share an entry.
     * maximumWeightedCapacity bounds it at MAX_U2O_CACHE_SIZE entries, and the least recently used
     * entries are evicted first.
     */
    private static final ConcurrentMap<String, String> internalU2OCache =
            new ConcurrentLinkedHashMap.Builder<String, String>()
                    .maximumWeightedCapacity(MAX_U2O_CACHE_SIZE).build();

    /**
     * Copies the location fields one to one, with the jar name going into the jarId field. Loader
     * index and class hash are not set, so the result lacks the two fields that
     * getJarIdFromRawLocation and getDemolishedChecksumFromRawLocation require.
     */
    public static KeyProto.PRawRequestLocation createRawRequestLocation(KeyProto.PRequestLocation requestLocation) {
        KeyProto.PRawRequestLocation.Builder output = KeyProto.PRawRequestLocation.newBuilder();

        output.setClassName(requestLocation.getClassName());
        output.setMethodName(requestLocation.getMethodName());
        output.setMethodDesc(requestLocation.getMethodDesc());
        output.setInstructionIndex(requestLocation.getInstructionIndex());
        output.setJarId(requestLocation.getJarName());

        return output.build();
    }

    public static KeyProto.PRawRequestKey createRawRequestKey(KeyProto.PRequestKey requestKey) {
        KeyProto.PRawRequestKey.Builder builder = KeyProto.PRawRequestKey.newBuilder();

        builder.setOrigLocation(createRawRequestLocation(requestKey.getOrigLocation()));

        // The post-filter location is copied only when present; the getter of an unset protobuf
        // message field returns an empty default instance.
        if (requestKey.hasPostFilterLocation()) {
            builder.setPostFilterLocation(createRawRequestLocation(requestKey.getPostFilterLocation()));
        }

        builder.setType(requestKey.getType());
        builder.setRequestHash(requestKey.getRequestHash());
        builder.setStackHash(requestKey.getStackHash());

        return builder.build();
    }

    /**
     * Returns only the first key of the pair, with no second key built. A null result means a
     * location could not be resolved, which can happen only when mustSucceed is false.
     */
    public static KeyProto.PRequestKey createRequestKey(
            AgentPid agentPid,
            KeyProto.PApplicationKey appKey, KeyProto.PRawRequestKey rawRequestKey, boolean mustSucceed) {
        return createRequestKeys(agentPid, appKey, rawRequestKey, mustSucceed, false).getFirst();
    }

    public static Pair<KeyProto.PRequestKey, KeyProto.PRequestKey> createRequestKeys(
            AgentPid agentPid,
            KeyProto.PApplicationKey appKey,
            KeyProto.PRawRequestKey rawRequestKey, boolean mustSucceed, boolean createOKey) {
        final String classpathId = appKey.getClasspathId();
        // Looked up once and shared by both locations of the key.
        final ClasspathData classpathData = ClasspathsManager.getInstance().getClasspathData(classpathId, true, true);
        KeyProto.PRequestKey.Builder requestKeyBuilder = KeyProto.PRequestKey.newBuilder();

        requestKeyBuilder.setType(rawRequestKey.getType());
        requestKeyBuilder.setRequestHash(rawRequestKey.getRequestHash());
        requestKeyBuilder.setStackHash(rawRequestKey.getStackHash());

        // The original location is resolved first. If it is null, the method returns at once and
        // the post-filter location is never looked up.
        KeyProto.PRequestLocation origLocation =
                createRequestLocation(agentPid, classpathData, mustSucceed, rawRequestKey.getOrigLocation(), createOKey);

        if (origLocation == null) {
            return Pair.of(null, null);
        }

        requestKeyBuilder.setOrigLocation(origLocation);

        KeyProto.PRequestKey.Builder requestKeyOBuilder = null;

        if (createOKey) {
            // The clone is taken after type, hashes and original location are set, so the second
            // key inherits them; only its locations are replaced with converted ones.
            requestKeyOBuilder = requestKeyBuilder.clone();

            KeyProto.PRequestLocation origLocationO = convertRequestLocation(origLocation);

            requestKeyOBuilder.setOrigLocation(origLocationO);
        }

        if (rawRequestKey.hasPostFilterLocation()) {
            // The same rule applies here: an unresolved post-filter location discards both keys,
            // not just this field.
            KeyProto.PRequestLocation postFilterLocation =
                    createRequestLocation(agentPid, classpathData, mustSucceed, rawRequestKey.getPostFilterLocation(),
                            createOKey);

            if (postFilterLocation == null) {
                return Pair.of(null, null);
            }

            requestKeyBuilder.setPostFilterLocation(postFilterLocation);

            if (createOKey && requestKeyOBuilder != null) {
                KeyProto.PRequestLocation postFilterLocationO = convertRequestLocation(postFilterLocation);

                requestKeyOBuilder.setPostFilterLocation(postFilterLocationO);
            }
        }

        // For example, with createOKey false and a resolvable key, the pair is (key, null).
        return Pair.of(requestKeyBuilder.build(),
                createOKey && requestKeyOBuilder != null ? requestKeyOBuilder.build() : null);
    }

    private static KeyProto.PRequestLocation createRequestLocation(
            AgentPid agentPid,
            ClasspathData classpathData,
            boolean mustSucceed, KeyProto.PRawRequestLocation rawRequestLocation, boolean shouldCalcJarId) {
        // Starts from the no-jar copy, so the jar name is "" unless it is filled below. The
        // checksum is always looked up first. A jar id is added when shouldCalcJarId is set or the
        // checksum fails StringUtil.isSafe, so a location can end up with a checksum, a jar id, or
        // both.
        KeyProto.PRequestLocation.Builder requestLocation =
                createNoJarRequestLocation(rawRequestLocation).toBuilder();

        final String demolishedChecksum = getDemolishedChecksumFromRawLocation(agentPid, rawRequestLocation,
                classpathData);

        if (StringUtil.isSafe(demolishedChecksum)) {
            requestLocation.setClassChecksum(demolishedChecksum);
        }

        if (shouldCalcJarId || !StringUtil.isSafe(demolishedChecksum)) {
            final String jarId = getJarIdFromRawLocation(agentPid, rawRequestLocation, classpathData, mustSucceed);

            // Only a caller that allows failure gets null; with mustSucceed true, the jar id is
            // set just as getJarId returned it.
            if (!mustSucceed && !StringUtil.isSafe(jarId)) {
                return null;
            }

            requestLocation.setJarName(jarId);
        }

        return requestLocation.build();
    }

    /**
     * Builds a resolved key without any classpath lookup. Every location gets an empty jar name
     * and no checksum, and loader index and class hash are never read, so a raw key missing them
     * does not throw here.
     */
    public static KeyProto.PRequestKey createNoJarRequestKey(KeyProto.PRawRequestKey rawRequestKey) {
        KeyProto.PRequestKey.Builder builder = KeyProto.PRequestKey.newBuilder();

        KeyProto.PRawRequestLocation rawOrigLocation =
                rawRequestKey.getOrigLocation();

        KeyProto.PRequestLocation origLocation = createNoJarRequestLocation(rawOrigLocation);

        builder.setOrigLocation(origLocation);

        if (rawRequestKey.hasPostFilterLocation()) {
            KeyProto.PRawRequestLocation rawPostFilterLocation =
                    rawRequestKey.getPostFilterLocation();

            KeyProto.PRequestLocation postFilterLocation = createNoJarRequestLocation(rawPostFilterLocation);

            builder.setPostFilterLocation(postFilterLocation);
        }

        builder.setType(rawRequestKey.getType());
        builder.setRequestHash(rawRequestKey.getRequestHash());
        builder.setStackHash(rawRequestKey.getStackHash());

        return builder.build();
    }

    /**
     * The empty jar name makes KeysCollector.convert return null for such a location.
     */
    private static KeyProto.PRequestLocation createNoJarRequestLocation(KeyProto.PRawRequestLocation rawRequestLocation) {
        return KeyProto.PRequestLocation
                .newBuilder()
                .setJarName("")
                .setClassName(rawRequestLocation.getClassName())
                .setMethodName(rawRequestLocation.getMethodName())
                .setMethodDesc(rawRequestLocation.getMethodDesc())
                .setInstructionIndex(rawRequestLocation.getInstructionIndex())
                .build();
    }

    private static KeyProto.PRequestLocation convertRequestLocation(
            KeyProto.PRequestLocation requestLocation) {
        // The cache is tried first and the converter path second. Only a non-null converter result
        // is cached, split into three entries. putIfAbsent keeps whichever mapping was stored
        // first when two threads convert the same string.
        KeyProto.PRequestLocation cacheResult = cacheConvertRequestLocation(requestLocation);

        if (cacheResult != null) {
            return cacheResult;
        }

        KeyProto.PRequestLocation dbResult = dbConvertRequestLocation(requestLocation);

        if (dbResult != null) {
            internalU2OCache.putIfAbsent(requestLocation.getClassName(), dbResult.getClassName());
            internalU2OCache.putIfAbsent(requestLocation.getMethodName(), dbResult.getMethodName());
            internalU2OCache.putIfAbsent(requestLocation.getMethodDesc(), dbResult.getMethodDesc());
        }

        return dbResult;
    }

    /// returns null if can't convert, returns PRequestLocation otherwise
    private static KeyProto.PRequestLocation cacheConvertRequestLocation(
            KeyProto.PRequestLocation requestLocation) {
        // A hit needs all three strings mapped to non-empty values. A single missing entry, for
        // instance after eviction, sends the whole location to dbConvertRequestLocation.
        final String classNameO = internalU2OCache.get(requestLocation.getClassName());
        if (Strings.isNullOrEmpty(classNameO)) return null;
        final String methodNameO = internalU2OCache.get(requestLocation.getMethodName());
        if (Strings.isNullOrEmpty(methodNameO)) return null;
        final String methodDescO = internalU2OCache.get(requestLocation.getMethodDesc());
        if (Strings.isNullOrEmpty(methodDescO)) return null;

        KeyProto.PRequestLocation.Builder builder;

        builder = KeyProto.PRequestLocation
                .newBuilder()
                .setJarName(requestLocation.getJarName())
                .setInstructionIndex(requestLocation.getInstructionIndex())
                .setClassName(classNameO)
                .setMethodName(methodNameO)
                .setMethodDesc(methodDescO);

        // Jar name and instruction index are copied unchanged; the checksum is copied only when it
        // is set and passes StringUtil.isSafe.
        if(requestLocation.hasClassChecksum() && StringUtil.isSafe(requestLocation.getClassChecksum())) {
            builder.setClassChecksum(requestLocation.getClassChecksum());
        }

        return builder.build();
    }

    /// if a mistake here occurs, corrupted data (bad obfuscated map) could be put in internal cache
    private static KeyProto.PRequestLocation dbConvertRequestLocation(
            KeyProto.PRequestLocation requestLocation) {
        // Works in two passes over the same location. collect feeds the three strings to the
        // collector's converter, loadValues fills the converter built from that collector, and
        // only then does convert ask it for the mapped strings. A new collector and converter are
        // made on every call.
        U2OMultiplexedCollector u2oCollector = new U2OMultiplexedCollector();

        KeysCollector.collect(requestLocation, u2oCollector);

        U2OMultiplexedConverter u2oConverter =
                new U2OMultiplexedConverter(u2oCollector);

        // Must run between collect and convert.
        u2oConverter.loadValues();

        return KeysCollector.convert(requestLocation, u2oConverter);
    }

    public static String debugAppKey(KeyProto.PApplicationKey appKey) {
        // Joins the service, classpath and main-class ids with '#', so "svc", "cp1" and "Main"
        // give "svc#cp1#Main".
        return debugAppKey(appKey.getServiceId(), appKey.getClasspathId(), appKey.getMainClassId());
    }

    private static String debugAppKey(String serviceId, String classpathId, String mainClassId) {
        return serviceId + "#" + classpathId + "#" + mainClassId;
    }

    private static String getJarIdFromRawLocation(
            AgentPid agentPid,
            KeyProto.PRawRequestLocation rawRequestLocation,
            ClasspathData classpathData, boolean mustExist) {
        // Both helpers throw IllegalStateException when the loader index or class hash is missing.
        // createRequestLocation calls the checksum helper first, so such a raw location fails even
        // when no jar id is needed.
        if (!(rawRequestLocation.hasLoaderIndex() && rawRequestLocation.hasClassHash())) {
            throw new IllegalStateException("RRK doesn't contain enough data");
        }

        long loaderIndex = rawRequestLocation.getLoaderIndex();
        long classHash = rawRequestLocation.getClassHash();

        // mustExist carries the caller's mustSucceed flag through to ClasspathData.getJarId.
        return classpathData.getJarId(agentPid, loaderIndex, classHash, mustExist);
    }

    private static String getDemolishedChecksumFromRawLocation(
            AgentPid agentPid,
            KeyProto.PRawRequestLocation rawRequestLocation,
            ClasspathData classpathData) {
        if (!(rawRequestLocation.hasLoaderIndex() && rawRequestLocation.hasClassHash())) {
            throw new IllegalStateException("RRK doesn't contain enough data");
        }

        long loaderIndex = rawRequestLocation.getLoaderIndex();
        long classHash = rawRequestLocation.getClassHash();

        // Keyed by the same agent, loader index and class hash as the jar id lookup.
        return classpathData.getDemolishedChecksum(agentPid, loaderIndex, classHash);
    }
}
