/*
 * Base for collectors that write the classes of a newly seen jar into part files and describe them
 * in a protobuf record. visitJar starts a build only when the jar carries the NEW state;
 * subclasses then, for each class, call setupClassEntry on the shared class entry and
 * addClassEntry with its bytecode. endVisitJar closes the parts and marks the builder initialized,
 * after which getPhysicalBuilder can list every part. A builder serves a single jar: beginVisitJar
 * refuses to run once initialized.
 */
package com.welbezo.common.jar.builder.physical;

import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.jar.collector.JarDataPersistence;
import com.welbezo.common.jar.collector.JarVisitationState;
import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.io.File;

public abstract class PhysicalJarBuilder implements JarDataCollector  {
    
    protected final SimpleStringConverter converter;
    
    private final String jarName;
    private final File folder;
    private final int maxPhysicalPartSizeBytes;
    
    private boolean initialized;
    
    /**
     * A single entry created once and reused through setupClassEntry for each class.
     */
    protected final PhysicalClassEntry physicalClassEntry;
    private PhysicalBuilderEntries physicalEntries;
    
    public PhysicalJarBuilder(File folder, String jarName,
        int maxPhysicalPartSizeBytes, SimpleStringConverter converter, String backendJarNonce) {
        if (jarName == null) throw new IllegalArgumentException();
        
        this.converter = converter;
        // Called from the constructor, so an override runs before subclass fields are assigned.
        this.physicalClassEntry = createClassEntry(backendJarNonce);
        
        this.folder = folder;
        this.jarName = jarName;
        this.maxPhysicalPartSizeBytes = maxPhysicalPartSizeBytes;
    }
    
    protected void setupClassEntry(PhysicalClassEntry classEntry, ClassFileData classFileData) {
        String className = classFileData.getClassName();
        
        // Set class hash
        long classHash = converter.hashValue(className);
        
        // The empty checksum means processBytecode sets no original checksum for the entry.
        classEntry.setup(
            className,
            "",
            classHash);
    }
    
    protected void addClassEntry(PhysicalClassEntry classEntry, byte[] bytecode) {
        if (classEntry == null) throw new IllegalStateException(this.jarName);
        if (bytecode == null) throw new IllegalStateException(this.jarName);
        
        // A class whose bytecode cannot be processed is dropped without reaching any part.
        if (classEntry.processBytecode(bytecode)) {
            this.physicalEntries.addClassEntry(classEntry);
        }
    }

    
    public Iterable<PhysicalBuilderEntry> getPhysicalEntries() {
        return this.physicalEntries.getEntries();
    }

    public SanitizerProto.PJarPhysicalBuilder.Builder getPhysicalBuilder() {
        if (!initialized) throw new IllegalStateException();
        
        SanitizerProto.PJarPhysicalBuilder.Builder result = SanitizerProto.PJarPhysicalBuilder.newBuilder();
        result.setJarName(this.jarName);
        for (PhysicalBuilderEntry entry : this.getPhysicalEntries()) {
            // Only non-empty parts are stored, so getBuilder does not throw here.
            result.addPhysicalParts(entry.getBuilder());
        }
        
        return result;
    }
    
    
    protected void beginVisitJar() {
        // The part size is checked here rather than in the constructor, so a bad size fails at the
        // first visited jar.
        if(this.maxPhysicalPartSizeBytes <= 0) throw new IllegalArgumentException();
        if(this.initialized) throw new IllegalStateException();
        
        this.physicalEntries = new PhysicalBuilderEntries(
                this,
                this.folder,
                this.maxPhysicalPartSizeBytes);
    }
    
    @Override
    public boolean visitJar(JarCollectorData jarData) {
        // Only if the jar is new do we care
        if (!jarData.getStates().contains(JarVisitationState.NEW)) {
            return false;
        }
        
        this.beginVisitJar();
        
        return true;
    }

    
    protected PhysicalClassEntry createClassEntry(String backendJarNonce) {
        return new PhysicalClassEntry(backendJarNonce);
    }

    
    @Override
    public void endVisitJar(JarCollectorData jarData,
        JarDataPersistence persistence) {
        this.physicalEntries.finishedAddingClasses();
        
        this.initialized = true;
    }

    @Override
    public void jarVisitationEnded() {
        
    }
    
    
    // Physical Entries building
    public String getEntryName(int entryId) {
        // For jar name lib and id 2 this gives lib_P2.part.
        StringBuilder builder = new StringBuilder();
        builder.append(this.jarName);
        builder.append("_P");
        builder.append(entryId);
        builder.append(".part");
        
        return builder.toString();
    }
}
