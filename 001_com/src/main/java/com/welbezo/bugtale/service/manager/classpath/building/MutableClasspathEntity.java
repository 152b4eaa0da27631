/*
 * Holds one classpath entity while a classpath update is being assembled. The checksum, type, ring
 * id and barrier are fixed at construction, while the jar id, minimized logical entries and
 * package hashes can be filled in or replaced later. The constructor seeds those optional fields
 * from an entity that ClasspathsManager's entities map already stores under the same hex checksum,
 * so an unknown entity starts with all three null. Every setter raises hasChanges except setJarId,
 * which raises it only when the id really differs, and nothing here clears the flag.
 * toImmutableEntity and createClassDiscoverer build the type-specific forms and return null for
 * any type other than ZEUS.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.welbezo.bugtale.service.manager.classpath.ClasspathEntitiesMap;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.manager.classpath.entity.ClasspathEntity;
import com.welbezo.bugtale.service.manager.classpath.entity.EntityClassDiscovererFactory;
import com.welbezo.bugtale.service.manager.classpath.entity.ZeusEntity;
import com.welbezo.common.discovery.ClassIterator;
import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.hash.UniversalHasher;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;

public class MutableClasspathEntity {

    // immutable part
    private final byte[] checksum;
    /**
     * The hex form is the lookup key in the entities map and the key under which
     * UpdateClasspathRequest files this entity.
     */
    private final String checksumHex;

    private final ServiceProto.PEntityType entityType;

    private final long ringId;
    private final long barrier;

    // optional data part
    private boolean hasChanges;

    private String jarId;

    private MinimizedLogicalEntries minimizedLogicalEntries;
    private TLongSet packages;


    // construction
    public MutableClasspathEntity(byte[] inChecksum, String inChecksumHex,
            ServiceProto.PEntityType inType,
            long inRingId, long inBarrier) {

        checksum = inChecksum;
        checksumHex = inChecksumHex;
        entityType = inType;

        ringId = inRingId;
        barrier = inBarrier;

        // check if we know already about this entity
        ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
        // Only the hex checksum is used for the lookup, and the stored entity's id, entries and
        // packages are read once here and then held as this object's own state.
        ClasspathEntity entity = entitiesMap.getEntityByChecksum(checksumHex, false);

        if (entity != null) {
            // known entity - take data from its stored representation
            jarId = entity.getId();

            minimizedLogicalEntries = entity.readMinimizedLogicalEntries(); // might return null
            packages = entity.readJarPackages(); // might return null
        } else {
            jarId = null;
            minimizedLogicalEntries = null;
            packages = null;
        }
    }

    // dirty bit
    public boolean hasChanges() {
        return hasChanges;
    }

    // immutable getters
    public String getChecksumHex() {
        return checksumHex;
    }

    public ServiceProto.PEntityType getEntityType() {
        return entityType;
    }

    // jar id
    public String getId() {
        return jarId;
    }

    // logical entries
    public boolean hasMinimizedLogicalEntries() {
        return minimizedLogicalEntries != null;
    }

    public MinimizedLogicalEntries getMinimizedLogicalEntries() {
        return minimizedLogicalEntries;
    }

    // packages
    public boolean hasJarPackages() {
        return packages != null;
    }

    public TLongSet getJarPackages() {
        return packages;
    }

    // setters

    // jar id (marks a change only if the id differs)
    public void setJarId(String inJarId) {

        // Setting the same id again leaves the flag as it was, so re-applying ids from a backend
        // response does not by itself mark the entity changed.
        if (!LangUtil.equals(jarId, inJarId)) {
            hasChanges = true;
        }

        jarId = inJarId;
    }

    // minimized logical entries
    public void setMinimizedLogicalEntries(MinimizedLogicalEntries mle) {
        minimizedLogicalEntries = mle;
        hasChanges = true;
    }

    // packages (uses universal hasher)
    public void setJarPackages(Collection<String> packageList) {
        // A fresh set replaces any earlier packages instead of merging with them, names that hash
        // equal collapse into one entry, and an empty collection yields an empty non-null set, so
        // hasJarPackages then reports true.
        TLongSet pkgSet = new TLongHashSet();

        for (String jarPkg : packageList) {
            long pkgHash = UniversalHasher.hash(jarPkg);
            pkgSet.add(pkgHash);
        }

        packages = pkgSet;
        hasChanges = true;
    }

    // packages (as hashes)
    public void setJarPackageHashes(Collection<Long> packageHashes) {
        TLongSet pkgSet = new TLongHashSet();

        // Each Long is unboxed on add, so a null element throws NullPointerException before
        // packages is replaced.
        for (Long packageHash : packageHashes) {
            pkgSet.add(packageHash);
        }

        packages = pkgSet;
        hasChanges = true;
    }

    public ClasspathEntity toImmutableEntity() {
        switch (entityType) {
            case ZEUS: {
                // jarId may still be null here if the entity was unknown and no id has been set
                // yet.
                return new ZeusEntity(checksumHex, checksum, jarId, ringId, barrier);
            }

            default: {
                // Any type other than ZEUS yields null, so callers must check the result.
                return null;
            }
        }
    }

    public ClassIterator createClassDiscoverer() {
        switch (entityType) {
            case ZEUS: {
                return EntityClassDiscovererFactory.createZeusDiscoverer(ringId, barrier);
            }

            default: {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return "T: " + entityType + ", JID: " + jarId + ", CS: " + checksumHex + ", RID: " + ringId + ", B: " + barrier;
    }
}
