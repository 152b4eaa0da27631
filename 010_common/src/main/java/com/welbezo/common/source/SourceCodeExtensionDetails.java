/*
 * Classifies a source-file extension into a language once, at construction, and keeps that result.
 * The public is* queries only compare the stored value against one constant. detectLanguage tries
 * its checks in a fixed order, and the first match wins. Every comparison ignores case and expects
 * the leading dot, so ".JAVA" counts as Java while "java" is UNKNOWN. CSHARP, CPP_CLI and VB have
 * no query of their own, but isKnownLanguage still returns true for them.
 */
package com.welbezo.common.source;

import com.welbezo.common.consts.JavaConstants;

public class SourceCodeExtensionDetails {

    public SourceCodeExtensionDetails(String sourceFileExt) {
        this.language = detectLanguage(sourceFileExt);
    }

    public boolean isKnownLanguage() {
        return language != Language.UNKNOWN;
    }

    public boolean isJava() {
        return language == Language.JAVA;
    }

    public boolean isScala() {
        return language == Language.SCALA;
    }

    public boolean isGroovy() {
        return language == Language.GROOVY;
    }

    public boolean isClojure() {
        return language == Language.CLOJURE;
    }

    /////////////////////////////////////////////////////////
    // Internal APIs
    /////////////////////////////////////////////////////////

    private enum Language {
        UNKNOWN,
        JAVA,
        SCALA,
        GROOVY,
        CLOJURE,
        CSHARP,
        CPP_CLI,
        VB
    }

    /**
     * Assigned once in the constructor and never changed, so repeated queries always give the same
     * answer.
     */
    private final Language language;

    private static Language detectLanguage(String sourceFileExt) {
        // Null and empty input are handled here, before any internalIs* helper runs. Those helpers
        // call equalsIgnoreCase on the argument and would throw on null.
        if (sourceFileExt == null || sourceFileExt.isEmpty()) {
            return Language.UNKNOWN;
        } else if (internalIsJava(sourceFileExt)) {
            return Language.JAVA;
        } else if (internalIsScala(sourceFileExt)) {
            return Language.SCALA;
        } else if (internalIsGroovy(sourceFileExt)) {
            return Language.GROOVY;
        } else if (internalIsClojure(sourceFileExt)) {
            return Language.CLOJURE;
        } else if (internalIsCSharp(sourceFileExt)) {
            return Language.CSHARP;
        } else if (internalIsCPPCLI(sourceFileExt)) {
            return Language.CPP_CLI;
        } else if (internalIsVB(sourceFileExt)) {
            return Language.VB;
        }
        // Reached when no check matched, for example ".py" or an extension given without its dot.
        return Language.UNKNOWN;
    }

    private static boolean internalIsJava(String sourceFileExt) {
        return sourceFileExt.equalsIgnoreCase(".java");
    }

    private static boolean internalIsScala(String sourceFileExt) {
        return sourceFileExt.equalsIgnoreCase(".scala");
    }

    private static boolean internalIsGroovy(String sourceFileExt) {
        return sourceFileExt.equalsIgnoreCase(".groovy");
    }

    private static boolean internalIsClojure(String sourceFileExt) {
        // Clojure can have several extensions. Each entry of the shared constant array is compared
        // ignoring case, and the first hit returns true.
        for (String clojureFileExt : JavaConstants.CLOJURE_FILE_EXT) {
            if (sourceFileExt.equalsIgnoreCase(clojureFileExt)) {
                return true;
            }
        }
        return false;
    }

    private static boolean internalIsCSharp(String sourceFileExt) {
        return sourceFileExt.equalsIgnoreCase(".cs");
    }

    private static boolean internalIsCPPCLI(String sourceFileExt) {
        return sourceFileExt.equalsIgnoreCase(".cpp");
    }

    private static boolean internalIsVB(String sourceFileExt) {
        return sourceFileExt.equalsIgnoreCase(".vb");
    }

}
