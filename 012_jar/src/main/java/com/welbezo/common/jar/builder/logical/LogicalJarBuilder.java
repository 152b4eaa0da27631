/*
 * Acts as a jar visitor: it records each class that ends successfully, with the new name chosen by
 * the subclass and its class-file size, and groups the classes into logical parts when the jar
 * ends. Calls must run as visitJar, then visitClass and endVisitClass for each class, then
 * endVisitJar. Only after that do getLogicalBuilder and getMinimizedLogicalEntries work. The class
 * in progress is held in logicalClassEntry between visitClass and endVisitClass. Each accepted
 * class also adds its package to jarPackages, and once a jar has ended, a further visitJar throws.
 */
package com.welbezo.common.jar.builder.logical;

import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.jar.collector.JarDataPersistence;
import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.util.JavaUtil;

import java.util.Collection;
import java.util.HashSet;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public abstract class LogicalJarBuilder implements JarDataCollector {

	private final String jarName;
	private final int maxLogicalPartSizeBytes;
	/**
	 * Internal package names of accepted classes; many classes in one package add a single entry
	 * to the set.
	 */
	protected final Collection<String> jarPackages;
	private boolean initialized;
	/**
	 * Set by visitClass and cleared once the class has been added, so it is non-null only while a
	 * class is in progress.
	 */
	private LogicalClassEntry logicalClassEntry;
	private LogicalBuilderEntries logicalEntries;
	
	public LogicalJarBuilder(String jarName,int maxLogicalPartSizeBytes){
		
		if(jarName == null)
			throw new IllegalArgumentException();
		this.jarName = jarName;
		this.logicalClassEntry = null;
		this.maxLogicalPartSizeBytes = maxLogicalPartSizeBytes;
		this.jarPackages = new HashSet<>();
	}
	
	private LogicalClassEntry createClassEntry(String origName,String newName,int bytecodeSize){
		return new LogicalClassEntry(origName, newName, bytecodeSize);
	}
	
	protected abstract String getClassNewName(String origName);
	
	private void addCurrentClassEntry(){
		
		// Throws when endVisitClass(true) comes without a pending class from visitClass.
		if(this.logicalClassEntry == null)
			throw new IllegalStateException();
		this.logicalEntries.addClassEntry(this.logicalClassEntry);
		String packageName = JavaUtil.toInternalPackageName(this.logicalClassEntry.getOrigName());
		this.jarPackages.add(packageName);
		// Clearing makes a repeated endVisitClass(true) for the same class throw instead of adding
		// the class twice.
		this.logicalClassEntry = null;
	}
	
	protected SanitizerProto.PJarLogicalBuilder.Builder getLogicalBuilder(){
		
		if(!this.initialized)
			throw new IllegalStateException();
		return this.logicalEntries.getLogicalBuilder();
	}
	
	protected MinimizedLogicalEntries getMinimizedLogicalEntries(){
		
		if(!this.initialized)
			throw new IllegalStateException();
		return this.logicalEntries.getMinimizedEntries();
	}
	
	protected Collection<String> getJarPackages(){
		return this.jarPackages;
	}
	
	private void beginVisitJar(){
		
		// The size limit is checked here rather than in the constructor, so a limit of zero or
		// less fails only when visiting begins.
		if(this.maxLogicalPartSizeBytes <= 0)
			throw new IllegalArgumentException();
		if(this.initialized)
			throw new IllegalStateException();
		this.logicalEntries = new LogicalBuilderEntries(this.jarName, this.maxLogicalPartSizeBytes);
	}
	
	@Override
	public boolean visitJar(JarCollectorData jarData) {
		
		beginVisitJar();
		return true;
	}

	private void setupNewClassEntry(ClassFileData classFileData){
		
		String className = classFileData.getClassName();
		String newName = getClassNewName(className);
		// The size is the length of the raw class bytes, which is what fills parts toward the
		// limit.
		this.logicalClassEntry = createClassEntry(className,newName,classFileData.getClassBytes().length);
	}
	
	@Override
	public ClassVisitor visitClass(ClassFileData classFileData) {

		setupNewClassEntry(classFileData);
		// The visitor does nothing, so the class body is not inspected; only the name and size
		// taken above are used.
		return new ClassVisitor(Opcodes.ASM9) {};
	}

	@Override
	public void endVisitClass(boolean success) {

		// A failed class is not added; its pending entry is replaced by the next visitClass.
		if(success)
			addCurrentClassEntry();
	}

	@Override
	public void endVisitJar(JarCollectorData jarData, JarDataPersistence persistence) {

		// Parts are cut once, here; setting initialized then allows the two getters.
		this.logicalEntries.finishedAddingClasses();
		this.initialized = true;
	}

	@Override
	public void jarVisitationEnded() {}
}
