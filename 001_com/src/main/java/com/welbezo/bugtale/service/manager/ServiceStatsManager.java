/*
 * Takes a service stats report, filters and rewrites the stats of each agent, groups them by
 * service id into one multi-stats request, and sends that request to the backend.
 * reportServiceStats drives the flow. It first fills the request header through
 * initializeServiceStats, then runs sanitizeAgentStats and its per-section helpers on each agent
 * and drops agents left empty. It then wraps each service's agents in a sub-request through its
 * service face, adds hybrid storage stats on the first fragment, and sends only when something is
 * left to send. The static helpers map request keys through a multiplexed converter, and
 * updateAgentsClassChecksums attaches checksums that it looks up in ZeusManager. The logger is the
 * only field, so all per-report state lives in locals of a single call.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.ServiceNotConnectedException;
import com.welbezo.bugtale.service.storage.hybrid.HybridConnectionTracker;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.bugtale.service.util.KeysCollector;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedCollector;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedConverter;
import com.welbezo.common.messages.CryptoProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.MetricProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.StatsProto;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.SimpleMultiplexedConverter;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.versioning.TakipiVersion;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the stats that its service faces collect. Mainly it needs to receive them
 * and send them to the java backend. Along the way it also takes care of class names and method
 * names conversion, and also adds known class checksums to the agents' request identifiers.
 */
public class ServiceStatsManager {

  /**
   * The methods below use it to log warnings for skipped or unreachable data and errors for
   * failures; none of them rethrows.
   */
  protected final Logger logger = LoggerFactory.getLogger(ServiceStatsManager.class);

