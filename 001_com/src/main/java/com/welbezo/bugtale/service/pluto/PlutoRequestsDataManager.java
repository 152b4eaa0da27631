package com.welbezo.bugtale.service.pluto;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.intf.bridge.ServiceBridge;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedCollector;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedConverter;
import com.welbezo.bugtale.util.pluto.ExtendedRequestKey;
import com.welbezo.bugtale.util.pluto.HashedDeterminant;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.PlutoProto;
import com.welbezo.common.messages.RequestRulesProto;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.TLongCollection;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages request data fetched from the backend for Pluto,
 * and the encoding of the tiny-keys that come with it.
 *
 * Keys whose data is missing are queued and fetched by a periodic sync task.
 */
public class PlutoRequestsDataManager {

	protected static final Logger logger = LoggerFactory.getLogger(PlutoRequestsDataManager.class);

	// The singleton instance of this class.
	private static volatile PlutoRequestsDataManager instance;

	// The maximum size of the data caches.
	private static final int MAX_DATA_CACHE_SIZE = 500;

	// The maximum size of the pending key collections.
	private static final int MAX_PENDING_DATA_SIZE = 100;

	// Interval (in seconds) that the request data sync task is supposed to run.
	private static final int REQUEST_DATA_EXECUTOR_INTERVAL_SECONDS = 10;

	// The scheduled executor service that regularly fetches the request data of the queued keys.
	private final ScheduledExecutorService getPlutoRequestsDataExecutor;

