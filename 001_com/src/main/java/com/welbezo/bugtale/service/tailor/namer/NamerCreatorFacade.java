/*
 * Gathers names from the class files that took part in each hit and turns them into a per-hit
 * symbol part attached to a rebuilt copy of that hit. createFacade has to run first. For each hit
 * and each discoverer key it keeps only classes whose hash is in that hit's set, parses them with
 * ASM through NickelClassVisitor into three name sets, and stores the result as a CMFInfo.
 * getHitsWithWhiteTigers then maps each CMFInfo's names through SilverNamerCreator.coat, and
 * WhiteTigerCreator stores and builds the part, which is set on the hit.
 */
package com.welbezo.bugtale.service.tailor.namer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.classpath.entity.EntityClassDiscovererFactory;
import com.welbezo.bugtale.service.manager.hits.helper.HitParticipatingClasses;
import com.welbezo.bugtale.service.manager.hits.helper.HitsParticipatingClasses;
import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.discovery.ClassIterator;
import com.welbezo.common.discovery.filters.UnversionedClassFilter;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.TailorProto;

import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamerCreatorFacade {

  private static final Logger logger = LoggerFactory.getLogger(NamerCreatorFacade.class);
  private final ServiceFace serviceFace;
  /**
   * One entry per participating hit, in the order createFacade visited them; each call to
   * getHitsWithWhiteTigers reads the whole list again, so calling it twice stores every part
   * twice.
   */
  private final List<CMFInfo> cmfsList;

  private NamerCreatorFacade(ServiceFace serviceFace) {
    this(serviceFace, Lists.<CMFInfo>newArrayList());
  }

  private NamerCreatorFacade(ServiceFace serviceFace, List<CMFInfo> cmfs) {
    this.serviceFace = serviceFace;
    this.cmfsList = cmfs;
  }

  /**
   * Returns one hit per CMFInfo, in the same order. A hit whose names produce no map (coat returns
   * null) is still returned, rebuilt but with no white tiger set. A storage failure in
   * WhiteTigerCreator throws out of this method, so no list is returned at all.
   */
  public List<AgentProto.PInternalAddHit> getHitsWithWhiteTigers() {
    List<AgentProto.PInternalAddHit> addHits = Lists.newArrayList();

    for (CMFInfo cmf : cmfsList) {
      AgentProto.PInternalAddHit.Builder associatedHitBuilder = cmf.getAddHit().toBuilder();

      // Passing null as the hashes to skip means no symbol is dropped as redundant here.
      final Map<String, String> symbolMap = SilverNamerCreator
          .coat(
              cmf.getClassNames(), cmf.getMethodNames(), cmf.getFieldNames(), null, ServiceManager.getInstance().getDefaultConverter());

      if (symbolMap != null) {
        final TailorProto.PSilverNamerPart silverNamerPart = WhiteTigerCreator.create(serviceFace, symbolMap);
        final TailorProto.PWhiteTiger whiteTiger = TailorProto.PWhiteTiger.newBuilder().setSilverNamerPart(silverNamerPart).build();
        associatedHitBuilder.setWhiteTiger(whiteTiger);
      }

      addHits.add(associatedHitBuilder.build());
    }

    return addHits;
  }

  public static NamerCreatorFacade createFacade(ServiceFace serviceFace, HitsParticipatingClasses participatingClassesPerHit) {
    logger.info("Creating symbol table collector ({} participating hits).", participatingClassesPerHit.size());

    List<CMFInfo> cmfInfos = Lists.newArrayList();

    for (HitParticipatingClasses hitParticipatingClasses : participatingClassesPerHit) {
      final Set<String> classNames = Sets.newHashSet();
      final Set<String> methodNames = Sets.newHashSet();
      final Set<String> fieldNames = Sets.newHashSet();

      final AgentProto.PInternalAddHit addHit = hitParticipatingClasses.getHit();

      for (Map.Entry<String, TLongSet> entry : hitParticipatingClasses.getParticipatingClasses().entrySet()) {
        final TLongSet classHashes = entry.getValue();

        // An empty hash set cannot let any class pass ClassHashFilter, so skipping it avoids
        // creating a discoverer that would find nothing.
        if (classHashes.isEmpty()) {
          continue;
        }

        final String discovererKey = entry.getKey();

        // A failure for one discoverer key is logged and the loop goes on to the next key. Names
        // added from that key before the failure stay in the sets.
        try {
          final ClassIterator discoverer = EntityClassDiscovererFactory.createDiscovererByKey(discovererKey, new ClassHashFilter(classHashes));

          while (discoverer.hasNext()) {
            final ClassFileData classFileData = (ClassFileData) discoverer.next();

            final byte[] classBytes = classFileData.getClassBytes();

            // Collect class, method and field names
            final ClassReader cr = new ClassReader(classBytes);
            final ClassVisitor ncv = new NickelClassVisitor(classNames, methodNames, fieldNames);
            // The visitor only records names from declarations and skips method bodies, so the
            // flags value of 0 makes no difference to what it collects.
            cr.accept(ncv, 0);
          }
        } catch (Exception e) {
          logger.error("Error collecting symbols for: {}.", discovererKey, e);
        }
      }

      // Every hit gets an entry, even one with no usable classes; its sets are then empty and coat
      // returns null for it.
      cmfInfos.add(new CMFInfo(addHit, classNames, methodNames, fieldNames));
    }

    return new NamerCreatorFacade(serviceFace, cmfInfos);
  }

  /**
   * Lets a class through only if the base filter accepts it and its hash is one of the hit's
   * participating hashes. The base check runs first, so a rejection there wins.
   */
  public static class ClassHashFilter extends UnversionedClassFilter {
    private final TLongSet classHashes;

    public ClassHashFilter(TLongSet classHashes) {
      this.classHashes = classHashes;
    }

    @Override
    public boolean passes(String classFilePath, long classHash) {
      if (!super.passes(classFilePath, classHash)) {
        return false;
      }

      return classHashes.contains(classHash);
    }
  }
}