  /**
   * The request is built in a fixed order: header fields first, then agent sub-requests, then
   * hybrid stats that merge into those sub-requests. Nothing is sent when no sub-request was built
   * and the header carries no internal stats.
   */
  public void
  reportServiceStats(StatsProto.PServiceStats unsanitizedServiceStats) {
    // Create multi stats request
    ServiceServletProto.PMultiStatsRequest.Builder multiStats =
      ServiceServletProto.PMultiStatsRequest.newBuilder();

    // This must run before the send check below, which reads the internal stats it copies. It also
    // sets the first-fragment flag on the outgoing request.
    initializeServiceStats(multiStats, unsanitizedServiceStats);

    // Organize agent stats messages by service id, which is taken from their application key.
    // If a service id is unsupported, it is skipped.
    Map<String, ServiceServletProto.PMultiStatsSubRequest.Builder>
      subRequests = Maps.newHashMap();
    // With no agents this grouping is skipped, but hybrid storage stats can still create
    // sub-requests further down.
    if (unsanitizedServiceStats.getAgentsCount() > 0) {
      // Organize agents stats by service id
      Multimap<String, StatsProto.PAgentStats> agentsMap = HashMultimap.create();
      // HashMultimap keeps each key and value pair only once. Protobuf messages compare by value,
      // so two identical sanitized agent messages for one service id collapse into a single entry.
      for (StatsProto.PAgentStats agentStats : unsanitizedServiceStats.getAgentsList()) {
        String serviceId = agentStats.getAppKey().getServiceId();
        // Agents of service ids without a face are dropped before sanitizing, so no request keys
        // are created for them.
        if (!ServiceManager.getInstance().hasFace(serviceId)) {
          logger.warn("Got agent stats for unsupported service id {}. Skipping.", serviceId);
          continue;
        }
        // A null result means no stats section survived sanitizing, for example an agent whose
        // only section was hit stats with keys that were all not ready.
        StatsProto.PAgentStats sanitizedAgentStats = sanitizeAgentStats(agentStats);

        // Skip if no stats are left after sanitizing.
        if (sanitizedAgentStats == null) {
          continue;
        }

        agentsMap.put(serviceId, sanitizedAgentStats);
      }

      // Create sub requests for each service id.
      for (Map.Entry<String, Collection<StatsProto.PAgentStats>> entry
        : agentsMap.asMap().entrySet()
        ) {
        // asMap yields one entry per service id, so each service gets exactly one sub-request
        // holding all of its agents.
        final String serviceId = entry.getKey();
        final Collection<StatsProto.PAgentStats> agentsStats = entry.getValue();

        // withFace calls invoke when the face is found and faceNotFound otherwise. Only invoke
        // stores a sub-request, so if the face disappears after the hasFace check above, that
        // service's agents are dropped with an error log.
        ServiceManager.getInstance().withFace(serviceId,
                                              new ServiceManager.FaceInvoker<Object>() {
                                                @Override
                                                public Object invoke(ServiceFace serviceFace) {
                                                  ServiceServletProto.PMultiStatsSubRequest
                                                    .Builder subRequest =
                                                    ServiceServletProto.PMultiStatsSubRequest
                                                      .newBuilder().setServiceId(serviceId)
                                                      .addAllAgents(agentsStats);

                                                  // The map is an effectively final local captured by
                                                  // the anonymous invoker, which is how the
                                                  // sub-request gets back out of the callback.
                                                  subRequests.put(serviceId, subRequest);
                                                  return null;
                                                }

                                                @Override
                                                public Object faceNotFound() {
                                                  logger.error("Failed getting service face {} " +
                                                               "when reporting stats.", serviceId);
                                                  return null;
                                                }
                                              }
        );
      }
    }

    // In case of hybrid storage, send hybrid storage stats: last hybrid connection time and last
    // storage version that it updated.
    if (unsanitizedServiceStats.getIsFirstFragment()) {
      // This runs only on the first fragment and covers every hybrid-storage face, including faces
      // whose agents sent nothing.
      for (ServiceFace serviceFace: ServiceManager.getInstance().allFaces()) {
        if (!serviceFace.isHybridStorage()) {
          continue;
        }

        // Shadowing the loop variable is harmless here: invoke receives the face that withFace
        // resolves.
        ServiceManager.getInstance().withFace(serviceFace, new ServiceManager.FaceInvoker<Object>() {
          @Override
          public Object invoke(ServiceFace serviceFace) {
            HybridConnectionTracker hybridConnectionTracker = serviceFace
              .getHybridConnectionTracker();

            // The last successful connection time is always set, while the storage version is set
            // only when it is neither null nor empty.
            final StatsProto.PHybridStorageStats.Builder storageStatsBuilder =
              StatsProto.PHybridStorageStats.newBuilder()
              .setLastHybridConnection(hybridConnectionTracker.getLastSuccessfulConnectionTime());

            String version = hybridConnectionTracker.getLastReportedStorageVersion();
            if (!Strings.isNullOrEmpty(version)) {
              storageStatsBuilder.setHybridStorageVersion(version);
            }

            String serviceId = serviceFace.getServiceId();
            ServiceServletProto.PMultiStatsSubRequest.Builder subRequest = subRequests
              .get(serviceId);

            // A service with hybrid storage but no agent stats gets a sub-request of its own. For
            // example, hybrid service "B" with no agents yields a sub-request holding service id
            // "B" and only the hybrid stats.
            if (subRequest == null) {
              subRequest = ServiceServletProto.PMultiStatsSubRequest.newBuilder()
                .setServiceId(serviceId);

              subRequests.put(serviceId, subRequest);
            }

            subRequest.setHybridStorageStats(storageStatsBuilder);
            return null;
          }

          // A missing face here is skipped silently, unlike in the agent path above.
          @Override
          public Object faceNotFound() {
            return null;
          }
        });
      }
    }

    // Add sub requests to multi stats request.
    for (ServiceServletProto.PMultiStatsSubRequest.Builder subRequest : subRequests.values()) {
      // Sub-requests are added in HashMap iteration order, not in the order the agents arrived.
      multiStats.addSubRequests(subRequest);
    }

    // Example: a later fragment whose agents all belonged to unsupported services and which
    // carries no internal stats produces no sub-request, so nothing is sent.
    if (multiStats.getSubRequestsCount() > 0 ||
      multiStats.hasInternalStats()) {
      // Send
      sendStatsToBackend(multiStats);
    }
  }

  /**
   * Builds the request, optionally logs its size, and sends it. A not-connected error is logged as
   * a warning without a stack trace, and any other exception, including a build failure, is logged
   * as an error. No exception reaches the caller, so a failed send is simply lost.
   */
  private void sendStatsToBackend(
    ServiceServletProto.PMultiStatsRequest.Builder multiStatsBuilder) {

    try {
      ServiceServletProto.PMultiStatsRequest multiStats = multiStatsBuilder.build();
      if (ServiceConfigHelper.isVerboseStats()) {
        logStats(multiStats);
      }
      BackendInterface.get().serviceStats(multiStats);
    }
    catch (ServiceNotConnectedException e) {
      logger.warn("Can't report stats to backend: {}.", e.getMessage());
    }
    catch (Exception e) {
      logger.error("Error reporting stats to backend.", e);
    }
  }

