package com.welbezo.bugtale.agent.instrument2;

public final class PathNormalizer {

	public static String normalizePath(String path) {
		if ((path == null) || 
		    (path.isEmpty())) 
		{
			// Null and empty input both give the empty string.
			return "";
		}

		String removeScopeDefinitionTok = path.replace('\\', '/').replace("*", "").replace("?", "");
		while (removeScopeDefinitionTok.contains("//")) {
			removeScopeDefinitionTok = removeScopeDefinitionTok.replace("//", "/");
		}

		if (removeScopeDefinitionTok.endsWith("/")) {
			removeScopeDefinitionTok = removeScopeDefinitionTok.substring(0, (removeScopeDefinitionTok.length() - 1));
		}

		if (removeScopeDefinitionTok.startsWith("/")) {
			removeScopeDefinitionTok = removeScopeDefinitionTok.substring(1);
		}

		return removeScopeDefinitionTok;
	}
}
