/*
 * Holds a part id, a part name and the part's last original class name. It converts to and from a
 * PMinimizedLogicalPart message, and the constructors and getBuilder carry the same three fields,
 * so a round trip keeps them.
 */
package com.welbezo.common.jar.builder.logical;

import com.welbezo.common.messages.SanitizerProto;

public class MinimizedLogicalEntry {

	private final int id;
	private final String partName;
	/**
	 * Upper bound used for lookup: a name at or below it, and above the previous part's bound,
	 * belongs to this part.
	 */
	private final String lastClassName;
	
	public MinimizedLogicalEntry(int id,String partName,String lastClassName){
		
		this.id = id;
		this.partName = partName;
		this.lastClassName = lastClassName;
	}
	
	public MinimizedLogicalEntry(SanitizerProto.PMinimizedLogicalPart proto){
		
		this.id = proto.getPartId();
		this.partName = proto.getPartName();
		this.lastClassName = proto.getLastClassName();
	}
	
	public int getId(){
		return this.id;
	}
	
	public String getPartName(){
		return this.partName;
	}
	
	public String getLastClassName(){
		return this.lastClassName;
	}
	
	public SanitizerProto.PMinimizedLogicalPart.Builder getBuilder(){
		
		SanitizerProto.PMinimizedLogicalPart.Builder result = SanitizerProto.PMinimizedLogicalPart.newBuilder();
		result.setPartId(this.id);
		result.setPartName(this.partName);
		result.setLastClassName(this.lastClassName);
		// A new builder is made on each call, so a caller can change it without altering this
		// entry.
		return result;
	}
}