  /**
   * The size is the serialized byte size of the whole request. The agent count is summed over all
   * sub-requests, and sub-requests that hold only hybrid stats add zero.
   */
  private void logStats(ServiceServletProto.PMultiStatsRequest stats) {
    int size = stats.getSerializedSize();
    int agentsCount = 0;
    for (ServiceServletProto.PMultiStatsSubRequest subRequest : stats.getSubRequestsList()) {
      agentsCount += subRequest.getAgentsCount();
    }

    logger.info("SSM: Sending to Backend (size: {}) (agents: {})",
      size, agentsCount);
  }

  /**
   * Works in two passes. The first gathers the request keys of every request entry into a single
   * converter and loads it once. The second converts each entry with that converter. Entries whose
   * key cannot be converted are left out of the result instead of failing the whole message.
   */
  protected StatsProto.PNewRelicStatsInfo
  unsanitizeNewRelicInfo(StatsProto.PNewRelicStatsInfo newRelicInfo) {
    StatsProto.PNewRelicStatsInfo.Builder unsanitizedBuilder =
      StatsProto.PNewRelicStatsInfo.newBuilder();

    // Build a converter from all the new relic request keys
    U2OMultiplexedConverter u2o = collectNewRelicInfoData(newRelicInfo);

    for (StatsProto.PNewRelicRequestStatsInfo requestStatsInfo :
         newRelicInfo.getRequestsInfoList()) {
      StatsProto.PNewRelicRequestStatsInfo unsanitizedRequestStatsInfo =
        unsanitizeRequestStatsInfo(requestStatsInfo, u2o);

      if (unsanitizedRequestStatsInfo != null) {
        unsanitizedBuilder.addRequestsInfo(unsanitizedRequestStatsInfo);
      }
    }

    return unsanitizedBuilder.build();
  }

  /**
   * Starts from a full copy of the entry and replaces only its request key, so every other field
   * passes through unchanged. It returns null when the key conversion fails.
   */
  private StatsProto.PNewRelicRequestStatsInfo
  unsanitizeRequestStatsInfo(StatsProto.PNewRelicRequestStatsInfo requestStatsInfo,
                             U2OMultiplexedConverter u2o) {
    StatsProto.PNewRelicRequestStatsInfo.Builder unsanitizedBuilder =
      StatsProto.PNewRelicRequestStatsInfo.newBuilder(requestStatsInfo);

    KeyProto.PRequestKey convertedRequestKey =
      unsanitizeRequestKey(requestStatsInfo.getRequestKey(), u2o);

    if (convertedRequestKey == null) {
      return null;
    }

    unsanitizedBuilder.setRequestKey(convertedRequestKey);
    return unsanitizedBuilder.build();
  }

  /**
   * Collecting all keys before loadValues means the converter is loaded once for the whole batch
   * rather than once per request entry.
   */
  private U2OMultiplexedConverter
  collectNewRelicInfoData(StatsProto.PNewRelicStatsInfo newRelicInfo) {
    U2OMultiplexedCollector collector = new U2OMultiplexedCollector();

    for (StatsProto.PNewRelicRequestStatsInfo requestStatsInfo :
         newRelicInfo.getRequestsInfoList()) {
      KeysCollector.collect(requestStatsInfo.getRequestKey(), collector);
    }

    U2OMultiplexedConverter result = new U2OMultiplexedConverter(collector);
    result.loadValues();
    return result;
  }

  /**
   * Builds a new key from only the fields set below: converted locations plus the type, request
   * hash and stack hash copied as they are. Any other field of the input key is not carried over,
   * and a null from either location conversion makes the whole key null.
   */
  private static KeyProto.PRequestKey
  unsanitizeRequestKey(KeyProto.PRequestKey requestKey,
                       SimpleMultiplexedConverter multiplexedConverter) {

    KeyProto.PRequestKey.Builder output = KeyProto.PRequestKey.newBuilder();
    final KeyProto.PRequestLocation convertedOrigLocation =
      unsanitizeRequestLocation(requestKey.getOrigLocation(), multiplexedConverter);

    if (convertedOrigLocation == null) {
      return null;
    }

    output.setOrigLocation(convertedOrigLocation);

    // post filter location
    if (requestKey.hasPostFilterLocation()) {
      final KeyProto.PRequestLocation convertedPostFilterLocation =
        unsanitizeRequestLocation(requestKey.getPostFilterLocation(), multiplexedConverter);

      if (convertedPostFilterLocation == null) {
        return null;
      }

      output.setPostFilterLocation(convertedPostFilterLocation);
    }

    output.setType(requestKey.getType());

    output.setRequestHash(requestKey.getRequestHash());

    output.setStackHash(requestKey.getStackHash());

    return output.build();
  }

