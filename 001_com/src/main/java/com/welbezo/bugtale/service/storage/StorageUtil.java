/*
 * Static storage helpers: one builds a short text label for storage settings, and the other sends
 * a hybrid storage delete request to the service face named by the request's service ID.
 */
package com.welbezo.bugtale.service.storage;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.storage.handler.StorageDeleteHandler;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.StorageProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageUtil {
    protected static final Logger logger = LoggerFactory.getLogger(StorageUtil.class);

    /**
     * Appends the storage type, then the hybrid hostname in parentheses when hybrid settings are
     * present. For example, a type printing as T with host h1 gives "T (h1)".
     */
    public static String toString(StorageProto.PStorageSettings settings) {
        StringBuilder sb = new StringBuilder();
        sb.append(settings.getStorageType());
        if (settings.hasHybridStorageSettings()) {
            sb.append(" (").append(settings.getHybridStorageSettings().getStorageHostname()).append(")");
        }

        return sb.toString();
    }

    public static void handleHybridStorageDelete(final ServicePushProto.PStorageDeleteRequest deleteRequest) {
        final String serviceId = deleteRequest.getServiceId();
        // The invoker's return value is unused, so both branches return null. Failures in the
        // delete are logged and not rethrown, and a request for an unknown service ID is logged
        // and dropped.
        ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
            @Override
            public Object invoke(ServiceFace serviceFace) {
                try {
                    StorageDeleteHandler.create(serviceFace).delete(deleteRequest);
                } catch (Exception e) {
                    logger.error("Error processing storage server delete request.", e);
                }

                return null;
            }
            
            @Override
            public Object faceNotFound() {
                logger.info("Dropping hybrid delete request for missing face (ID: {}).", serviceId);
                return null;
            }
        });
    }
}
