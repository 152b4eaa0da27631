/*
 * Turns a snapshot buffer sent by an agent into storage data. It reads four length-prefixed blocks
 * (live stack, live variables, class identifiers, live headers) and treats all remaining bytes as
 * dead data. Live and dead variables are encrypted with the service's cryptonite. Class
 * identifiers are rewritten so each class hash is paired with the id of the jar it resolves to,
 * and the hashes are added to the caller's map under their discoverer key. The live buffer, dead
 * buffer and live headers are then merged into one complete buffer and returned together with the
 * encrypted live variables.
 */
package com.welbezo.bugtale.service.tailor;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.manager.classpath.entity.ClasspathEntity;
import com.welbezo.bugtale.service.storage.data.HitStorageData;
import com.welbezo.bugtale.service.storage.handler.StorageHitHandler;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.tailor.HitBufferUtil;
import com.welbezo.common.messages.KeyProto;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for preprocessing Hit Data at the Bugtale Service.
 */
public class ServiceHitTailor {

  private static final Logger logger = LoggerFactory.getLogger(ServiceHitTailor.class);

  public static final String PART_CLASSES_KEY_DELIMITER = "#";


  /**
   * Preprocesses snapshot data sent by the Bugtale Agent.
   *
   * @param serviceFace          service face
   * @param hitBuffer            hit data
   * @param agentPid             PID of agent
   * @param appKey               Application Key for this agent
   * @param participatingClasses collects the class hashes per discoverer key
   * @return hit storage data object or null if the resource hashes could not be decoded
   */
  public static HitStorageData preprocess(ServiceFace serviceFace, ByteBuffer hitBuffer,
      AgentPid agentPid, KeyProto.PApplicationKey appKey, Map<String, TLongSet> participatingClasses) {
    logger.info("Preprocessing snapshot data buffer ({} bytes; agent PID: {}).",
        hitBuffer.capacity(), agentPid);

    // Rewinding sets the position to 0, so reading starts at the first block even if the buffer
    // was read before; the limit is left as it is.
    hitBuffer.rewind();

    // read and encrypt live variables bytes
    byte[] liveStack = readSizedBlock(hitBuffer);
    // The blocks must be read in the agent's order: stack, variables, class identifiers, headers.
    // Each is an int size followed by that many bytes.
    byte[] liveVariables = readSizedBlock(hitBuffer);
    // Only the encrypted variables go into the live buffer, but their plaintext length is passed
    // along with them.
    byte[] encryptedLiveVariables = ServiceCryptoUtil.encrypt(serviceFace.getCryptonite(),
        liveVariables);

    byte[] classIdentifiers = readSizedBlock(hitBuffer);

    // incoming live headers
    byte[] liveHeadersData = readSizedBlock(hitBuffer);

    // Fills participatingClasses as a side effect while mapping each class hash to its jar id.
    byte[] decodedClassJars = decodeMultipleResourceHashes(classIdentifiers, agentPid,
        appKey.getClasspathId(), participatingClasses);

    if (decodedClassJars == null) {
      logger.error("  > Unable to decode resource hashes!");
      return null;
    }

    ByteBuffer liveOutput = StorageHitHandler.create(serviceFace)
        .buildLiveHitBuffer(decodedClassJars, liveStack, encryptedLiveVariables,
            liveVariables.length);
    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.debug("  Live data >> Decoded class jars: {} bytes, live stack: {} bytes, " +
          "encrypted live variables: {} bytes.",
          decodedClassJars.length, liveStack.length, encryptedLiveVariables.length);
    }

    // read rest to get dead variables bytes
    int deadDataSize = hitBuffer.capacity() - hitBuffer.position();
    // Dead data runs from the current position up to capacity. For example, with capacity 1000 and
    // position 640 after the four blocks, 360 bytes are read.
    byte[] deadData = new byte[ deadDataSize ];
    hitBuffer.get( deadData );
    // The clone gives encryption its own array, separate from deadData, which is passed
    // unencrypted to buildDeadBuffer.
    byte[] deadVariables = (byte[]) deadData.clone();

    // dead data groups paths
    ByteBuffer groupsPathsOutput = ByteBuffer.wrap(new byte[0]);

    // encrypt dead variables buffer
    byte[] encryptedDeadVariables = ServiceCryptoUtil.encrypt(serviceFace.getCryptonite(),
        deadVariables);

    ByteBuffer deadOutput = HitBufferUtil.buildDeadBuffer(deadData, encryptedDeadVariables);
    if (ServiceConfigHelper.isVerboseLogging()) {
      logger.debug("  Dead data >> Recorded data: {} bytes, encrypted dead variables: {} bytes.",
          deadData.length, encryptedDeadVariables.length);
    }