  /**
   * The jar name and instruction index are copied as they are, while the class name, method name
   * and method descriptor go through the string converter. An empty jar name returns null, which
   * propagates up through the key and removes the whole request entry.
   */
  private static KeyProto.PRequestLocation
  unsanitizeRequestLocation(KeyProto.PRequestLocation requestLocation,
                            SimpleMultiplexedConverter multiplexedConverter) {

    String jarName = requestLocation.getJarName();
    if (jarName.isEmpty()) {
      return null;
    }

    // The converter is fetched once per location and reused for all three name conversions.
    SimpleStringConverter converter = multiplexedConverter.getConverter();
    KeyProto.PRequestLocation.Builder output = KeyProto.PRequestLocation.newBuilder();

    output.setJarName(jarName);

    output.setClassName(converter.convertClassName(requestLocation.getClassName()));

    output.setMethodName(converter.convertMethodName(requestLocation.getMethodName()));

    output.setMethodDesc(converter.convertMethodDesc(requestLocation.getMethodDesc()));

    output.setInstructionIndex(requestLocation.getInstructionIndex());

    // The checksum is copied only when set, so an unset checksum stays unset instead of taking the
    // field's default value.
    if (requestLocation.hasClassChecksum()) {
      output.setClassChecksum(requestLocation.getClassChecksum());
    }

    return output.build();
  }

  /**
   * Copies the header fields from the incoming report, adds this daemon's identifiers, and stamps
   * the report time with the local clock in milliseconds at the moment of building.
   */
  private void initializeServiceStats(ServiceServletProto.PMultiStatsRequest.Builder
                                        sanitizedServiceStats,
                                      StatsProto.PServiceStats unsanitizedServiceStats) {

    sanitizedServiceStats.setIsFirstFragment(unsanitizedServiceStats.getIsFirstFragment());

    if (unsanitizedServiceStats.hasServicePid()) {
      sanitizedServiceStats.setServicePid(unsanitizedServiceStats.getServicePid());
    }

    sanitizedServiceStats.setDaemonUuid(ServiceManager.getInstance().getDaemonUuid());
    sanitizedServiceStats.setDaemonUniqueHash(ServiceManager.getInstance().getDaemonUniqueHash());
    sanitizedServiceStats.setReportTime(System.currentTimeMillis());

    // The service versions and installation time go out only with the first fragment, and each
    // version only when VersionManager returns a non-null value.
    if (unsanitizedServiceStats.getIsFirstFragment()) {
      TakipiVersion bootstrapVersion = VersionManager.getInstance().getBootstrapVersion();
      TakipiVersion nativeVersion = VersionManager.getInstance().getNativeVersion();
      TakipiVersion javaVersion = VersionManager.getInstance().getJavaVersion();

      if (bootstrapVersion != null) {
        sanitizedServiceStats.setServiceBootstrapVersion(bootstrapVersion.toString());
      }

      if (nativeVersion != null) {
        sanitizedServiceStats.setServiceNativeVersion(nativeVersion.toString());
      }

      if (javaVersion != null) {
        sanitizedServiceStats.setServiceJavaVersion(javaVersion.toString());
      }

      if (unsanitizedServiceStats.hasServiceInstallationTime()) {
        sanitizedServiceStats.setServiceInstallationTime(unsanitizedServiceStats
          .getServiceInstallationTime());
      }
    }

    // Set internal stats.
    if (unsanitizedServiceStats.hasInternalStats()) {
      // The internal stats are rewritten rather than copied, so the fragment rule and the
      // machine-name handling apply before they are sent.
      sanitizedServiceStats.setInternalStats(sanitizeInternalServiceStats(
        unsanitizedServiceStats.getInternalStats(),
        unsanitizedServiceStats.getIsFirstFragment()
      ));
    }

    if (unsanitizedServiceStats.hasStatsMetadata()) {
      sanitizedServiceStats.setStatsMetadata(unsanitizedServiceStats.getStatsMetadata());
    }
  }

  /**
   * System stats are kept only in the first fragment. For example, if the second fragment of a
   * report carries system stats, they are cleared here and the rest of the internal stats go out
   * unchanged.
   */
  private StatsProto.PInternalServiceStats sanitizeInternalServiceStats(
    StatsProto.PInternalServiceStats unsanitizedInternalServiceStats,
    boolean isFirstFragment) {

    StatsProto.PInternalServiceStats.Builder internalStats = unsanitizedInternalServiceStats
      .toBuilder();

    if (!isFirstFragment) {
      internalStats.clearSystemStats();
    }

    sanitizeInternalStatsMachineData(internalStats);

    return internalStats.build();
  }

