/*
 * Passes the class name, method name and method descriptor of request keys and locations through a
 * SimpleMultiplexedConverter. The collect overloads only feed those strings in and ignore what
 * comes back, so a collector can record them. convert later reads the mapped strings from a
 * converter to build a new location. Raw and resolved keys are handled alike, and the post-filter
 * location is included only when it is set.
 */
package com.welbezo.bugtale.service.util;

import com.google.common.base.Strings;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.util.string.SimpleMultiplexedConverter;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.string.StringUtil;

public class KeysCollector {
    /**
     * The original location and any post-filter location go to the same collector, so one
     * converter can cover the whole key.
     */
    public static void collect(KeyProto.PRawRequestKey rawRequestKey, SimpleMultiplexedConverter collector) {
        collect(rawRequestKey.getOrigLocation(), collector);

        if (rawRequestKey.hasPostFilterLocation()) {
            collect(rawRequestKey.getPostFilterLocation(), collector);
        }
    }

    public static void collect(KeyProto.PRawRequestLocation rawRequestLocation, SimpleMultiplexedConverter collector) {
        // The return values are discarded; these calls matter only for what the converter records.
        SimpleStringConverter u2o = collector.getConverter();

        u2o.convertClassName(rawRequestLocation.getClassName());
        u2o.convertMethodName(rawRequestLocation.getMethodName());
        u2o.convertMethodDesc(rawRequestLocation.getMethodDesc());
    }

    public static void collect(KeyProto.PRequestKey requestKey, SimpleMultiplexedConverter collector) {
        collect(requestKey.getOrigLocation(), collector);

        if (requestKey.hasPostFilterLocation()) {
            collect(requestKey.getPostFilterLocation(), collector);
        }
    }

    public static void collect(KeyProto.PRequestLocation requestLocation, SimpleMultiplexedConverter collector) {
        SimpleStringConverter u2o = collector.getConverter();

        u2o.convertClassName(requestLocation.getClassName());
        u2o.convertMethodName(requestLocation.getMethodName());
        u2o.convertMethodDesc(requestLocation.getMethodDesc());
    }

    public static KeyProto.PRequestLocation convert(
            KeyProto.PRequestLocation requestLocation, SimpleMultiplexedConverter converter) {
        final String jarName = requestLocation.getJarName();

        // A location with no jar name cannot be mapped and yields null, in which case KeyUtil
        // caches nothing.
        if (Strings.isNullOrEmpty(jarName)) {
            return null;
        }

        SimpleStringConverter jarConverter = converter.getConverter();

        // Each of the three strings is mapped on its own; the jar name and instruction index are
        // copied as they are.
        final String classNameO = jarConverter.convertClassName(requestLocation.getClassName());
        final String methodNameO = jarConverter.convertMethodName(requestLocation.getMethodName());
        final String methodDescO = jarConverter.convertMethodDesc(requestLocation.getMethodDesc());

        KeyProto.PRequestLocation.Builder builder;

        builder = KeyProto.PRequestLocation
                .newBuilder()
                .setJarName(jarName)
                .setInstructionIndex(requestLocation.getInstructionIndex())
                .setClassName(classNameO)
                .setMethodName(methodNameO)
                .setMethodDesc(methodDescO);

        // An unset checksum, or one rejected by StringUtil.isSafe, is left out of the new
        // location.
        if (requestLocation.hasClassChecksum() && StringUtil.isSafe(requestLocation.getClassChecksum())) {
            builder.setClassChecksum(requestLocation.getClassChecksum());
        }

        return builder.build();
    }
}
