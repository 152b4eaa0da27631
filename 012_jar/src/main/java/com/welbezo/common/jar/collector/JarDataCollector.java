/*
 * Callbacks a collector gets while jars are walked: per jar, per class with an ASM ClassVisitor,
 * and once when the whole visitation ends; getName identifies the collector.
 */
package com.welbezo.common.jar.collector;

import com.welbezo.common.discovery.ClassFileData;

import org.objectweb.asm.ClassVisitor;

public interface JarDataCollector {
    
    /**
     * @return True if this collector is visiting this jar; false otherwise
     */
    public boolean visitJar(JarCollectorData jarData);
    
    public void endVisitJar(JarCollectorData jarData, JarDataPersistence persistence);
    
    
    public ClassVisitor visitClass(ClassFileData classData);
    
    public void endVisitClass(boolean success);
    
    
    public void jarVisitationEnded();

    
    public String getName();
}
