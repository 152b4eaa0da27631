/*
 * Pairs a sent UpdateClasspathRequest with the backend's PUpdateClasspathResult. It answers from
 * the request for the service, checksum and entities, and from the result for the classpath key,
 * app key and jar counts. fillEntityJarIds copies the backend's jar keys onto the request's
 * mutable entities by matching each jar's checksum against the hex checksum keys of the map.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.ServiceProto;

import java.util.List;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateClasspathResponse {

    private static final Logger logger = LoggerFactory.getLogger(UpdateClasspathResponse.class);

    private final UpdateClasspathRequest ucpRequest;
    private final ServiceProto.PUpdateClasspathResult internalBackendResponse;

    private UpdateClasspathResponse(UpdateClasspathRequest inUcpRequest, ServiceProto.PUpdateClasspathResult inInternalResponse) {
        ucpRequest = inUcpRequest;
        internalBackendResponse = inInternalResponse;
    }

    public ServiceFace getServiceFace() {
        return ucpRequest.getServiceFace();
    }

    public String classpathKey() {
        return internalBackendResponse.getClasspath().getKey();
    }

    public ServiceProto.PUpdateClasspathResult getInternalBackendResponse() {
        return internalBackendResponse;
    }

    public String getClasspathChecksum() {
        return ucpRequest.getClasspathChecksumHex();
    }

    public SortedMap<String, MutableClasspathEntity> getEntities() {
        return ucpRequest.getEntities();
    }

    public boolean isNewUpdateClasspathNeeded() {
        // For example, 0 new, 2 service-new and 5 ready jars gives true. A result served from the
        // cache lists every jar as ready, so it always gives false.
        return internalBackendResponse.getNewJarsCount() > 0 || internalBackendResponse.getServiceNewJarsCount() > 0;
    }

    public AgentProto.PInternalUpdateClasspathResult toInternalResponse() {
        return AgentProto.PInternalUpdateClasspathResult.newBuilder()
                .setServiceId(ucpRequest.getServiceFace().getServiceId())
                .setAppKey(internalBackendResponse.getAppKey())
                .build();
    }

    /**
     * Lists are applied in the order new, service-new, ready, so a checksum that appears in
     * several lists ends with the key from the last one. Jars without a matching entity are logged
     * and skipped, and entities with no matching jar keep their previous id.
     */
    public static void fillEntityJarIds(SortedMap<String, MutableClasspathEntity> entities, ServiceProto.PUpdateClasspathResult response) {
        final List<ServiceProto.PJar> allJars = Lists.newArrayList();

        allJars.addAll(response.getNewJarsList());
        allJars.addAll(response.getServiceNewJarsList());
        allJars.addAll(response.getReadyJarsList());

        for (ServiceProto.PJar jar : allJars) {
            final String jarChecksum = jar.getChecksum();
            final MutableClasspathEntity entity = entities.get(jarChecksum);

            if (entity == null) {
                logger.warn("Module entity not found: {}.", jarChecksum);
                continue;
            }

            entity.setJarId(jar.getKey());
        }
    }

    public static UpdateClasspathResponse create(UpdateClasspathRequest ucpRequest, ServiceProto.PUpdateClasspathResult internalResponse) {
        return new UpdateClasspathResponse(ucpRequest, internalResponse);
    }
}
