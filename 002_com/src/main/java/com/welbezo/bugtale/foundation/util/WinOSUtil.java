/*
 * Bridges Java to native methods for listing running VMs' command lines and for reading and
 * writing Windows registry values. Each public wrapper rejects null arguments, passes the root as
 * its enum ordinal, and turns any Exception or UnsatisfiedLinkError (which a missing native
 * library surfaces as) into a logged error and a null or false result. String lists cross the
 * native boundary in a length-prefixed form, decoded by cstringToList and encoded by
 * listToCstring.
 */
package com.welbezo.bugtale.foundation.util;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;

import java.util.ArrayList;
import java.util.List;

public class WinOSUtil
{
    /**
     * Native code receives ordinal(), so declaration order is the numeric code; reordering or
     * inserting constants changes which root is sent.
     */
    public enum RegistryKeyRoot
    {
    	REG_SRCH_ROOT_CLASSES,
    	REG_SRCH_ROOT_CURRENT_CONFIG,
    	REG_SRCH_ROOT_CURRENT_USER,
    	REG_SRCH_ROOT_LOCAL_MACHINE,
    	REG_SRCH_ROOT_USERS
    }

    static {
    	try {
    		// A load failure is only logged, so the class still initializes and later native calls
    		// throw UnsatisfiedLinkError, which the wrappers catch.
    		System.loadLibrary("TakipiAgent");	    	// Load the native library
		} catch (Throwable ex) {
			SmartAttachLogger.error("TakipiAgent library is missing");
		}
    }

    private native static String jniGetVMsCommandLines();
    private native static boolean jniRegistryKeyExists(int keyRoot, String keyPath, String keyName);
    private native static String jniGetRegistryKeyValue(int keyRoot, String keyPath, String keyName);
    private native static boolean jniSetRegistryKeyValue(int keyRoot, String keyPath, String keyName, String multiValue);

    public static List<String> getVMsCommandLines()
    {
    	try {
			String vmsCommandLines = jniGetVMsCommandLines();
			List<String> vmsCommandLinesList = cstringToList(vmsCommandLines);
			return vmsCommandLinesList;
		} catch (Exception | UnsatisfiedLinkError ex) {
			SmartAttachLogger.error("Calling native method TakipiAgent.jniGetVMsCommandLines failed.");
		}

    	// Null signals failure, unlike an empty list, which means the native call returned no
    	// entries.
    	return null;

    }

	public static boolean registryKeyExists(RegistryKeyRoot keyRoot, String keyPath, String keyName)
	{
		if (keyRoot == null || keyPath == null || keyName == null)
		{
			return false;
		}

		try
		{
			return jniRegistryKeyExists(keyRoot.ordinal(), keyPath, keyName);
		}
		catch (Exception | UnsatisfiedLinkError ex)
		{
			SmartAttachLogger.error("Calling native method TakipiAgent.jniIsRegistryKeyExist failed.");
			return false;
		}

	}

	public static List<String> getRegistryKeyMultiValue(RegistryKeyRoot keyRoot, String keyPath, String keyName)
	{
		if (keyRoot == null || keyPath == null || keyName == null)
		{
			return null;
		}

		try
		{
			String multiKeyValue = jniGetRegistryKeyValue(keyRoot.ordinal(), keyPath, keyName);
			List<String> multiKeyValueList = cstringToList(multiKeyValue);
			return multiKeyValueList;
		}
		catch (Exception | UnsatisfiedLinkError ex)
		{
			SmartAttachLogger.error("Calling native method TakipiAgent.jniGetRegistryKeyValue failed.");
			return null;
		}
	}

	public static boolean setRegistryKeyMultiValue(RegistryKeyRoot keyRoot, String keyPath, String keyName, List<String> multiValue)
	{
		if (keyRoot == null || keyPath == null || keyName == null || multiValue == null)
		{
			return false;
		}

		try
		{
			// Encoded before the native call, e.g. ["ab", "c"] becomes "2:ab1:c".
			String multiValueStr = listToCstring(multiValue);
			return jniSetRegistryKeyValue(keyRoot.ordinal(), keyPath, keyName, multiValueStr);
		}
		catch (Exception | UnsatisfiedLinkError ex)
		{
			SmartAttachLogger.error("Calling native method TakipiAgent.jniSetRegistryKeyValue failed.");
			return false;
		}
	}

    /*
     * serialized c string list is in the following format:
     *
     * n1:s1n2:s2n3:s3......
     *
     * where nX is the length of sX in decimal ASCII
     */
    private static List<String> cstringToList(String cstr)
    {
        List<String> list = new ArrayList<String>();

        int start = 0;
        // An empty string has no colon and yields an empty list; a null string throws
        // NullPointerException, which the callers catch as a failure.
        int end = cstr.indexOf(":");
        while (end != -1)
        {
            // Tracing "2:ab1:c": end=1, length 2, start=2, end=4 gives "ab"; the next colon is at
            // 5, length 1, start=6, end=7 gives "c"; no colon follows, so the loop stops.
            final int clLength = Integer.parseInt(cstr.substring(start, end));
            start = end + 1;
            end += clLength + 1;
            final String cl = cstr.substring(start, end);
            list.add(cl);

            start = end;
            // The search resumes after the element, so a colon inside an element is never taken as
            // a separator.
            end = cstr.indexOf(":", end);
        }

        return list;
    }

    /*
     * serialized string list is in the following format:
     *
     * n1:s1n2:s2n3:s3......
     *
     * where nX is the length of sX in decimal ASCII
     */
    private static String listToCstring(List<String> list)
    {
    	StringBuilder builder = new StringBuilder();

        for (int i = 0; i < list.size(); ++i)
        {
            final String element = list.get(i);
            // Length counts UTF-16 chars, matching the substring offsets the decoder uses.
            final String elementLength = Integer.toString(element.length());
            builder.append(elementLength + ":" + element);
        }

        return builder.toString();
    }
}
