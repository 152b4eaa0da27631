/*
 * Writes one part file through JarMaker, storing each class as its name plus .class, while a
 * protobuf part record collects the file name and each class's entry.
 */
package com.welbezo.common.jar.builder.physical;

import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.util.zip.JarMaker;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhysicalBuilderEntry {
    private static final Logger logger = LoggerFactory.getLogger(PhysicalBuilderEntry.class);
    
    private final File file;
    private final JarMaker jarMaker;
    /**
     * Sum of the bytecode array lengths of the classes added so far.
     */
    private int totalSizeBytes;
    
    private final SanitizerProto.PJarBuilderPhysicalPart.Builder builder;
    private boolean isEmpty;

    public PhysicalBuilderEntry(File file) {
        this.file = file;
        this.jarMaker = new JarMaker(file);
        this.isEmpty = true;
        
        this.builder = SanitizerProto.PJarBuilderPhysicalPart.newBuilder();
        this.builder.setFileName(file.getName());
    }

    
    public String getName() {
        return this.file.getName();
    }
    
    public int getTotalSizeBytes() {
        return this.totalSizeBytes;
    }
    
    
    public boolean isEmpty() {
        return this.isEmpty;
    }
    
    public void addClass(PhysicalClassEntry classEntry) {
        // Any failure is only logged, so the caller cannot tell a class was skipped; because the
        // file write comes first, a failing write leaves the size, record and empty flag
        // unchanged.
        try {
            // Add class
            this.jarMaker.addFile(
                    classEntry.getBytecodeClassName() + ".class",
                    classEntry.getBytecode());
            
            // Add to total
            this.totalSizeBytes += classEntry.getBytecode().length;
            
            // Add to builder
            this.builder.addEntries(classEntry.getBuilder());
            
            this.isEmpty = false;
            
            // Runs after the class is recorded, so a checksum failure is logged but the class
            // stays in the part.
            classEntry.processDemolishedChecksum();
        } catch (Exception e) {
            logger.error("Probem with {}: {}", builder.getFileName(), e.getMessage());
        }
    }
    
    public void close() {
        this.jarMaker.close();
    }
    
    
    public SanitizerProto.PJarBuilderPhysicalPart.Builder getBuilder() {
        // An empty part has no record to give; the file path goes in the exception message.
        if (this.isEmpty()) throw new IllegalStateException(this.file.toString());
        
        return this.builder;
    }
    
    public File getFile() {
        return this.file;
    }
}
