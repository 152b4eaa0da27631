/*
 * Classifies names by extension as .NET binaries (.exe and .dll), metadata (.exe, .dll and .pdb)
 * or source files. The binary and metadata checks compare case-sensitively, while the source check
 * ignores case. Each method returns false for a null name or when extractResourceExtension returns
 * null.
 */
package com.welbezo.common.util;

import java.io.File;

public class DotnetUtil {
	public static boolean isPEResourceName(String resourceName) {
		if (resourceName == null)
			return false;

		String resourceExt = JavaUtil.extractResourceExtension(resourceName);
		if (resourceExt == null)
			return false;

		// The comparison is exact and includes the dot, so an extension of ".DLL" does not match.
		return resourceExt.equals(".exe") || resourceExt.equals(".dll");
	}

	public static boolean isDotnetMetadataFile(String resourceName) {
		if (resourceName == null)
			return false;

		String resourceExt = JavaUtil.extractResourceExtension(resourceName);
		if (resourceExt == null)
			return false;

		return resourceExt.equals(".exe") || resourceExt.equals(".dll") || resourceExt.equals(".pdb");
	}

	public static boolean isDotnetSourceFile(String sourceFile) {
		if (sourceFile == null)
			return false;

		String resourceExt = JavaUtil.extractResourceExtension(sourceFile);
		if (resourceExt == null)
			return false;

		// The comparison ignores case, so an extension of ".CS" matches.
		return resourceExt.equalsIgnoreCase(".cs") || resourceExt.equalsIgnoreCase(".cpp") || resourceExt.equalsIgnoreCase(".vb")
				|| resourceExt.equalsIgnoreCase(".aspx") || resourceExt.equalsIgnoreCase(".cshtml");
	}

	/**
	 * Only the file name is checked and the contents are never read; a null File throws
	 * NullPointerException.
	 */
	public static boolean isProbablyPEFile(File jarFile) {
		return isPEResourceName(jarFile.getName());
	}
}