  /**
   * An empty machine name falls back to the service name from ServiceManager. The machine client
   * name is set only when buildLClientName returns non-null, and any existing value is left as it
   * was otherwise.
   */
  private void sanitizeInternalStatsMachineData(StatsProto.PInternalServiceStats.Builder
                                                  internalStats) {
    String machineName = internalStats.getMachineName();
    if (machineName.isEmpty()) {
      machineName = ServiceManager.getInstance().getServiceNameSafely();
    }

    KeyProto.PLClientName machineClientName = ClientNameUtil.buildLClientName(machineName);
    if (machineClientName != null) {
      internalStats.setMachineClientName(machineClientName);
    }
  }

  /**
   * Builds a new agent message instead of editing the input, so only the fields copied here or by
   * the helpers below reach the backend. It returns null when none of the stats sections checked
   * at the end survived.
   */
  private StatsProto.PAgentStats
  sanitizeAgentStats(StatsProto.PAgentStats unsanitizedAgentStats) {

    // counts the events whose request key could not be created yet
    int nonReadyRequestKeys = 0;

    StatsProto.PAgentStats.Builder sanitizedAgentStats = StatsProto.PAgentStats.newBuilder();

    KeyProto.PApplicationKey appKey = unsanitizedAgentStats.getAppKey();
    sanitizedAgentStats.setAppKey(appKey);

    sanitizedAgentStats.setAgentKey(unsanitizedAgentStats.getAgentKey());

    // The not-ready counts from hit stats and invocation stats are summed, so one info line covers
    // the whole agent.
    nonReadyRequestKeys += sanitizeHitStats(appKey, unsanitizedAgentStats, sanitizedAgentStats);

    nonReadyRequestKeys += sanitizeInvStats(appKey, unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeGCStats(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeJNIHangoutStats(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeSesameStats(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeAgentName(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeAgentMachineName(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeDeploymentName(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeAgentAnalytics(unsanitizedAgentStats, sanitizedAgentStats);

    sanitizeMetricStats(unsanitizedAgentStats, sanitizedAgentStats);

    if (unsanitizedAgentStats.hasMinimizedStats()) {
      sanitizedAgentStats.setMinimizedStats(unsanitizedAgentStats.getMinimizedStats());
    }

    if (nonReadyRequestKeys > 0) {
      logger.info("Skipping stats reporting for {} events (missing event data).",
                  nonReadyRequestKeys);
    }

    // The app key, agent key and client names do not count toward this check. An agent left with
    // only those fields returns null and is dropped by the caller.
    if (!sanitizedAgentStats.hasHitStats() && !sanitizedAgentStats.hasGcStats() &&
        !sanitizedAgentStats.hasRequestInvStats() && !sanitizedAgentStats.hasHangoutStats() &&
        !sanitizedAgentStats.hasSesameStats() && !sanitizedAgentStats.hasAnalytics() &&
        !sanitizedAgentStats.hasMetricStats() && !sanitizedAgentStats.hasMinimizedStats()) {
      return null;
    }

    return sanitizedAgentStats.build();
  }

  /**
   * @return the amount of requested keys that are not ready
   */
  private int
  sanitizeHitStats(KeyProto.PApplicationKey appKey,
                   StatsProto.PAgentStats unsanitizedAgentStats,
                   StatsProto.PAgentStats.Builder sanitizedAgentStats) {

    // Rows with zero total and zero handled hits are skipped without being counted. Rows whose key
    // creation throws are skipped with an error log and are not counted either. Only a null key
    // adds to the returned count. Example: the rows (0,0), one that throws, and one with a null
    // key return 1 and leave hit stats unset.
    if (!unsanitizedAgentStats.hasHitStats()) {
      return 0;
    }

    int nonReadyRequestKeys = 0;
    // The pid is wrapped once per agent and reused for every row's key creation.
    AgentPid agentPid = new AgentPid(unsanitizedAgentStats.getAgentPid());
    StatsProto.PHitStats unsanitizedHitStats = unsanitizedAgentStats.getHitStats();
    StatsProto.PHitStats.Builder sanitizedHitStats = StatsProto.PHitStats.newBuilder();

    sanitizedHitStats.setReportTime(unsanitizedHitStats.getReportTime());

    for (StatsProto.PRequestHitStats unsanitizedRequestStats :
         unsanitizedHitStats.getRequestHitStatsList()) {

      long totalHitCount = unsanitizedRequestStats.getTotalHitCount();
      long handledHitCount = unsanitizedRequestStats.getHandledHitCount();

      // A row is skipped only when both counts are zero, so a row with total 0 and handled 5 is
      // kept.
      if ((totalHitCount == 0) && (handledHitCount == 0)) {
        continue;
      }

      StatsProto.PRequestHitStats.Builder sanitizedRequestStats =
        StatsProto.PRequestHitStats.newBuilder();

      KeyProto.PRawRequestKey rawRequestKey = unsanitizedRequestStats.getRawRequestKey();
      KeyProto.PRequestKey requestKey;

      try {
        requestKey = KeyUtil.createRequestKey(agentPid, appKey, rawRequestKey, false);
      }
      catch (Exception e) {
        logger.error("Error creating event key for snapshot stats ({}: {}).",
                     e.getClass().getSimpleName(),
                     e.getMessage());

        continue;
      }

      if (requestKey == null) {
        ++nonReadyRequestKeys;
        continue;
      }

      sanitizedRequestStats.setRequestKey(requestKey);
      sanitizedRequestStats.setTotalHitCount(totalHitCount);
      sanitizedRequestStats.setHandledHitCount(handledHitCount);

      sanitizedHitStats.addRequestHitStats(sanitizedRequestStats.build());
    }

    // The report time was copied above, but hit stats are attached only if at least one row
    // survived.
    if (sanitizedHitStats.getRequestHitStatsCount() > 0) {
      sanitizedAgentStats.setHitStats(sanitizedHitStats);
    }

    return nonReadyRequestKeys;
  }

  /**
   * @return the amount of requested keys that are not ready
   */
  private int sanitizeInvStats(KeyProto.PApplicationKey appKey,
                               StatsProto.PAgentStats unsanitizedAgentStats,
                               StatsProto.PAgentStats.Builder sanitizedAgentStats) {

    // Works like sanitizeHitStats with one difference: rows without a raw request key are passed
    // through as they are, with all their fields. Rows with a raw key are rebuilt with only the
    // created key and the invocation count.
    if (!unsanitizedAgentStats.hasRequestInvStats()) {
      return 0;
    }

    int nonReadyRequestKeys = 0;
    AgentPid agentPid = new AgentPid(unsanitizedAgentStats.getAgentPid());
    StatsProto.PInvocationStats unsanitizedInvStats = unsanitizedAgentStats.getRequestInvStats();
    StatsProto.PInvocationStats.Builder sanitizedInvStats = StatsProto.PInvocationStats
      .newBuilder();

    sanitizedInvStats.setReportTime(unsanitizedInvStats.getReportTime());

    for (StatsProto.PRequestInvocationStats unsanitizedRequestStats :
         unsanitizedInvStats.getRequestInvStatsList()) {

      long invocationCount = unsanitizedRequestStats.getInvocationCount();
      // Zero-count rows are dropped before the raw-key check, so they are removed even when they
      // have no key.
      if (invocationCount == 0) {
        continue;
      }

      // No key is created for these rows, so they can never add to the not-ready count.
      if (!unsanitizedRequestStats.hasRawRequestKey()) {
        sanitizedInvStats.addRequestInvStats(unsanitizedRequestStats);
        continue;
      }

      StatsProto.PRequestInvocationStats.Builder sanitizedRequestStats =
        StatsProto.PRequestInvocationStats.newBuilder();

      KeyProto.PRawRequestKey rawRequestKey = unsanitizedRequestStats.getRawRequestKey();
      KeyProto.PRequestKey requestKey;

      try {
        requestKey = KeyUtil.createRequestKey(agentPid, appKey, rawRequestKey, false);
      }
      catch (Exception e) {
        logger.error("Error creating event key for location invocation stats ({}: {}).",
                     e.getClass().getSimpleName(),
                     e.getMessage());

        continue;
      }

      if (requestKey == null) {
        ++nonReadyRequestKeys;
        continue;
      }

      sanitizedRequestStats.setRequestKey(requestKey);
      sanitizedRequestStats.setInvocationCount(invocationCount);

      sanitizedInvStats.addRequestInvStats(sanitizedRequestStats.build());
    }

    // Invocation stats are attached only when at least one row survived, pass-through rows
    // included.
    if (sanitizedInvStats.getRequestInvStatsCount() > 0) {
      sanitizedAgentStats.setRequestInvStats(sanitizedInvStats);
    }

    return nonReadyRequestKeys;
  }

  /**
   * The GC stats are copied whole, but only when they hold at least one time entry.
   */
  private void
  sanitizeGCStats(StatsProto.PAgentStats unsanitizedAgentStats,
                  StatsProto.PAgentStats.Builder sanitizedAgentStats) {

    if (!unsanitizedAgentStats.hasGcStats()) {
      return;
    }

    // If no GC times exist, then we don't send any data.
    if (unsanitizedAgentStats.getGcStats().getTimesCount() == 0) {
      return;
    }

    sanitizedAgentStats.setGcStats(unsanitizedAgentStats.getGcStats());
  }

  /**
   * As with GC stats, the hangout stats are copied whole, and only when they hold at least one
   * stack.
   */
  private void
  sanitizeJNIHangoutStats(StatsProto.PAgentStats unsanitizedAgentStats,
                          StatsProto.PAgentStats.Builder sanitizedAgentStats) {

    if (!unsanitizedAgentStats.hasHangoutStats()) {
      return;
    }

    // If no stacks exist, then we don't send any stats
    if (unsanitizedAgentStats.getHangoutStats().getStacksCount() == 0) {
      return;
    }

    sanitizedAgentStats.setHangoutStats(unsanitizedAgentStats.getHangoutStats());
  }

  /**
   * The same rule applies to sesame stats: copied whole only when at least one stack exists.
   */
  private void
  sanitizeSesameStats(StatsProto.PAgentStats unsanitizedAgentStats,
                      StatsProto.PAgentStats.Builder sanitizedAgentStats) {

    if (!unsanitizedAgentStats.hasSesameStats()) {
      return;
    }

    // If no stacks exist, then we don't send any stats
    if (unsanitizedAgentStats.getSesameStats().getStacksCount() == 0) {
      return;
    }

    sanitizedAgentStats.setSesameStats(unsanitizedAgentStats.getSesameStats());
  }

  /**
   * There is no presence check here, unlike for the machine and deployment names, so an unset
   * agent name passes the field's default to buildLClientName. The client name is set only when
   * that call returns non-null.
   */
  private void
  sanitizeAgentName(StatsProto.PAgentStats unsanitizedAgentStats,
                    StatsProto.PAgentStats.Builder sanitizedAgentStats) {
    String unsanitizedAgentName = unsanitizedAgentStats.getAgentName();

    KeyProto.PLClientName agentClientName = ClientNameUtil.buildLClientName(unsanitizedAgentName);
    if (agentClientName != null) {
      sanitizedAgentStats.setAgentClientName(agentClientName);
    }
  }

  /**
   * Skipped when the field is unset. Otherwise the name is converted and set only when
   * buildLClientName returns non-null.
   */
  private void
  sanitizeAgentMachineName(StatsProto.PAgentStats unsanitizedAgentStats,
                           StatsProto.PAgentStats.Builder sanitizedAgentStats) {
    if (!unsanitizedAgentStats.hasMachineName()) {
      return;
    }

    String unsanitizedMachineName = unsanitizedAgentStats.getMachineName();

    KeyProto.PLClientName agentMachineName = ClientNameUtil.buildLClientName(unsanitizedMachineName);
    if (agentMachineName != null) {
      sanitizedAgentStats.setAgentMachineName(agentMachineName);
    }
  }

  /**
   * Follows the same rule as the machine name: skipped when unset, and set only when the
   * conversion returns non-null.
   */
  private void
  sanitizeDeploymentName(StatsProto.PAgentStats unsanitizedAgentStats,
                         StatsProto.PAgentStats.Builder sanitizedAgentStats) {
    if (!unsanitizedAgentStats.hasDeploymentName()) {
      return;
    }

    String unsanitizedDeploymentName = unsanitizedAgentStats.getDeploymentName();

    KeyProto.PLClientName deploymentClientName =
      ClientNameUtil.buildLClientName(unsanitizedDeploymentName);
    if (deploymentClientName != null) {
      sanitizedAgentStats.setDeploymentClientName(deploymentClientName);
    }
  }

  /**
   * Analytics are copied as they are, with no emptiness check, so an empty analytics message still
   * keeps the agent from being dropped.
   */
  private void sanitizeAgentAnalytics(StatsProto.PAgentStats unsanitizedAgentStats,
                                      StatsProto.PAgentStats.Builder sanitizedAgentStats) {
    if (!unsanitizedAgentStats.hasAnalytics()) {
      return;
    }

    sanitizedAgentStats.setAnalytics(unsanitizedAgentStats.getAnalytics());
  }

  /**
   * Copies the metric stats in full, then replaces their metadatas with a new message that holds
   * only the context and metric metadata lists, each name passed through processName. Other fields
   * of the original metadatas message are not carried into the replacement.
   */
  private void
  sanitizeMetricStats(StatsProto.PAgentStats unsanitizedAgentStats,
                      StatsProto.PAgentStats.Builder sanitizedAgentStats) {
    if (!unsanitizedAgentStats.hasMetricStats()) {
      return;
    }

    StatsProto.PMetricStats unsanitizedMetricStats = unsanitizedAgentStats.getMetricStats();
    StatsProto.PMetricStats.Builder sanitizedMetricStats = unsanitizedMetricStats.toBuilder();
    MetricProto.PMetricsMetadatas unsanitizedMetricsMetadatas = unsanitizedMetricStats.getMetadatas();
    MetricProto.PMetricsMetadatas.Builder sanitizedMetadatas = MetricProto.PMetricsMetadatas.newBuilder();
    for(MetricProto.PMetricContextMetadata metadata : unsanitizedMetricsMetadatas.getContextMetadatasList()) {
      sanitizedMetadatas.addContextMetadatas(metadata.toBuilder()
        .setName(processName(metadata.getName())).build());
    }
    for(MetricProto.PMetricMetadata metadata : unsanitizedMetricsMetadatas.getMetricMetadatasList()) {
      sanitizedMetadatas.addMetricMetadatas(metadata.toBuilder().setName(processName(metadata.getName())).build());
    }
    sanitizedMetricStats.setMetadatas(sanitizedMetadatas);
    sanitizedAgentStats.setMetricStats(sanitizedMetricStats);
  }

  /**
   * Keeps the plain name and adds the UniversalHasher hash of it as a decimal string. For example,
   * a hash of -42 becomes the string "-42". Other fields of the input name are not carried over.
   */
  private CryptoProto.PEncryptedName processName(CryptoProto.PEncryptedName nameProto) {
    String plainName = nameProto.getPlainName();
    long nameHash = UniversalHasher.hash(plainName);

    return CryptoProto.PEncryptedName.newBuilder()
      .setHashName(Long.toString(nameHash))
      .setPlainName(plainName)
      .build();
  }

  /**
   * For each agent, copies the raw pid and keeps only those request identifiers for which
   * ZeusManager returns a checksum, with that checksum set. Identifiers without a checksum are
   * dropped rather than sent bare. An agent whose identifiers all miss still appears, with an
   * empty list.
   */
  public static TandemProto.PAgentsRequestIdentifiers
  updateAgentsClassChecksums(TandemProto.PAgentsRequestIdentifiers agents) {
    TandemProto.PAgentsRequestIdentifiers.Builder result = TandemProto
      .PAgentsRequestIdentifiers.newBuilder();

    for (TandemProto.PAgentRequestIdentifier agentIdentifiers :
         agents.getAgentRequestIdentifiersList()) {

      AgentPid pid = new AgentPid(agentIdentifiers.getAgentPid());
      TandemProto.PAgentRequestIdentifier.Builder agentIdentifiersWithClassChecksum =
        TandemProto.PAgentRequestIdentifier.newBuilder();

      agentIdentifiersWithClassChecksum.setAgentPid(pid.getRawPid());

      for (KeyProto.PRequestIdentifier requestIdentifier : agentIdentifiers
        .getRequestIdentifierList()
        ) {

        // The loader index, class hash and agent pid together form the checksum lookup key.
        int loaderIndex = requestIdentifier.getLoaderIndex();
        long classHash = requestIdentifier.getClassHash();

        String classChecksum = ZeusManager.getInstance().getDemolishedChecksum(pid,
                                                                               loaderIndex,
                                                                               classHash);

        // Example: of three identifiers where only the second has a known checksum, only the
        // second is kept.
        if (classChecksum == null) {
          continue;
        }

        KeyProto.PRequestIdentifier identifierWithClassChecksum =
          requestIdentifier.toBuilder().setClassChecksum(classChecksum).build();

        agentIdentifiersWithClassChecksum.addRequestIdentifier(identifierWithClassChecksum);
      }

      result.addAgentRequestIdentifiers(agentIdentifiersWithClassChecksum);
    }

    return result.build();
  }
}
