/*
 * Builds the string that identifies one captured request for throttling. It takes the post-filter
 * code location from a request key and looks up the class's logical checksum for the agent. It
 * then joins eight fields with '#'. HitThrottler hashes this string as its per-request key and
 * rebuilds it from another message shape when a snapshot is reset, so both callers must produce
 * identical field order and separators.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.KeyProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitIdentifiers {

    private static final Logger logger = LoggerFactory.getLogger(HitIdentifiers.class);

    public static String getRequestUniqueIdentifier(AgentProto.PInternalAddHit addHit) {
        return getRequestUniqueIdentifier(addHit.getRequestKey(), new AgentPid(addHit.getAgent()));
    }

    /**
     * Returns null, after logging, in two cases: the location lacks a loader index or class hash,
     * or no checksum is known for that agent, loader index and class hash.
     */
    public static String getRequestUniqueIdentifier(KeyProto.PRawRequestKey requestKey, AgentPid agentPid) {
        final KeyProto.PRawRequestLocation postFilterLocation = requestKey.getPostFilterLocation();

        if (!postFilterLocation.hasLoaderIndex() || !postFilterLocation.hasClassHash()) {
            logger.error("Not enough data in event key for {}.", agentPid);
            return null;
        }

        final long loaderIndex = postFilterLocation.getLoaderIndex();
        final long classHash = postFilterLocation.getClassHash();

        final Long classLogicalChecksum = ZeusManager.getInstance().getChecksum(agentPid, loaderIndex, classHash);
        if (classLogicalChecksum == null) {
            logger.error("Failed retrieving logical checksum for {}/{}/{}.", agentPid, loaderIndex, classHash);
            return null;
        }

        return buildRequestUniqueIdentifier(postFilterLocation.getClassName(),
                postFilterLocation.getMethodName(), postFilterLocation.getMethodDesc(),
                postFilterLocation.getInstructionIndex(), requestKey.getType().getNumber(), classLogicalChecksum,
                requestKey.getRequestHash(), requestKey.getStackHash());
    }

    /**
     * Fields are joined in a fixed order. For example, class "a.B", method "run", desc "()V",
     * instruction 12, type 1, checksum 555, request hash 7 and stack hash 9 give
     * "a.B#run#()V#12#1#555#7#9". Changing the order or separator changes every hash derived from
     * the result.
     */
    public static String buildRequestUniqueIdentifier(String className, String methodName, String methodDesc,
                                                      int instructionIndex, int requestKeyType,
                                                      long logicalChecksum, long reqHash, long stackHash) {
        StringBuilder sb = new StringBuilder();
        sb.append(className);
        sb.append('#');
        sb.append(methodName);
        sb.append('#');
        sb.append(methodDesc);
        sb.append('#');
        sb.append(instructionIndex);
        sb.append('#');
        sb.append(requestKeyType);
        sb.append('#');
        sb.append(logicalChecksum);
        sb.append('#');
        sb.append(reqHash);
        sb.append('#');
        sb.append(stackHash);

        return sb.toString();
    }
}
