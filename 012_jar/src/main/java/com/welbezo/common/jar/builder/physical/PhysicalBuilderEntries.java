/*
 * Splits a stream of class entries across entry files in one folder, each named by the jar builder
 * from a running id. Classes go into the current entry until its total size reaches the limit,
 * then that entry is stored and a new one started. finishedAddingClasses must be called last: it
 * keeps or discards the final entry and closes every stored one.
 */
package com.welbezo.common.jar.builder.physical;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class PhysicalBuilderEntries {
    private final PhysicalJarBuilder jarBuilder;
    
    private final File folder;
    private final int maxEntrySize;
    
    private final Collection<PhysicalBuilderEntry> entries;
    private PhysicalBuilderEntry currentEntry;
    /**
     * Id for the next generated entry; since generateEntry post-increments it, the current entry's
     * id is currentEntryId - 1.
     */
    private int currentEntryId;

    public PhysicalBuilderEntries(PhysicalJarBuilder jarBuilder, File folder, int maxEntrySize) {
        if (jarBuilder == null)             throw new IllegalArgumentException();
        if (maxEntrySize <= 0)              throw new IllegalArgumentException();
        if (folder == null)                 throw new IllegalArgumentException();
        
        this.jarBuilder = jarBuilder;
        this.folder = folder;
        this.maxEntrySize = maxEntrySize;
        
        this.entries = new ArrayList<PhysicalBuilderEntry>();
        this.currentEntryId = 0;
        // The first entry exists before any class arrives, so addClassEntry never sees a null
        // currentEntry.
        this.currentEntry = this.generateEntry();
    }
    
    public Iterable<PhysicalBuilderEntry> getEntries() {
        return this.entries;
    }
    
    public boolean isEmpty() {
        return this.entries.isEmpty();
    }
    
    public void addClassEntry(PhysicalClassEntry classEntry) {
        if (classEntry == null)     throw new IllegalArgumentException();
        
        // Chunk entry size
        if (this.currentEntry.getTotalSizeBytes() >= this.maxEntrySize) {
            if (this.currentEntry.isEmpty())    throw new IllegalStateException();
            
            this.entries.add(this.currentEntry);
            
            // Create new entry
            this.currentEntry = this.generateEntry();
        }
        
        // The size check runs before adding, so an entry can pass the limit by one class: with
        // limit 100, an entry at 90 bytes still takes a 50-byte class and reaches 140.
        this.currentEntry.addClass(classEntry);
    }
    
    public void finishedAddingClasses() {
        if (!this.currentEntry.isEmpty()) {
            this.entries.add(this.currentEntry);
        } else {
            // An empty final entry never joins entries, so it is closed here and its file deleted,
            // and the loop below does not close it again.
            this.currentEntry.close();
            new File(this.folder, this.jarBuilder.getEntryName(this.currentEntryId - 1)).delete();
        }
        
        for (PhysicalBuilderEntry entry : this.entries) {
            entry.close();
        }
    }
    
    private PhysicalBuilderEntry generateEntry() {
        String entryName = this.jarBuilder.getEntryName(this.currentEntryId++);
        
        return new PhysicalBuilderEntry(new File(this.folder, entryName));
    }

}
