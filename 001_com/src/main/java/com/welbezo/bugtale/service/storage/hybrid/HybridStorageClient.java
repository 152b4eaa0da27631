/*
 * Wraps a storage connector aimed at the hostname from the hybrid storage settings. Each call is
 * turned into a plain result, such as a boolean, the data, null or "N/A", and errors are logged
 * instead of thrown. Most calls first count a storage call through the service manager, and
 * exceptions and 5xx responses are counted there as storage errors. A 200 response, or a 200 or
 * 404 answer to a ping, marks the shared HybridConnectionTracker as successful, and a good version
 * reply also stores the version there. create normalises the hostname before building the client.
 */
package com.welbezo.bugtale.service.storage.hybrid;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.storage.StorageMachineStatus;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.StorageProto;
import com.welbezo.common.storage.SimpleSearchRecord;
import com.welbezo.common.storage.SimpleSearchResult;
import com.welbezo.common.storage.SimpleStorageRecord;
import com.welbezo.common.storage.StorageRecord;
import com.welbezo.common.storage.StorageRecordList;
import com.welbezo.common.storage.TakipiStorageConnector;
import com.welbezo.common.storage.TakipiStorageConnectorResult;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.StringUtil;

import java.util.Collection;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridStorageClient {

    private static final Logger logger = LoggerFactory.getLogger(HybridStorageClient.class);

    /**
     * Built once per client from the normalised hostname; every request goes through it.
     */
    private final TakipiStorageConnector connector;
    /**
     * Held by reference and shared with the creator, so the success and version stamps written
     * here are visible to other clients and handlers that use the same tracker.
     */
    private final HybridConnectionTracker hybridConnectionTracker;

    private HybridStorageClient(String apiTarget, HybridConnectionTracker hybridConnectionTracker) {
        connector = new TakipiStorageConnector(apiTarget);
        this.hybridConnectionTracker = hybridConnectionTracker;
    }

    /**
     * Returns true only for a 200 response. A non-200 answer returns false without a log line, and
     * a thrown exception is logged with the item size; passing e last lets SLF4J log it as the
     * exception with its stack trace.
     */
    public boolean put(String serviceId, String context, String key, byte[] item) {
        reportStorageCall();
        try {
            int response = connector.put(serviceId, context, key, item);
            return isResponseOK(response);
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server PUT failed (service ID: {}; context: {}; key: {}; " +
                            "item size: {}).",
                    serviceId, context, key, item.length, e);
            return false;
        }
    }

    public byte[] get(String serviceId, String context, String key) {
        reportStorageCall();
        try {
            TakipiStorageConnectorResult<byte[]> result = connector.get(serviceId, context, key);
            if (isResponseOK(result.getResponseCode())) {
                return result.getData();
            }
            // Non-200 answers are logged here with their code, but only codes of 500 and above
            // were counted as errors by isResponseOK.
            logger.error("Storage server GET failed (service ID: {}; context: {}; key: {}; " +
                    "response code: {}).",
                    serviceId, context, key, result.getResponseCode());
            return null;
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server GET failed (service ID: {}; context: {}; key: {}).",
                    serviceId, context, key, e);
            return null;
        }
    }

    /**
     * Looks up by folder and file name rather than by service, context and key, and follows the
     * same return-null-on-failure pattern as get.
     */
    public String simpleGet(String folder, String filename) {
        reportStorageCall();
        try {
            TakipiStorageConnectorResult<String> result =
                    connector.simpleGet(SimpleStorageRecord.from(folder, filename));
            if (isResponseOK(result.getResponseCode())) {
                return result.getData();
            }
            logger.error("Storage server GET failed (folder: {}; file: {}; response code: {}).",
                    folder, filename, result.getResponseCode());
            return null;
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server GET failed (folder: {}; file: {}).", folder, filename, e);
            return null;
        }
    }

    public Pair<String, String> simpleSearch(String folder, String filename,
                                             boolean preventDuplicates) {
        reportStorageCall();
        try {
            TakipiStorageConnectorResult<SimpleSearchResult> result =
                    connector.simpleSearch(SimpleSearchRecord.from(folder, filename, preventDuplicates));
            SimpleSearchResult resultData = result.getData();
            // A 200 with no result body is treated as a failure and logged with its 200 code. On
            // success the pair holds the result's data first and its path second.
            if (isResponseOK(result.getResponseCode()) && resultData != null) {
                return Pair.of(resultData.getData(), resultData.getPath());
            }
            logger.error("Storage server search failed (folder: {}; file: {}; response code: {}).",
                    folder, filename, result.getResponseCode());
            return null;
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server search failed (folder: {}; file: {}).", folder, filename, e);
            return null;
        }
    }

    public boolean delete(String serviceId, String context, String key) {
        reportStorageCall();
        try {
            int response = connector.delete(serviceId, context, key);
            return isResponseOK(response);
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server DELETE failed (service ID: {}; context: {}; key: {}).",
                    serviceId, context, key, e);
            return false;
        }
    }

    public boolean delete(StorageRecord record) {
        return delete(record.getServiceId(), record.getContext(), record.getKey());
    }

    /**
     * Sends all the records in one request. This path counts no storage call and does not count an
     * exception as an error, but a 5xx reply is still counted by isResponseOK.
     */
    public boolean delete(Collection<StorageRecord> records) {
        try {
            int response = connector.delete(new StorageRecordList(records));
            return isResponseOK(response);
        } catch (Exception e) {
            logger.error("Storage server batch DELETE failed.", e);
            return false;
        }
    }

    /**
     * False covers both an absent record and a failed call, since every non-200 answer gives
     * false.
     */
    public boolean exists(String serviceId, String context, String key) {
        reportStorageCall();
        try {
            int response = connector.exists(serviceId, context, key);
            return isResponseOK(response);
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server HEAD failed (service ID: {}; context: {}; key: {}).",
                    serviceId, context, key, e);
            return false;
        }
    }

    /**
     * Uses isPingResponseOK instead of isResponseOK, so a 404 counts as reachable.
     */
    public boolean ping() {
        reportStorageCall();
        try {
            int response = connector.ping();
            return isPingResponseOK(response);
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server ping failed.", e);
            return false;
        }
    }

    /**
     * The connector's JSON is converted into the proto through StorageMachineStatus, and an
     * exception thrown during that conversion is caught below and also gives null.
     */
    public ServiceProto.PStorageMachineStatus getMachineStatus() {
        reportStorageCall();
        try {
            TakipiStorageConnectorResult<JSONObject> result = connector.getMachineStatus();
            if (isResponseOK(result.getResponseCode())) {
                return StorageMachineStatus.from(result.getData()).toProto();
            }
            logger.error("Storage server machine status query failed (response code: {}).",
                    result.getResponseCode());
            return null;
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server machine status query failed.", e);
            return null;
        }
    }

    /**
     * Returns "N/A" on every failure. Only a 200 updates the tracker's version and version check
     * time.
     */
    public String getStorageVersion() {
        final String errorVersion = "N/A";

        reportStorageCall();
        try {
            TakipiStorageConnectorResult<String> result = connector.getStorageVersion();
            int responseCode = result.getResponseCode();
            if (isResponseOK(responseCode)) {
                String storageVersion = result.getData();
                hybridConnectionTracker.updateReportedStorageVersion(storageVersion);
                return storageVersion;
            } else if (responseCode != 404) {
                logger.error("Storage server version query failed (response code: {}).", responseCode);
            }
            return errorVersion;
        } catch (Exception e) {
            reportStorageError();
            logger.error("Storage server version query failed.", e);
            return errorVersion;
        }
    }

    private boolean isResponseOK(int response) {
        return isResponseOK(response, true);
    }

    /**
     * Order matters: a 5xx is reported as an error before the non-200 rejection, and only a 200
     * reaches the tracker. For example, 503 reports an error and returns false, 404 returns false
     * and reports nothing, and 200 stamps the tracker, which the one-argument form always asks
     * for.
     */
    private boolean isResponseOK(int response, boolean markConnectionSuccessful) {
        if (response >= 500) {
            reportStorageError();
        }
        if (response != 200) {
            return false;
        }
        if (markConnectionSuccessful) {
            hybridConnectionTracker.connectionSuccessful();
        }
        return true;
    }

    /**
     * No error is reported for other codes here, so a 5xx answer to a ping returns false without
     * counting a storage error.
     */
    private boolean isPingResponseOK(int response) {
        // For ping calls, we accept 404 response as an "OK" since it means that the storage server
        // answered the call and sent a 404 response back.
        if (response != 200 && response != 404) {
            return false;
        }
        hybridConnectionTracker.connectionSuccessful();
        return true;
    }

    /**
     * Both counters are reached through the ServiceManager singleton at call time rather than
     * through a stored reference.
     */
    private void reportStorageCall() {
        ServiceManager.getInstance().getPlutoManager().reportStorageCall();
    }

    private void reportStorageError() {
        ServiceManager.getInstance().getPlutoManager().reportStorageError();
    }

    /**
     * Only the hostname is read from the settings, and the tracker is passed straight through.
     */
    public static HybridStorageClient create(
            StorageProto.PHybridStorageSettings hybridStorageSettings,
            HybridConnectionTracker hybridConnectionTracker) {
        String storageHostname = hybridStorageSettings.getStorageHostname();
        String fixedHostname = fixHostname(storageHostname);
        return new HybridStorageClient(fixedHostname, hybridConnectionTracker);
    }

    private static String fixHostname(String hostname) {
        // Remove trailing slash if exists.
        String fixedHostname = StringUtil.removeIfTrailing(hostname, "/");

        // If no protocol is set, default to HTTP (or HTTPS if 443 port is used).
        if (!fixedHostname.toLowerCase().matches("^\\w+://.*")) {
            // Only a trailing ":443" picks HTTPS; any other port, or no port at all, gets HTTP.
            String prefix = fixedHostname.endsWith(":443") ? "https://" : "http://";
            fixedHostname = prefix + fixedHostname;
        }

        // If the hostname was changed, we print verbose logging.
        if (ServiceConfigHelper.isVerboseLogging() && !fixedHostname.equals(hostname)) {
            logger.debug("Storage server hostname changed from {} to {}.", hostname, fixedHostname);
        }

        return fixedHostname;
    }
}
