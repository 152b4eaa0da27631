/*
 * States a jar can carry; PhysicalJarBuilder acts only on NEW.
 */
package com.welbezo.common.jar.collector;

public enum JarVisitationState {
    NEW,
    
    SERVICE_NEW,
    
    OLD;
}