    // array() returns the whole backing array, not just the bytes up to the buffer's position or
    // limit.
    byte[] liveOutputBytes = liveOutput.array();
    byte[] deadOutputBytes = deadOutput.array();

    // The groups-paths section is always the empty buffer created above.
    ByteBuffer completeOutput = HitBufferUtil.buildCompleteBuffer(
        1, liveOutputBytes, deadOutputBytes, liveHeadersData, groupsPathsOutput);

    logger.info("  Preprocessing complete.");
    // The encrypted live variables are returned a second time, separately from the complete
    // buffer.
    return new HitStorageData(completeOutput.array(), encryptedLiveVariables);
  }

  /**
   * Reads an int size and then that many bytes. A negative size, or one larger than the bytes
   * remaining, throws BufferUnderflowException before any allocation. For example, size 50 with 20
   * bytes left throws. getInt itself throws if fewer than 4 bytes remain.
   */
  private static byte[] readSizedBlock(ByteBuffer buffer) {
    int size = buffer.getInt();
    if (size < 0 || size > buffer.remaining()) {
      throw new BufferUnderflowException();
    }
    byte[] block = new byte[size];
    buffer.get(block);
    return block;
  }

  private static byte[] decodeMultipleResourceHashes(byte[] resourceHashes,
      AgentPid agentPid, String classpathId, Map<String, TLongSet> classes) {

    ClasspathData classpathData =
        ClasspathsManager.getInstance().getClasspathData(classpathId, true, true);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    // Big-endian order matches the byte order that DataOutputStream uses when writing.
    ByteBuffer buffer = ByteBuffer.wrap(resourceHashes).order(ByteOrder.BIG_ENDIAN);
    try {
      // Every push is paired with the pop in finally, so the throttling scope is released even
      // when decoding throws. A BufferUnderflowException on short input is not caught here and
      // reaches the caller.
      ThrottlingManager.getInstance().push("ServiceHitTailor.decodeResourceHashes");
      decodeResourceHashes(buffer, dos, agentPid, classpathData, classes);
      dos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      // IOException from the in-memory stream is rethrown unchecked, so callers see no checked
      // exception.
      throw new IllegalStateException(e);
    } finally {
      ThrottlingManager.getInstance().pop();
    }
  }

  private static void decodeResourceHashes(ByteBuffer buffer, DataOutputStream dos,
      AgentPid agentPid, ClasspathData classpathData, Map<String, TLongSet> classes)
      throws IOException {

    // Input layout: a count, then 16 bytes per entry (class hash, loader index). The output
    // repeats the count, then writes each class hash with its jar id as a UTF string; the loader
    // index is only used for the lookup.
    int hashCount = buffer.getInt();
    dos.writeInt(hashCount);

    for (int i = 0; i < hashCount; ++i) {
      // Throttles once per entry, so long hash lists give way to the throttling manager.
      ThrottlingManager.getInstance().throttle();
      long classHash = buffer.getLong();
      long loaderIndex = buffer.getLong();
      String jarId;
      ClasspathEntity jarEntity = classpathData.getJarEntity(agentPid, loaderIndex, classHash,
          false);
      if (jarEntity == null) {
        logger.warn("No module ID found for PID {}/LI {}/CH {} while decoding snapshot " +
            "resource hashes.", agentPid, loaderIndex, classHash);
        // An unresolved class is still written, with an empty jar id, so the written entries keep
        // matching the count.
        jarId = "";
      } else {
        jarId = jarEntity.getId();
        String discovererKey = jarEntity.getDiscovererKey();
        if (discovererKey != null) {
          // Creates the set the first time a discoverer key appears. Repeated class hashes
          // collapse, because the target is a set.
          TLongSet classHashes = classes.get(discovererKey);
          if (classHashes == null) {
            classHashes = new TLongHashSet();
            classes.put(discovererKey, classHashes);
          }
          classHashes.add(classHash);
        }
      }
      dos.writeLong(classHash);
      dos.writeUTF(jarId);
    }

    // With no bytes left, the output ends right after the entries.
    if (!buffer.hasRemaining()) {
      return;
    }

    // a marker announces further data after the class identifier block
    int magic = buffer.getInt();
    // Any other int ends decoding. That int has been consumed, and it and the rest of the input
    // are not copied.
    if (magic != -87114073) {
      return;
    }

    dos.writeInt(magic);

    // write the remaining bytes as is to the dos
    byte[] transferBuffer = new byte[4096];
    // Copies the tail in chunks of up to 4096 bytes. For example, 10000 remaining bytes are copied
    // as 4096, 4096 and 1808.
    while (buffer.hasRemaining()) {
      int length = Math.min(transferBuffer.length, buffer.remaining());
      buffer.get(transferBuffer, 0, length);
      dos.write(transferBuffer, 0, length);
    }
  }
}
