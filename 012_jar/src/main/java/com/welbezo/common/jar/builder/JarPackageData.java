/*
 * Holds a package name and a list of child packages, forming a tree that toProto turns into nested
 * PJarPackage messages. Equality, hash code and text form rest on the name alone, so two nodes
 * with the same name but different children count as equal.
 */
package com.welbezo.common.jar.builder;

import com.welbezo.common.messages.SanitizerProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JarPackageData {

	private final String packageName;
	private final List<JarPackageData> subPackages;
	
	public JarPackageData(String packageName){
		this.packageName = packageName;
		this.subPackages = new ArrayList<>();
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	/**
	 * Returns the field itself, so adding to or removing from the result changes this node's
	 * children.
	 */
	public Collection<JarPackageData> getSubPackages(){
		return subPackages;
	}
	
	public void addPackage(JarPackageData packageData){
		this.subPackages.add(packageData);
	}
	
	public SanitizerProto.PJarPackage toProto(){
		
		SanitizerProto.PJarPackage.Builder result = SanitizerProto.PJarPackage.newBuilder();
		result.setPackageName(this.packageName);
		// Each child converts itself the same way, so the whole subtree below this node is nested
		// in the result, in the order children were added.
		for(JarPackageData subPackage : this.subPackages){
			result.addSubPackages(subPackage.toProto());
		}
		return result.build();
	}
	
	@Override
	public String toString(){
		return this.packageName;
	}
	
	@Override
	public int hashCode(){
		return this.packageName.hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		JarPackageData other = (JarPackageData) o;
		return this.packageName.equals(other.packageName);
	}
}
