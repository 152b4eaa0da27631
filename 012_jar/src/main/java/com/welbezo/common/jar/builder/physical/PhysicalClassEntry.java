/*
 * Carries one class through the physical build: setup resets it, processBytecode reads the class
 * header into the protobuf class entry, and the getters then hand bytecode and entry to the part
 * writer. After the class is written, processDemolishedChecksum makes a nonce-keyed checksum of
 * the bytecode.
 */
package com.welbezo.common.jar.builder.physical;

import com.welbezo.common.discovery.ClassDiscovererUtil;
import com.welbezo.common.discovery.ClassHeaderInformation;
import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.util.checksum.ChecksumCreator;
import com.welbezo.common.util.hash.UniversalBase64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhysicalClassEntry {
    private final Logger logger = LoggerFactory.getLogger(PhysicalClassEntry.class);
    private final String backendJarNonce;
    
    protected final SanitizerProto.PJarBuilderClassEntry.Builder builder;
    protected String originalClassName;
    protected String originalClassChecksum;
    
    /**
     * Guards the getters: bytecode, name and builder are only handed out after processBytecode
     * succeeded for the current setup.
     */
    private boolean processedBytecode;
    
    private byte[] bytecode;
    private String demolishedChecksum;

    public PhysicalClassEntry(String backendJarNonce) {
        this.builder = SanitizerProto.PJarBuilderClassEntry.newBuilder();
        this.backendJarNonce = backendJarNonce;
    }
    
    
    public void setup(String originalClassName, String originalClassChecksum, long classHash) {
        if (originalClassName == null)      throw new IllegalArgumentException();
        if (originalClassChecksum == null)  throw new IllegalArgumentException();
        
        this.originalClassName = originalClassName;
        this.originalClassChecksum = originalClassChecksum;
        
        // Resetting these lets one instance serve class after class; without it the second
        // processBytecode call would throw.
        this.bytecode = null;
        this.processedBytecode = false;
        this.builder.clear();
        
        this.builder.setClassHash(classHash);
    }

    public boolean processBytecode(byte[] bytecode) {
        try {
            // A second call without a new setup is rejected; the exception is caught below, so the
            // caller just sees false.
            if (this.processedBytecode) throw new IllegalStateException(originalClassName);
            
            this.bytecode = bytecode;
            
            ClassHeaderInformation classHeaderInformation = ClassDiscovererUtil.getClassInformation(bytecode);
            if (classHeaderInformation == null) throw new IllegalStateException(this.originalClassName);
            
            // The name comes from the bytecode's own header, not from originalClassName, and is
            // what the part uses for the .class file name.
            this.builder.setClassName(classHeaderInformation.getClassName());
            // An empty checksum, as passed by PhysicalJarBuilder.setupClassEntry, leaves the field
            // unset.
            if (this.originalClassChecksum != null && this.originalClassChecksum.length() > 0) {
                this.builder.setOriginalClassChecksum(this.originalClassChecksum);
            }
            
            // Finalize builder
            this.finalizeBuilder();
            
            this.processedBytecode = true;
            return true;
        } catch (Exception e) {
            logger.error("Failed to process bytecode for " + originalClassName, e);
            return false;
        }
    }
    
    /**
     * Hook for subclasses to add to the builder; it runs before the entry counts as processed, and
     * a throw from it makes processBytecode return false.
     */
    protected void finalizeBuilder() { }
    
    
    public String getOriginalClassName() {
        return this.originalClassName;
    }

    public String getBytecodeClassName() {
        if (!this.processedBytecode) throw new IllegalStateException(this.originalClassName);
        
        return this.builder.getClassName();
    }
    
    public byte[] getBytecode() {
        if (!this.processedBytecode) throw new IllegalStateException(this.originalClassName);
        
        return this.bytecode;
    }

    
    public void addMethodOverload(SanitizerProto.PJarBuilderMethodEntry method) {
        this.builder.addOverloadedMethods(method);
    }
    
    public SanitizerProto.PJarBuilderClassEntry.Builder getBuilder() {
        if (!this.processedBytecode) throw new IllegalStateException(this.originalClassName);
        
        return this.builder;
    }
    
    
    public String getDemolishedChecksum() {
        return this.demolishedChecksum;
    }
    
    public String getOriginalClassChecksum() {
        return this.originalClassChecksum;
    }
    
    public void processDemolishedChecksum() {
        // With a null nonce no checksum is made and the getter keeps its previous value.
        if (backendJarNonce != null) {
            ChecksumCreator checksumCreator = ChecksumCreator.create(backendJarNonce);
            this.demolishedChecksum = UniversalBase64.encode(checksumCreator.createChecksum(bytecode));
        }
    }
}
