/*
 * Turns one hit's raw bytes into storage data. The bytes are wrapped in a big-endian buffer, and
 * when the hit carries domino data, a DominoPostprocessor runs over that buffer with the service's
 * censor. The same buffer then goes to ServiceHitTailor.preprocess, which builds the returned
 * HitStorageData.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.domino.DominoPostprocessor;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.storage.data.HitStorageData;
import com.welbezo.bugtale.service.tailor.ServiceHitTailor;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.KeyProto;

import gnu.trove.set.TLongSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHitPreprocessor {
	private static final Logger logger = LoggerFactory.getLogger(ServiceHitPreprocessor.class);

	public static HitStorageData preprocess(
			final ServiceFace serviceFace,
			final AgentProto.PInternalAddHit addHit,
			final byte[] hitFileData,
			final Map<String, TLongSet> participatingClasses) {
		// Both steps share this one buffer, so the tailor gets it in whatever state the domino
		// step leaves it.
		ByteBuffer hitBuffer = ByteBuffer.wrap(hitFileData).order(ByteOrder.BIG_ENDIAN);

		// Domino
		if (addHit.hasDominoData()) {
			final AgentProto.PDominoPostprocessorData dominoPostprocessorData = addHit.getDominoData();
			final DominoPostprocessor dominoPostprocessor = new DominoPostprocessor(
					hitBuffer, dominoPostprocessorData, serviceFace.getDominoCensor());

			// An exception here is logged and swallowed, so the hit still goes on to
			// preprocessing.
			try {
				dominoPostprocessor.execute();
			} catch (Exception e) {
				// Log, but do nothing more
				logger.error("Error running pattern-based PII postprocessor.", e);
			}
		}

		// The agent string is wrapped as an AgentPid for the tailor call.
		final KeyProto.PApplicationKey appKey = addHit.getApplicationKey();
		final AgentPid agentPid = new AgentPid(addHit.getAgent());

		// Run Hit preprocessing
		final HitStorageData hitStorageData = ServiceHitTailor.preprocess(serviceFace, hitBuffer, agentPid, appKey, participatingClasses);

		return hitStorageData;
	}
}