	// The singleton instance-getter.
	public static PlutoRequestsDataManager getInstance() {
		// Double-checked locking: the field is volatile, so a thread that sees it non-null also
		// sees a fully built instance, and the lock is only taken until the first instance exists.
		if (instance == null) {
			synchronized (PlutoRequestsDataManager.class) {
				if (instance == null) {
					instance = new PlutoRequestsDataManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Tiny-keys of received request data, by full extended request key.
	 */
	private final Cache<ExtendedRequestKey, Long> tinyKeyByExtendedRequestKey = CacheBuilder.newBuilder()
			.maximumSize(MAX_DATA_CACHE_SIZE).build();

	/**
	 * Request data received from the backend, by request key (with an empty determinant).
	 */
	private final Cache<ExtendedRequestKey, PlutoProto.PRequestDataForPluto> requestsDataByRequestKey = CacheBuilder.newBuilder()
			.maximumSize(MAX_DATA_CACHE_SIZE).build();

	/**
	 * Extended request keys whose data is to be requested on the next sync.
	 */
	protected final ConcurrentMap<ExtendedRequestKey, Boolean> keysToRequest = new ConcurrentLinkedHashMap
			.Builder<ExtendedRequestKey, Boolean>()
			.maximumWeightedCapacity(MAX_PENDING_DATA_SIZE)
			.build();

	/**
	 * Requests that the backend reported as archived.
	 */
	protected final ConcurrentMap<ExtendedRequestKey, Boolean> archivedRequests = new ConcurrentHashMap<
			ExtendedRequestKey, Boolean>();

	/**
	 * Map of original tiny-keys to their encoded value.
	 */
	private final Cache<String, String> encodedByOriginalTinyKeys = CacheBuilder.newBuilder()
			.maximumSize(MAX_DATA_CACHE_SIZE)
			.build();

	/**
	 * Map-keys of tiny-keys queued for encoding.
	 */
	protected final ConcurrentMap<String, Boolean> tinyKeysToEncode = new ConcurrentLinkedHashMap
			.Builder<String, Boolean>().
			maximumWeightedCapacity(MAX_PENDING_DATA_SIZE)
			.build();





	// Whether to also keep request data of rethrows.
	protected boolean sendRethrows;

	/**
	 * A zero determinant, used for keys that are not tied to a machine, agent and deployment.
	 */
	protected final HashedDeterminant emptyDeterminant = new HashedDeterminant(0, 0, 0);

	/**
	 * Collector of the class and method names that appear in request data.
	 */
	protected static final U2OMultiplexedCollector u2oCollector = new U2OMultiplexedCollector();

	/**
	 * Converter built from the collected names.
	 */
	protected static final U2OMultiplexedConverter u2oConverter = new U2OMultiplexedConverter(u2oCollector);

	// Private ctor (singleton).
	private PlutoRequestsDataManager() {
		// Start the scheduler that will sync the event data.
		getPlutoRequestsDataExecutor = Executors.newScheduledThreadPool(
				1, TakipiThreadFactory.getThreadFactory("GRDP", "T", true));
		logger.info("Scheduling metrics publisher event data sync task (interval: {} sec).",
				REQUEST_DATA_EXECUTOR_INTERVAL_SECONDS);
		// The first sync runs one interval (10 s) after construction. With a fixed delay, a slow
		// backend call pushes the next run back instead of letting runs pile up. An exception
		// escaping run() would cancel all later runs, which is why run() catches everything.
		getPlutoRequestsDataExecutor.scheduleWithFixedDelay(
				new GetPlutoRequestDataTask(), REQUEST_DATA_EXECUTOR_INTERVAL_SECONDS,
				REQUEST_DATA_EXECUTOR_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Stops the sync task of this instance.
	 */
	public void uninitialize() {
		// shutdownNow interrupts a sync that is in progress. Keys still queued are not fetched by
		// this instance afterwards.
		getPlutoRequestsDataExecutor.shutdownNow();
	}

	/**
	 * Storing the request data for later use.
	 *
	 * @param request The request data.
	 */
	protected void put(PlutoProto.PRequestDataForPluto request) {
		KeyProto.PRequestKey requestKey = request.getRequestKey();
		ExtendedRequestKey dataExtendedRequestKey = ExtendedRequestKey.from(request.getServiceId(), requestKey,
				emptyDeterminant);
		// Data is cached under the empty determinant, so one entry serves every machine, agent and
		// deployment. Only the tiny-key differs per client, and it is kept separately under the
		// full key.
		requestsDataByRequestKey.put(dataExtendedRequestKey, request);
		// Remember the tiny-key under the full extended key, when both are present.
		if (request.hasExtendedRequestKey() && request.hasTinyKey()) {
			ExtendedRequestKey extendedKey = ExtendedRequestKey.from(request);
			tinyKeyByExtendedRequestKey.put(extendedKey, request.getTinyKey());
		}
	}

	/**
	 * Retrieving the request data matching the specified key and service id.
	 * If no data is cached yet, the key is queued for the next sync.
	 *
	 * @param serviceId The request's service id.
	 * @param requestKey The request's key.
	 * @param machineName The name of the client's machine.
	 * @param agentName The name of the client's agent.
	 * @param deploymentName The name of the client's deployment alias.
	 * @return The relevant request's data, may be null.
	 */
	public PlutoProto.PRequestDataForPluto get(String serviceId, KeyProto.PRequestKey requestKey, String machineName, String agentName,
			String deploymentName) {
		long machineHash = ClientNameUtil.getClientNameHash(machineName);
		long agentHash = ClientNameUtil.getClientNameHash(agentName);
		long deploymentHash = ClientNameUtil.getClientNameHash(deploymentName);
		return get(serviceId, requestKey, machineHash, agentHash, deploymentHash);
	}

	/**
	 * Retrieving the request data matching the specified key and service id.
	 * If no data is cached yet, the key is queued for the next sync.
	 *
	 * @param serviceId The request's service id.
	 * @param requestKey The request's key.
	 * @param machineHash The hash of the machine's name.
	 * @param agentHash The hash of the agent's name.
	 * @param deploymentHash The hash of the deployment's name.
	 * @return The relevant request's data, may be null.
	 */
	private PlutoProto.PRequestDataForPluto get(String serviceId, KeyProto.PRequestKey requestKey, long machineHash, long agentHash,
			long deploymentHash) {
		ExtendedRequestKey requestDataMapExtendedKey = ExtendedRequestKey.from(serviceId, requestKey,
				emptyDeterminant);
		// The data is looked up without client names, but a miss queues the full key, so the
		// backend request carries the client hashes the tiny-key is tied to.
		PlutoProto.PRequestDataForPluto requestData = requestsDataByRequestKey.getIfPresent(requestDataMapExtendedKey);
		HashedDeterminant determinant = new HashedDeterminant(machineHash, agentHash, deploymentHash);
		ExtendedRequestKey extendedKey = ExtendedRequestKey.from(serviceId, requestKey, determinant);
		if (requestData == null) {
			// The queue holds at most 100 keys; past that the oldest entries are evicted and only
			// fetched again on a later miss. Repeated misses for the same key keep a single entry.
			keysToRequest.put(extendedKey, true);
			return null;
		}
		// The data map key has no client-name determinant, so the tiny-key is looked up
		// by the full extended key and set on the returned data.
		Long tinyKey = tinyKeyByExtendedRequestKey.getIfPresent(extendedKey);
		if (tinyKey != null) {
			// Protobuf messages are immutable, so this builds a copy. The cached entry keeps
			// whatever tiny-key it arrived with.
			requestData = requestData.toBuilder().setTinyKey(tinyKey).build();
		} else {
			// No tiny-key for this client yet: queue the full key and drop any other client's tiny-key.
			keysToRequest.put(extendedKey, true);
			if (requestData.hasTinyKey()) {
				requestData = requestData.toBuilder().clearTinyKey().build();
			}
		}
		return requestData;
	}

	/**
	 * Queues the requests listed in the update for the next data sync.
	 *
	 * @param updateRequest The update request.
	 */
	public void updateRequests(ServicePushProto.PUpdateServiceRequestsRequest updateRequest) {
		String serviceId = updateRequest.getServiceId();
		for (KeyProto.PRequestKey requestKey : updateRequest.getUpdateServiceRequestsKeysList()) {
			updateRequestData(serviceId, requestKey);
		}
	}

	/**
	 * Queues a single request for the next data sync (with no client-name determinant).
	 *
	 * @param serviceId The id of the request's service.
	 * @param requestKey The request's key.
	 */
	private void updateRequestData(String serviceId, KeyProto.PRequestKey requestKey) {
		ExtendedRequestKey extendedKey = ExtendedRequestKey.from(serviceId, requestKey, emptyDeterminant);
		keysToRequest.put(extendedKey, true);
	}

	/**
	 * Get the converter for class and method names used in request data, or null if it can't be obtained.
	 */
	public SimpleStringConverter getRequestDataU2OConverter() {
		try {
			// Any failure gives null, so callers must handle a null converter.
			return u2oConverter.getConverter();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Checks whether the request was reported as archived.
	 *
	 * @param serviceId The request's service id.
	 * @param requestKey The request's key.
	 * @return Whether the request is archived.
	 */
	public boolean isRequestArchived(String serviceId, KeyProto.PRequestKey requestKey) {
		return archivedRequests.containsKey(ExtendedRequestKey.from(serviceId, requestKey, emptyDeterminant));
	}

	/**
	 * Sets whether to send rethrows or not.
	 *
	 * @param sendRethrows The new value of the flag.
	 */
	public void setSendRethrows(boolean sendRethrows) {
		this.sendRethrows = sendRethrows;
	}

	protected class GetPlutoRequestDataTask implements Runnable {

		@Override
		public void run() {
			try {
				// Works on a snapshot, so keys queued while this run is in progress stay queued
				// for the next run. Each key is dequeued before the backend call. If that call
				// throws, the keys are not re-queued and are only requested again after another
				// miss in get().
				Set<ExtendedRequestKey> extendedKeys = Sets.newHashSet(keysToRequest.keySet());
				Map<String, Collection<PlutoProto.PExtendedRequestKey>> extendedKeyProtos = Maps.newHashMap();
				for (ExtendedRequestKey extendedKey : extendedKeys) {
					String serviceId = extendedKey.getServiceId();
					Collection<PlutoProto.PExtendedRequestKey> keys = extendedKeyProtos.get(serviceId);
					if (keys == null) {
						keys = Lists.newArrayList();
						extendedKeyProtos.put(serviceId, keys);
					}
					keys.add(extendedKey.toProto());
					// Done with this extended key.
					keysToRequest.remove(extendedKey);
				}
				// Nothing queued: no backend call and no converter load in this run, but tiny-keys
				// still queued are encoded.
				if (extendedKeyProtos.isEmpty()) {
					encodeQueuedTinyKeys();
					return;
				}
				logger.info("About to synchronize metrics publisher event data (event keys: {}/{}).",
						extendedKeyProtos.size(), extendedKeys.size());
				ServiceServletProto.PMultiPlutoDataRequest.Builder request = ServiceServletProto.PMultiPlutoDataRequest.newBuilder();
				for (Map.Entry<String, Collection<PlutoProto.PExtendedRequestKey>> entry : extendedKeyProtos.entrySet()) {
					request.addSubRequests(ServiceServletProto.PGetRequestDataForPlutoRequest.newBuilder()
							.setServiceId(entry.getKey())
							.addAllExtendedRequestKeys(entry.getValue()));
				}
				ServiceServletProto.PMultiPlutoDataResponse response = BackendInterface.get().getRequestDataForPluto(request.build());
				for (final ServiceServletProto.PGetRequestDataForPlutoResponse subResponse : response.getSubResponsesList()) {
					final String serviceId = subResponse.getServiceId();
					// Sub-responses for a service id with no face are logged and dropped. Their
					// data is not cached and their tiny-keys are not queued.
					ServiceManager.getInstance().withFace(serviceId, new ServiceManager.FaceInvoker<Object>() {
						@Override
						public Object invoke(ServiceFace serviceFace) {
							logger.info("Metrics publisher event data received (event count: {}).",
									subResponse.getRequestDatasCount());
							for (PlutoProto.PRequestDataForPluto requestData : subResponse.getRequestDatasList()) {
								ExtendedRequestKey dataExtendedRequestKey = ExtendedRequestKey.from(
										requestData.getServiceId(), requestData.getRequestKey(), emptyDeterminant);
								// An archived request is only marked. Data cached earlier for it
								// stays in the cache, and its tiny-key is not queued.
								if (requestData.getIsArchived()) {
									archivedRequests.put(dataExtendedRequestKey, true);
								} else if (!requestData.getIsRethrow() || sendRethrows) {
									archivedRequests.remove(dataExtendedRequestKey);
									PlutoRequestsDataManager.this.put(requestData);
									// Register the request data's names with the u2o collector.
									collectUValues(requestData);
									// Queue the tiny-key for encoding (done at the end of this run).
									if (requestData.hasTinyKey()) {
										queueTinyKeyForEncoding(requestData.getServiceId(), requestData.getTinyKey());
									}
								}
							}
							return null;
						}

						@Override
						public Object faceNotFound() {
							logger.warn("Metrics publisher received event data for unsupported id {}, skipping.",
									serviceId);
							return null;
						}
					});
				}
				// Load the collected values into the converter.
				u2oConverter.loadValues();
				// Encode any queued tiny-keys.
				encodeQueuedTinyKeys();
			} catch (Exception ex) {
				logger.error("Error during metrics publisher event data sync task.", ex);
			}
		}

		/**
		 * Collect the class and method names used in the request data.
		 *
		 * @param requestData The request data from which to collect the names.
		 */
		protected void collectUValues(PlutoProto.PRequestDataForPluto requestData) {
			// The converter is called only to register the names with the collector; its results
			// are not used.
			SimpleStringConverter jarCollector = u2oCollector.getConverter();
			RequestRulesProto.PRequestLocationRule requestLocation = requestData.getLocation();
			jarCollector.convertClassName(requestLocation.getClassName());
			jarCollector.convertMethodName(requestLocation.getMethodName());
			RequestRulesProto.PContextLocationRule requestContext = requestData.getContext();
			jarCollector.convertClassName(requestContext.getClassName());
			jarCollector.convertMethodName(requestContext.getMethodName());
		}
	}

	/**
	 * Queues a tiny-key for encoding.
	 */
	public void queueTinyKeyForEncoding(String serviceId, long tinyKey) {
		// Checked here because numericServiceId would throw on an empty id.
		if (Strings.isNullOrEmpty(serviceId)) {
			logger.warn("Got empty service id for tiny key encoding.");
			return;
		}
		// The same service and tiny-key pair is queued once. The queue is capped at 100 entries,
		// with the oldest evicted.
		tinyKeysToEncode.putIfAbsent(getTinyKeyMapKey(serviceId, tinyKey), true);
	}

	/**
	 * Encode any tiny-keys which are queued for encoding.
	 */
	protected void encodeQueuedTinyKeys() {
		// Nothing to do here.
		if (tinyKeysToEncode.isEmpty()) {
			return;
		}
		TandemProto.PMultiEncodeTinyKeysResponse encodeResponse = ServiceBridge.encodeTinyKeys(splitEncodeRequest());
		// On a null response every key stays queued and is tried again on the next sync.
		if (encodeResponse == null) {
			return;
		}
		for (TandemProto.PEncodeTinyKeysResponse subResponse : encodeResponse.getSubResponsesList()) {
			// The encoder's service key must equal the numeric id parsed from the service id.
			// Otherwise the map key built below matches no queued entry, and that entry is never
			// dequeued.
			int numericServiceId = subResponse.getServiceUniqueKey();
			for (TandemProto.PEncodedTinyKey encodedTinyKey : subResponse.getEncodedTinyKeyList()) {
				// A key encoded as empty stays queued and is sent again on every later run, until
				// it is encoded or evicted.
				if (encodedTinyKey.getEncoded().isEmpty()) {
					logger.warn("Tiny-key {}/{} was not encoded properly (empty); skipping.", numericServiceId,
							encodedTinyKey.getOriginal());
					continue;
				}
				String mapKey = getTinyKeyMapKey(numericServiceId, encodedTinyKey.getOriginal());
				encodedByOriginalTinyKeys.put(mapKey, encodedTinyKey.getEncoded());
				// Only keys that were actually encoded leave the queue.
				tinyKeysToEncode.remove(mapKey);
			}
		}
	}

	/**
	 * Get the encoded representation of a tiny-key, if we can.
	 *
	 * @param serviceId The id of the service to which this tiny-key is relevant.
	 * @param tinyKey The original tiny-key.
	 * @return The encoded key, or null if not available.
	 */
	public String getEncodedTinyKey(String serviceId, long tinyKey) {
		// Expects a service id in the same format as numericServiceId; a null or empty id throws
		// here.
		return encodedByOriginalTinyKeys.getIfPresent(getTinyKeyMapKey(serviceId, tinyKey));
	}

	/**
	 * Group the queued tiny-keys by numeric service id.
	 *
	 * @return A map from numeric service id to the tiny-keys which are to be encoded.
	 */
	private TIntObjectMap<TLongCollection> splitEncodeRequest() {
		TIntObjectMap<TLongCollection> subRequestIds = new TIntObjectHashMap<TLongCollection>();
		for (String key : tinyKeysToEncode.keySet()) {
			// Map keys always have the form "<numeric id>#<tiny-key>", as built below. A negative
			// tiny-key parses too, e.g. "42#-7" gives 42 and -7.
			String[] parts = key.split("#");
			int numericServiceId = Integer.parseInt(parts[0]);
			long tinyKey = Long.parseLong(parts[1]);
			TLongCollection subRequest = subRequestIds.get(numericServiceId);
			if (subRequest == null) {
				subRequest = new TLongArrayList();
				subRequestIds.put(numericServiceId, subRequest);
			}
			subRequest.add(tinyKey);
		}
		return subRequestIds;
	}

	/**
	 * Get the map-key for a tiny-key. Used to lookup encoded versions of tiny-keys.
	 *
	 * @param serviceId The id of the service to which this tiny-key is relevant.
	 * @param tinyKey The tiny-key.
	 * @return The map-key.
	 */
	private String getTinyKeyMapKey(String serviceId, long tinyKey) {
		return getTinyKeyMapKey(numericServiceId(serviceId), tinyKey);
	}

	/**
	 * Get the map-key for a tiny-key. Used to lookup encoded versions of tiny-keys.
	 *
	 * @param numericServiceId The unique numeric id of the service, used by the encoder.
	 * @param tinyKey The tiny-key.
	 * @return The map-key.
	 */
	private String getTinyKeyMapKey(int numericServiceId, long tinyKey) {
		StringBuilder builder = new StringBuilder();
		// Example: service "S42" with tiny-key 7 gives "42#7". Keys built from the string id and
		// from the encoder's numeric id must match exactly for lookups and removal to work.
		builder.append(numericServiceId);
		builder.append('#');
		builder.append(tinyKey);
		return builder.toString();
	}

	/**
	 * Extract the service's unique key (used by the encoder) from the service's id.
	 *
	 * @param serviceId The id of the service to which this tiny-key is relevant.
	 * @return The service's unique numeric key.
	 */
	private int numericServiceId(String serviceId) {
		// Drops the first character, whatever it is, and parses the rest as a decimal int. For
		// example, "S42" gives 42. A non-numeric remainder throws NumberFormatException.
		return Integer.parseInt(serviceId.substring("S".length()));
	}
}
