/*
 * Records a local variable's owning method, name, descriptor and scope labels. Only name,
 * descriptor and the mutable index, which starts at -1, are visible outside.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public final class LocalVariableInfo {

	private String owner;
	public final String name;
	public final String descriptor;
	private Label startLabel;
	private Label endLabel;
	public int index;

	public LocalVariableInfo(String owningMethod, String varName, String varDescriptor, Label startLbl, Label endLbl) {
		owner = owningMethod;
		name = varName;
		descriptor = varDescriptor;
		startLabel = startLbl;
		endLabel = endLbl;
		index = -1;
	}
}
