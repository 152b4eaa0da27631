/*
 * Detects the host operating-system family once, when the class loads, from the os.name property,
 * and uses it to adapt paths, native library names and command parameters. OsFamilyType.detect
 * picks the family, the result is cached in a static field, and the other helpers read that field.
 * The rest are string helpers for names and extensions, plus directory lookups from system
 * properties.
 */
package com.welbezo.common.util;

import java.io.File;
import java.io.IOException;

public class OSUtil
{
	public enum OsFamilyType
	{
		WIN(";", "win"), 
		OSX(":", "mac"), 
		NIX(":", "nix", "nux"), 
		SOLARIS(":", "sunos");

		private final String pathSeparator;
		private final String[] infixes;

		private OsFamilyType(String pathSeparator, String... infixes) 
		{
			this.pathSeparator = pathSeparator;
			this.infixes = infixes;
		}

		/**
		 * Checks families in declaration order and the first match wins. A name matching none
		 * falls back to NIX.
		 */
		public static OsFamilyType detect() 
		{
			if (WIN.is()) 
			{
				return WIN;
			}
			if (OSX.is()) 
			{
				return OSX;
			}
			if (NIX.is()) 
			{
				return NIX;
			}
			if (SOLARIS.is()) 
			{
				return SOLARIS;
			}
			// fall-back
			return NIX;
		}

		/**
		 * Lowercases os.name and matches any infix as a substring. For example, "Mac OS X" becomes
		 * "mac os x", which contains "mac".
		 */
		private boolean is() 
		{
			String osName = System.getProperty("os.name");
			String osNameLower = osName.toLowerCase();
			for (String infix : infixes) 
			{
				if (osNameLower.contains(infix)) 
				{
					return true;
				}
			}
			return false;
		}

		public String getPathSeparator()
		{
			return pathSeparator;
		}

		public boolean isWindows() 
		{
			return this == WIN;
		}

		public boolean isMac() 
		{
			return this == OSX;
		}

		public boolean isNix()
		{
			return this == NIX;
		}

		public boolean isSolaris()
		{
			return this == SOLARIS;
		}
	}

	private static final String osName = System.getProperty("os.name");
	/**
	 * Computed once at class initialization, so every later call sees the same family.
	 */
	private static final OsFamilyType osFamily = OsFamilyType.detect();

	public static String getOsName()
	{
		return osName;
	}

	public static OsFamilyType getOsFamily()
	{
		return osFamily;
	}

	public static String getPathSeparator()
	{
		return osFamily.getPathSeparator();
	}

	public static String joinPaths(String basePath, String relFilePath)
	{
		// Avoids a doubled separator: "a/" + "b" gives "a/b", while "a" + "b" inserts
		// File.separator.
		if (basePath.endsWith(File.separator))
		{
			return basePath + relFilePath;
		}
		else
		{
			return basePath + File.separator + relFilePath;
		}
	}

	/**
	 * On Windows the path is lowercased, so paths differing only in case compare equal. Other
	 * families return it unchanged.
	 */
	public static String toCanonicalOSLocation(String location)
	{
		if (osFamily.isWindows())
		{
			return location.toLowerCase();
		}
		else
		{
			return location;
		}
	}

	public static String toPerfectCanonicalOSLocation(File file)
	{
		try
		{
			String filePath = file.getCanonicalPath();
			filePath = toCanonicalOSLocation(filePath);

			return filePath;
		}
		catch (IOException ioe)
		{
			// Converts the checked IOException from getCanonicalPath into an unchecked exception.
			throw new IllegalStateException(ioe);
		}
	}
	
	public static int getAvailableProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}
	
	public static String getWorkingDirectory()
	{
		return System.getProperty("user.dir");
	}
	
	public static String getHomeDirectory()
	{
		return System.getProperty("takipi.home");
	}

	/**
	 * The resources.dir property takes precedence; without it, user.dir is used.
	 */
	public static String getResourcesDirectory()
	{
		String resourcesDir = System.getProperty("resources.dir");

		if (resourcesDir != null)
		{
			return resourcesDir;
		}

		return getWorkingDirectory();
	}
	
	public static String extractFileExtension(String fileName)
	{
		int periodIndex = fileName.lastIndexOf('.');

		if (periodIndex == -1)
		{
			return "";
		}

		// The result keeps the period and is lowercased: "Report.PDF" gives ".pdf", and "a.tar.gz"
		// gives ".gz".
		String fileExtension = fileName.substring(periodIndex).toLowerCase();

		return fileExtension;
	}

	public static String extractFileName(String fullPackagePath)
	{
		// Takes the text after the last '/' and lowercases it: "com/a/B.class" gives "b.class". A
		// name without '/' yields "".
		int delimIndex = fullPackagePath.lastIndexOf('/');

		if (delimIndex == -1)
		{
			return "";
		}

		String fileName = fullPackagePath.substring(delimIndex + 1).toLowerCase();

		return fileName;
	}

	/**
	 * Walks up the parents, prepending each name with '/', until it reaches baseFile, a missing or
	 * unreadable file, or the root. A child /x/y/z with base /x gives "y/z". If the loop never
	 * runs, the result is null.
	 */
	public static String extractRelativePath(File childFile, File baseFile)
	{
		String relativePath = null;

		File curFile = childFile;

		while ((curFile != null) && (curFile.exists()) && (curFile.canRead()) && (!curFile.equals(baseFile)))
		{
			if (relativePath == null)
			{
				relativePath = curFile.getName();
			}
			else
			{
				relativePath = curFile.getName() + '/' + relativePath;
			}

			curFile = curFile.getParentFile();
		}

		return relativePath;
	}

	public static String toNativeLibraryName(String name)
	{
		// For "foo" this gives foo.dll, libfoo.dylib or libfoo.so. On Solaris the name is returned
		// unchanged.
		switch (osFamily)
		{
		case WIN:
			return name + ".dll";
		case OSX:
			return "lib" + name + ".dylib";
		case NIX:
			return "lib" + name + ".so";
		case SOLARIS:
			return name;
		}

		return name;
	}
	
	public static String wrapParam(String param)
	{
		if (osFamily.isWindows())
		{
			// Quotes the parameter on Windows only, so a value with spaces stays one argument
			// there.
			return "\"" + param + "\"";
		}
		
		return param;
	}
	
	public static String toSafeFileName(String input)
	{
        StringBuilder sb = new StringBuilder(input.length()); 
        
        for (int i = 0; i < input.length(); i++)
        {
                char c = input.charAt(i);
                
                // Each character outside ASCII letters and digits becomes '_', so the length is
                // preserved: "a b.txt" gives "a_b_txt".
                if (   ((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) ||
                	    ((c >= 'a') && (c <= 'z')))
                {
                	sb.append(c);
                } 
                else
                {
                	sb.append('_');
                }
        }
        
        return sb.toString();
	}
}
