/*
 * Decides whether a method is a class-loader lookup. Two name-plus-descriptor pairs match for any
 * owner, and two more match only for the exact owners stored in the static set.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.HashSet;

public final class LoaderMethodFilter 
{

	private static final HashSet loaderMethods = new HashSet();
	
	static
	{
		loaderMethods.add("org/eclipse/osgi/internal/loader/ModuleClassLoader.findClass" + 
			    "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");
		
		loaderMethods.add("org/jboss/modules/ModuleClassLoader.findClass" + 
	    	    "(Ljava/lang/String;ZZ)Ljava/lang/Class;");
	}
	
	public static boolean isLoaderMethod(String owner, String name, String desc)
	{
		String nameAndDesc = name + desc;
		
		if  ((nameAndDesc.equals("loadClass(Ljava/lang/String;Z)Ljava/lang/Class;"))
			 ||
			 (nameAndDesc.equals("findClass(Ljava/lang/String;)Ljava/lang/Class;")))
		{
			return true;
		}
		
		// The owner is the slash-separated internal name, joined by a dot. For example, owner a/B,
		// name findClass and descriptor (Ljava/lang/String;ZZ)Ljava/lang/Class; give
		// a/B.findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;.
		String key = owner + "." + nameAndDesc;
		
		return loaderMethods.contains(key);
	}
	
}
