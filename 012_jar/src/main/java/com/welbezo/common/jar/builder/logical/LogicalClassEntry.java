/*
 * Records one class's original name, new name and bytecode size, and rejects null names and
 * negative sizes. The ordering sorts by original name, then new name, then size, and this order
 * decides which classes share a part.
 */
package com.welbezo.common.jar.builder.logical;

public class LogicalClassEntry implements Comparable<LogicalClassEntry>{

	private final String origName;
	private final String newName;
	private final int bytecodeSize;
	
	public LogicalClassEntry(String origName,String newName,int bytecodeSize){
		
		if(origName == null || newName == null || bytecodeSize < 0)
			throw new IllegalArgumentException();
		this.origName = origName;
		this.newName = newName;
		this.bytecodeSize = bytecodeSize;
	}
	
	public String getOrigName(){
		return this.origName;
	}
	
	public String getNewName(){
		return this.newName;
	}
	
	public int getBytecodeSize(){
		return this.bytecodeSize;
	}

	@Override
	public int compareTo(LogicalClassEntry o) {
		
		int res = this.origName.compareTo(o.origName);
		if(res != 0)
			return res;
		res = this.newName.compareTo(o.newName);
		if(res != 0)
			return res;
		// Entries equal in all three fields compare as 0, so a TreeSet of them keeps one.
		return this.bytecodeSize - o.bytecodeSize;
	}
}
