/*
 * Runs MethodHashVisitor over a class's bytecode to fill a ParseResult with an instruction index
 * and, when requested, method hashes. parse takes bytes from the request or else loads the owner's
 * .class resource, then packs the request's parameter lists and hands method, patterns, index and
 * result to the visitor. Failures are logged and return a result whose index is -1, never an
 * exception.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument2.MethodHashVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RtClassParser {
    /**
     * parse sets the instruction index to this sentinel before reading and again after any
     * failure.
     */
    public static final int MLPU_INVALID_INSTRUCTION_INDEX = -1;
    public static final int MLPU_INVALID_METHOD_HASH = -1;
 
	public static ParseResult parse(InstrumentRequest instrumentRequest) {
		ParseResult result = new ParseResult();
		
		try
    	{

    		// The list exists only when hashes are requested. Otherwise methodsHashes is null,
    		// except after a failure, when it becomes an empty list.
    		if(instrumentRequest.isCollectHashes()) {
            	result.methodsHashes = new ArrayList<>();
    		}
            else {
            	result.methodsHashes = null;
            }

    		result.originalInsnIndex = MLPU_INVALID_INSTRUCTION_INDEX;

    		// Get class bytes
            byte[] cb = readClassBytes(instrumentRequest);
            // Missing bytes return early with the defaults already set, skipping packing and
            // parsing.
            if(cb == null) {
                return result;
            }

            // Packing must precede the visit so that each pattern's array accessors hold every
            // value added through the request.
            instrumentRequest.getPrimaryHash().packParams();
            if(instrumentRequest.getSecondaryHash() != null) {
            	instrumentRequest.getSecondaryHash().packParams();
            }
            if(instrumentRequest.getTertiaryHash() != null) {
            	instrumentRequest.getTertiaryHash().packParams();
            }

            // Flags 0 parse the whole class, including debug information.
            ClassReader cr = new ClassReader(cb);
            cr.accept(new MethodHashVisitor(
            		instrumentRequest.getMethodName(),
            		instrumentRequest.getMethodDesc(),
            		instrumentRequest.getPrimaryHash(),
            		instrumentRequest.getSecondaryHash(),
            		instrumentRequest.getInsnIndex(),
            		instrumentRequest.getTertiaryHash(),
            		instrumentRequest.isCollectHashes(),
            		result),
            	0);
        }
        catch (Throwable e) {
            LoggerUtil.error("RLC (RT Parser): parsing failed: " + e);
            result.methodsHashes = new ArrayList<>();
			result.originalInsnIndex = MLPU_INVALID_INSTRUCTION_INDEX;
        }

        LoggerUtil.info("RLC (RT Parser): The found original index is: " + result.originalInsnIndex);

        return result;
	}

    private static byte[] readClassBytes(InstrumentRequest instrumentRequest) {
        InputStream is = null;

        try {
            byte[] classBytes = instrumentRequest.getClassBytes();
            // Bytes supplied by the agent take priority. The resource lookup runs only when they
            // are null or empty.
            if(classBytes != null && classBytes.length != 0) {
            	return classBytes;
            }
            LoggerUtil.warn("RLC (RT Parser): No class bytes received from agent.");

            Class owner = instrumentRequest.getOwner();
            // A null owner throws IllegalArgumentException, which the catch turns into a null
            // return. For example, owner a.b.Outer$Inner is read from "/a/b/Outer$Inner.class";
            // the leading slash makes the name absolute rather than relative to the owner's
            // package.
            String className = classResourceName(owner);
            
            is = owner.getResourceAsStream("/" + className + ".class");
            
            if(is == null) {
                return null;
            }
            return readStream(is);
        } 
        catch (Exception e) {
            LoggerUtil.error("RLC (RT Parser): Error getting class bytes: " + 
            		e.getMessage());

            return null;
        }
        finally {
            IOUtil.closeQuietly(is);
        }
    }

    private static String classResourceName(Class clazz) {
    	if (clazz == null) {
    		throw new IllegalArgumentException("Clazz must not be null");
    	}

    	String className = clazz.getName();
    	if (className == null) {
    		throw new IllegalArgumentException("Class name must not be null");
    	}

    	String classResource = className.replace('.', '/');

    	return classResource;
    }

    private static byte[] readStream(InputStream in) 
    	throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// This reads in 16 KB chunks until read returns -1, appending each partial read by its
    	// actual length.
    	byte[] buf = new byte[16384];
    	int len = -1;
    	while ((len = in.read(buf, 0, buf.length)) != -1){
    		out.write(buf, 0, len);
    	}

    	return out.toByteArray();
    }
}
