/*
 * Gathers one jar's class entries in sorted order, then cuts them into numbered parts of about
 * maxEntrySize bytes when finishedAddingClasses is called. The parts are exported as a
 * PJarLogicalBuilder builder, or as minimized entries that keep only each part's last class. Until
 * finishedAddingClasses runs, the part list is empty, so both exports hold no parts.
 */
package com.welbezo.common.jar.builder.logical;

import com.welbezo.common.messages.SanitizerProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

public class LogicalBuilderEntries {

	private final String jarName;
	private final int maxEntrySize;
	private final Collection<LogicalClassEntry> classEntries;
	private final Collection<LogicalBuilderEntry> entries;
	
	public LogicalBuilderEntries(String jarName,int maxEntrySize){
		this.jarName = jarName;
		this.maxEntrySize = maxEntrySize;
		// The TreeSet orders entries by LogicalClassEntry.compareTo and keeps only one of any
		// entries that compare equal.
		this.classEntries = new TreeSet<>();
		this.entries = new ArrayList<>();
	}
	
	public void addClassEntry(LogicalClassEntry classEntry){
		this.classEntries.add(classEntry);
	}
	
	private LogicalBuilderEntry generateEntry(int partId){
		// Names are the jar name plus ".p" and the id; for example, jar "app.jar" with id 2 gives
		// "app.jar.p2".
		return new LogicalBuilderEntry(partId,this.jarName + ".p" + Integer.toString(partId));
	}
	
	public void finishedAddingClasses(){

		// Sorted classes are split into parts; a part is closed once it reaches the size limit
		int currentPartCount = 0;
		LogicalBuilderEntry currentEntry = generateEntry(currentPartCount++);
		for(LogicalClassEntry classEntry : this.classEntries){
			currentEntry.addClass(classEntry);
			// The class that reaches the limit stays in the part, so a part can exceed it: with a
			// limit of 100 and classes of 60 and 70 bytes, the first part closes at 130.
			if(currentEntry.getTotalSizeBytes() >= this.maxEntrySize){
				this.entries.add(currentEntry);
				currentEntry = generateEntry(currentPartCount++);
			}
		}
		// When the last class closed a part, the fresh part holds no bytes and is not kept.
		if(currentEntry.getTotalSizeBytes() > 0)
			this.entries.add(currentEntry);
	}
	
	public SanitizerProto.PJarLogicalBuilder.Builder getLogicalBuilder(){
		
		SanitizerProto.PJarLogicalBuilder.Builder result = SanitizerProto.PJarLogicalBuilder.newBuilder();
		result.setJarName(this.jarName);
		for(LogicalBuilderEntry logicalEntry : this.entries){
			result.addLogicalParts(logicalEntry.getBuilder());
		}
		return result;
	}
	
	public MinimizedLogicalEntries getMinimizedEntries(){
		
		MinimizedLogicalEntries result = new MinimizedLogicalEntries(this.jarName);
		for(LogicalBuilderEntry logicalEntry : this.entries){
			result.addEntry(logicalEntry.getMinimizedEntry());
		}
		return result;
	}
	
	/**
	 * True before finishedAddingClasses has run, and also afterwards if no part was kept.
	 */
	public boolean isEmpty(){
		return this.entries.isEmpty();
	}
}
