/*
 * Takes a batch of tailor requests from the backend, handles each one in isolation and records
 * failures in a concurrent map. CLASSES requests have their content parsed and passed to
 * ServiceSourceCodeTailor. REQUEST and HIT requests are logged and counted as success. Any other
 * type throws and is counted as a failure. Repeated failures of the same classpath id and checksum
 * update one record and raise its attempt count. The records can be read through
 * getTailoringFailures or written to a profiling interface by log. Instances come only from
 * create, since the constructor is private.
 */
package com.welbezo.bugtale.service.tailor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.profiling.ProfilingInterface;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for handling tailoring requests from the backend and tracking failed ones.
 */
public class TailorFace {

  private static final Logger logger = LoggerFactory.getLogger(TailorFace.class);


  private final ServiceFace parentFace;

  /**
   * Keyed by classpath id followed directly by the request checksum. The concurrent map lets
   * failures be recorded while other threads read them through getTailoringFailures or log.
   */
  private final Map<String, ServiceProto.PTailorRequestFailure> failedTailorRequests;

  private TailorFace(ServiceFace parentFace) {
    this.parentFace = parentFace;
    this.failedTailorRequests = new ConcurrentHashMap<>();
  }

  public void processRequests(Collection<ServiceProto.PTailorRequest> tailorRequests) {
    try {
      // One throttling scope covers the whole batch, and finally always pops it.
      ThrottlingManager.getInstance().push("ServiceTailoringProcessor.processRequests");
      for (ServiceProto.PTailorRequest tailorRequest : tailorRequests) {
        // we handle the tailor request and catch any error inside this method
        // since we don't want a single tailor request failure to affect others that should be
        // able to be executed successfully
        handleTailorRequest(tailorRequest);
      }
    } finally {
      ThrottlingManager.getInstance().pop();
    }
  }


  private void handleTailorRequest(ServiceProto.PTailorRequest tailorRequest) {
    String classpathId = tailorRequest.getAppKey().getClasspathId();
    String requestChecksum = tailorRequest.getRequestChecksum();
    ServiceProto.PTailorRequestType requestType = tailorRequest.getType();
    boolean success;
    try {
      logger.info("Handling postprocessing request from backend (request checksum: {}; type: {}; " +
          "module group: {}).", requestChecksum, requestType, classpathId);
      success = internalHandleTailorRequest(tailorRequest);
      if (!success) {
        logger.error("Error handling postprocessing request (request checksum: {}).",
            requestChecksum);
      }
    } catch (Throwable t) {
      logger.error("Error handling postprocessing request (request checksum: {}).",
          requestChecksum, t);
      success = false;
    }

    if (!success) {
      addTailoringFailure(tailorRequest);
    }
  }

  private boolean internalHandleTailorRequest(ServiceProto.PTailorRequest tailorRequest)
      throws InvalidProtocolBufferException {
    // parseFrom throws InvalidProtocolBufferException on malformed content. handleTailorRequest
    // catches it, and it becomes a recorded failure.
    switch (tailorRequest.getType()) {
      case REQUEST:
        logger.info("Ignoring REQUEST tailor request.");
        return true;
      case HIT:
        logger.info("Ignoring HIT tailor request.");
        return true;
      case CLASSES:
        DecompileProto.PBytecodePreprocessorOutputList classesOutput =
            DecompileProto.PBytecodePreprocessorOutputList.parseFrom(tailorRequest.getContent());
        ServiceSourceCodeTailor.postprocessClasses(parentFace, tailorRequest.getAppKey(),
            classesOutput, tailorRequest.getRequestChecksum());
        return true;
      default:
        throw new IllegalStateException("Unknown tailoring request");
    }
  }

  private void addTailoringFailure(ServiceProto.PTailorRequest tailorRequest) {
    // For example, classpath id "cp1" and checksum "x9" give the key "cp1x9".
    String requestKey = tailorRequest.getAppKey().getClasspathId() +
        tailorRequest.getRequestChecksum();
    ServiceProto.PTailorRequestFailure prevFailure = failedTailorRequests.get(requestKey);
    ServiceProto.PTailorRequestFailure.Builder builder;
    // A repeat failure copies the previous record and adds one to attempts. A first failure sets
    // only classpath id and checksum, so attempts keeps its field default.
    if (prevFailure != null) {
      builder = ServiceProto.PTailorRequestFailure.newBuilder(prevFailure);
      builder.setAttempts(prevFailure.getAttempts() + 1);
    } else {
      builder = ServiceProto.PTailorRequestFailure.newBuilder();
      builder.setClasspathId(tailorRequest.getAppKey().getClasspathId());
      builder.setRequestChecksum(tailorRequest.getRequestChecksum());
    }
    ServiceProto.PTailorRequestFailure failure = builder.build();
    failedTailorRequests.put(requestKey, failure);
  }

  public Collection<ServiceProto.PTailorRequestFailure> getTailoringFailures() {
    // Returns the map's live values view, so later failures show up in it.
    return failedTailorRequests.values();
  }

  /**
   * Writes a header line with the service id, then one numbered line per failure starting at 1,
   * then an empty line.
   */
  public void log(ProfilingInterface profInt) {
    profInt.write(parentFace.getServiceId() + " " + "Failed Tailor Requests:");
    int i = 1;
    for (ServiceProto.PTailorRequestFailure failedTailorRequest : failedTailorRequests.values()) {
      profInt.write("\t" + i + ". Request checksum : " + failedTailorRequest.getRequestChecksum() +
          " , Classpath ID : " + failedTailorRequest.getClasspathId() +
          " , Tried " + failedTailorRequest.getAttempts() + " times.");
      i++;
    }
    profInt.write("");
  }


  public static TailorFace create(ServiceFace parentFace) {
    return new TailorFace(parentFace);
  }

}
