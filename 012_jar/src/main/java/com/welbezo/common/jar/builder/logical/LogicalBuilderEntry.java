/*
 * One numbered part of a jar: a PJarBuilderLogicalPart builder collecting new class names, plus a
 * running byte total and the last class added. Both the builder and the minimized form throw until
 * at least one class has been added.
 */
package com.welbezo.common.jar.builder.logical;

import com.welbezo.common.messages.SanitizerProto;

public class LogicalBuilderEntry {

	private final SanitizerProto.PJarBuilderLogicalPart.Builder builder;
	/**
	 * When classes arrive in sorted order, this is the part's greatest original name, which
	 * getMinimizedEntry records as the part's boundary.
	 */
	private LogicalClassEntry lastEntry;
	private int totalSizeBytes;
	
	public LogicalBuilderEntry(int id,String name){
		
		this.totalSizeBytes = 0;
		this.builder = SanitizerProto.PJarBuilderLogicalPart.newBuilder();
		this.builder.setPartId(id);
		this.builder.setPartName(name);
	}
	
	public int id(){
		return this.builder.getPartId();
	}
	
	public String getName(){
		return this.builder.getPartName();
	}
	
	public int getTotalSizeBytes(){
		return this.totalSizeBytes;
	}
	
	public boolean isEmpty(){
		return this.builder.getClassNamesCount() == 0;
	}
	
	public void addClass(LogicalClassEntry classEntry){
		
		this.totalSizeBytes += classEntry.getBytecodeSize();
		this.builder.addClassNames(classEntry.getNewName());
		this.lastEntry = classEntry;
	}
	
	public SanitizerProto.PJarBuilderLogicalPart.Builder getBuilder(){
		
		if(this.isEmpty())
			throw new IllegalStateException();
		// Returns the live builder, so later addClass calls still change what the caller holds.
		return this.builder;
	}
	
	public MinimizedLogicalEntry getMinimizedEntry(){
		
		if(this.isEmpty())
			throw new IllegalStateException();
		// lastEntry is set here, because the isEmpty check above proved that addClass has run.
		String lastClassName = this.lastEntry.getOrigName();
		return new MinimizedLogicalEntry(this.builder.getPartId(), 
				this.builder.getPartName(), 
				lastClassName);
	}
}
