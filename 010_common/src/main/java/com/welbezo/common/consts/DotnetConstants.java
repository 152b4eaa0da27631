package com.welbezo.common.consts;

/**
 * The Class DotnetConstants contains all constants used by Dotnet API.
 */
public class DotnetConstants {

    /**
     * The constructor name in CLR byte code and metadata.
     */
    public static final String CLR_INIT_METHOD_NAME = ".ctor";

    /**
     * The static constructor name in CLR byte code and metadata.
     */
    public static final String CLR_CLINIT_METHOD_NAME = ".cctor";

    /**
     * The static initializer name Dotnet qualified names. Internally it is denoted by
     * {@link #CLR_CLINIT_METHOD_NAME}.
     */
    public static final String CLINIT_DOTNET_NAME = "static";

    /**
     * Dotnet .Net compiled executable file extension.
     */
    public static final String EXE_FILE_EXT = ".exe";

    /**
     * Dotnet .Net compiled dynamic-link library file extension. A DLL is Microsoft's implementation
     * of the shared library concept in the Microsoft Windows operating systems.
     */
    public static final String DLL_FILE_EXT = ".dll";

    /**
     * Program database file extension. A PDB file is a file created by Microsoft Visual Studio that
     * is used to store debugging and project state information.
     */
    public static final String PDB_FILE_EXT = ".pdb";

    /**
     * Dotnet C# source code file extension.
     */
    public static final String CSHARP_FILE_EXT = ".cs";

    /**
     * Dotnet C++ source code file extension.
     */
    public static final String CPP_CLI_FILE_EXT = ".cpp";

    /**
     * Dotnet Visual Basic source code file extension.
     */
    public static final String VB_FILE_EXT = ".vb";

    /**
     * Active Server Pages scripting source code file extension. ASP is a series of server-side
     * scripting engines for dynamically generated web pages.
     */
    public static final String ASPX_FILE_EXT = ".aspx";

    /**
     * Active Server Page dynamic web page source code file extension.
     */
    public static final String CSHTML_FILE_EXT = ".cshtml";

    /**
     * The dictionary class name.
     */
    public static final String DICTIONARY_CLASS_NAME = "System.Collections.Generic.Dictionary";
}
