/*
 * Handles a backend request carrying bytecode preprocessor output. It runs the source-code
 * postprocessor through SourceCodeManager and reports the processed classes back to the backend
 * under the request checksum and app key. Any enrichment infos produced by the postprocessing are
 * uploaded afterwards. The class holds no state; both methods are static.
 */
package com.welbezo.bugtale.service.tailor;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.sourcecode.SourceCodeManager;
import com.welbezo.bugtale.service.util.KeyUtil;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.TailorProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for postprocessing source-code data at Bugtale Service.
 */
public class ServiceSourceCodeTailor {

  private static final Logger logger = LoggerFactory.getLogger(ServiceSourceCodeTailor.class);

  /**
   * Postprocesses bytecode preprocessor output requested by the backend and reports the
   * processed classes back to it.
   */
  public static void postprocessClasses(ServiceFace serviceFace, KeyProto.PApplicationKey appKey,
      DecompileProto.PBytecodePreprocessorOutputList bytecodeOutput, String requestChecksum) {
    logger.info("Postprocessing {} source-code(s) per request from backend (request " +
        "checksum: {}; app key: {}).", bytecodeOutput.getOutputBytesCount(), requestChecksum,
        KeyUtil.debugAppKey(appKey));

    // The result carries processedClasses and enrichmentInfos, which sendTailorComplete reads.
    SourceCodeManager.PostprocessingResult postprocessingResult =
        SourceCodeManager.getInstance().executeSourceCodePostprocessor(serviceFace, bytecodeOutput,
            null, true);

    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.info("  Sending postprocessing complete message...");
    }
    sendTailorComplete(postprocessingResult, appKey, requestChecksum);

    logger.info("  Postprocessing complete.");
  }

  private static void sendTailorComplete(SourceCodeManager.PostprocessingResult postprocessingResult,
      KeyProto.PApplicationKey appKey, String requestChecksum) {
    // The message pairs the processed classes with the app key and checksum, so the backend can
    // match it to its request.
    TailorProto.PTailorClassedPostProcessingOutput out =
        TailorProto.PTailorClassedPostProcessingOutput.newBuilder()
            .setAppKey(appKey)
            .setRequestChecksum(requestChecksum)
            .addAllProcessedClasses(postprocessingResult.processedClasses)
            .build();
    try {
      // A failed send is logged and not rethrown. The enrichment upload below still runs, and the
      // caller does not record this request as failed.
      BackendInterface.get().classesProcessed(out);
    } catch (Exception e) {
      logger.error("Error sending source-code postprocessing results to backend (request " +
          "checksum: {}).", requestChecksum, e);
    }

    // The upload is skipped when postprocessing produced no enrichment infos.
    if (!postprocessingResult.enrichmentInfos.isEmpty()) {
      SourceCodeManager.getInstance().uploadEnrichmentInfos(appKey,
          postprocessingResult.enrichmentInfos);
    }
  }

}
