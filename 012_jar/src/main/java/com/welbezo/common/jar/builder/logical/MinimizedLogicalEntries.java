/*
 * Maps a class name to the name of its part for one jar. It is built either from
 * LogicalBuilderEntries or from a stored PMinimizedLogicalBuilder message, and toProto writes it
 * back out. Each entry keeps only its part's last original class name, which is enough because
 * parts hold contiguous ranges of sorted names.
 */
package com.welbezo.common.jar.builder.logical;

import com.welbezo.common.messages.SanitizerProto;

import java.util.ArrayList;
import java.util.Collection;

public class MinimizedLogicalEntries {

	private final String jarName;
	private final Collection<MinimizedLogicalEntry> entries;
	
	public MinimizedLogicalEntries(String jarName){
		this.jarName = jarName;
		this.entries = new ArrayList<>();
	}
	
	public MinimizedLogicalEntries(SanitizerProto.PMinimizedLogicalBuilder proto){
		
		this(proto.getJarName());
		// Parts keep the message's order, which getPartForClassname relies on.
		for(SanitizerProto.PMinimizedLogicalPart part : proto.getMinimizedLogicalPartsList()){
			this.entries.add(new MinimizedLogicalEntry(part));
		}
	}
	
	public String getJarName(){
		return this.jarName;
	}
	
	public boolean hasEntries(){
		return !this.entries.isEmpty();
	}
	
	public void addEntry(MinimizedLogicalEntry entry){
		this.entries.add(entry);
	}
	
	public String getPartForClassname(String className){
		
		if(className == null)
			throw new IllegalArgumentException();
		// Parts are in class name order, so the first part whose last class is not before the name holds it
		for(MinimizedLogicalEntry entry : this.entries){
			
			String lastClassName = entry.getLastClassName();
			// For example, with parts ending at "a/B" and "c/D", the name "b/X" sorts after "a/B"
			// but not after "c/D", so the second part's name is returned.
			if(className.compareTo(lastClassName) <= 0)
				return entry.getPartName();
		}
		// Reached for a name past the last part's boundary, or for any name when there are no
		// entries; the message gives the jar name and the class name separated by a tab.
		throw new IllegalArgumentException(this.jarName + "\t" + className);
	}
	
	public SanitizerProto.PMinimizedLogicalBuilder toProto(){
		
		SanitizerProto.PMinimizedLogicalBuilder.Builder result = SanitizerProto.PMinimizedLogicalBuilder.newBuilder();
		result.setJarName(this.jarName);
		for(MinimizedLogicalEntry entry : this.entries){
			result.addMinimizedLogicalParts(entry.getBuilder());
		}
		return result.build();
	}
}
