/*
 * Detects the host OS from the "os.name" property and wraps shell commands, the native Windows
 * helper and a few file checks. Unix-only methods throw IllegalStateException on Windows, and the
 * Windows process query throws on Mac or other Unix-like systems. Command output is gathered line
 * by line by executeUnixProcess and then filtered or regex-parsed. Registry access simply
 * delegates to WinOSUtil.
 */
package com.welbezo.bugtale.foundation.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OSUtil{

    /**
     * Matches an lsof line whose fourth column is "cwd" and fifth is "DIR", capturing the trailing
     * path starting with "/". Example: "java 1234 user cwd DIR 8,1 4096 2 /home/user" captures
     * "/home/user".
     */
    private static final Pattern LSOF_CWD = Pattern.compile("^\\s*\\w+\\s+\\d+\\s+\\w+\\s+cwd\\s+DIR\\s+.*?(/[^\\s]*)\\s*$");

    public static String getOsName(){
        return System.getProperty("os.name");
    }

    /**
     * Each OS test does a lowercase substring check on the OS name, and more than one of them is
     * not mutually exclusive by construction.
     */
    public static boolean isWindows(){
        String os = getOsName().toLowerCase();
        return os.contains("win");
    }

    public static boolean isNix(){
        String os = getOsName().toLowerCase();
        return os.contains("nix") || os.contains("nux");
    }

    public static boolean isMac(){
        String os = getOsName().toLowerCase();
        return os.contains("mac");
    }

    public static boolean isSolaris(){
        String os = getOsName().toLowerCase();
        return os.contains("sunos");
    }

    /**
     * Runs "which" and keeps only output lines that contain the candidate, ignoring case. For
     * example, "/usr/bin/java" is kept for "java".
     */
    public static Collection<String> unixWhich(String candidate){
        if(isWindows())
            throw new IllegalStateException();

        Collection<String> result = new ArrayList<String>();

        Collection<String> processResult = executeUnixProcess("which " + candidate);
        for(String s : processResult){
            if(s.toLowerCase().contains(candidate.toLowerCase()))
                result.add(s);
        }

        return result;
    }

    /**
     * "ps -efww" gives one full, unwrapped command line per process. Every output line, the header
     * included, is passed to the filter.
     */
    public static Collection<String> findUnixProcesses(Filter<String> filter){
        if(isWindows())
            throw new IllegalStateException();

        Collection<String> processResult = executeUnixProcess("ps -efww");

        Collection<String> result = filter(processResult, filter);

        return result;
    }

    /**
     * Applies the same line filter to the command lines returned by the native Windows helper.
     */
    public static Collection<String> findWinVMsCommandLines(Filter<String> filter){
        if(isMac() || isNix())
            throw new IllegalStateException();

        Collection<String> clsResult = WinOSUtil.getVMsCommandLines();

        Collection<String> result = filter(clsResult, filter);

        return result;
    }

    private static Collection<String> filter(Collection<String> list, Filter<String> filter){
        Collection<String> result = new ArrayList<String>();
        for(String s : list){
            if(filter.passes(s))
                result.add(s);
        }
        return result;
    }

    /**
     * Mac goes straight to lsof. Other systems try pwdx first and fall back to lsof only when pwdx
     * yields no matching line. Returns null if neither finds a path.
     */
    public static File getUnixProcessWorkingDirectory(int processId){
        if(isWindows())
            throw new IllegalStateException();

        if(isMac())
            return getUnixProcessWorkingDirectoryLSOF(processId);
        else{
            File result = getUnixProcessWorkingDirectoryPWDX(processId);
            if(result != null)
                return result;
            else
                return getUnixProcessWorkingDirectoryLSOF(processId);
        }
    }

    /**
     * Returns the first output line that matches LSOF_CWD.
     */
    private static File getUnixProcessWorkingDirectoryLSOF(int processId){
        Collection<String> processResult = executeUnixProcess("lsof -p " + processId);
        for(String s : processResult){
            Matcher m = LSOF_CWD.matcher(s);
            if(m.find()){
                return new File(m.group(1));
            }
        }
        return null;
    }

    private static File getUnixProcessWorkingDirectoryPWDX(int processId){
        // pwdx prints "<pid>: <dir>", so the pattern is anchored to this process id. Example:
        // "1234: /srv/app" captures "/srv/app".
        Pattern p = Pattern.compile(processId + "\\:\\s*(/.*$)");
        Collection<String> processResult = executeUnixProcess("pwdx " + processId);
        for(String s : processResult){
            Matcher m = p.matcher(s);
            if(m.find()){
                return new File(m.group(1));
            }
        }
        return null;
    }

    public static boolean isValidFile(File file){
        return file != null && file.exists() && file.isFile();
    }

    public static boolean isValidDirectory(File file){
        return file != null && file.exists() && file.isDirectory();
    }

    public static String getScriptPath(String pseudoPath){
        return getScriptPath(pseudoPath, true);
    }

    public static String getScriptPath(String pseudoPath, boolean addUnixExtension){
        // On Windows, forward slashes become backslashes and ".bat" is appended, so "bin/run"
        // becomes "bin\run.bat". Elsewhere the result is "bin/run.sh", or unchanged when
        // addUnixExtension is false.
        if(isWindows())
            return pseudoPath.replaceAll("/", "\\\\") + ".bat";

        if(addUnixExtension)
            return pseudoPath + ".sh";

        return pseudoPath;
    }

    /**
     * Falls back to the given file unchanged if resolving the canonical form throws.
     */
    public static File safeToCanonical(File file){
        try{
            return file.getCanonicalFile();
        }catch(Exception e){
            return file;
        }
    }

    /**
     * Returns stdout lines in order. Any exception while starting or reading is ignored, so the
     * result is empty or holds the lines read up to the failure.
     */
    private static Collection<String> executeUnixProcess(String p){
        Collection<String> result = new ArrayList<String>();

        BufferedReader input = null;
        try{
            // Runtime.exec(String) splits the command on whitespace and uses no shell, so
            // arguments with spaces cannot be quoted here.
            Process process = Runtime.getRuntime().exec(p);
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while((line = input.readLine()) != null)
                result.add(line);
        }catch(Exception e){
        }finally{
            try{
                if(input != null)
                    input.close();
            }catch(Throwable e){
            }
        }
        return result;
    }

    /**
     * Thin pass-throughs to WinOSUtil, which handles null arguments and native failures.
     */
    public static boolean registryKeyExists(WinOSUtil.RegistryKeyRoot keyRoot, String keyPath, String keyName){
        return WinOSUtil.registryKeyExists(keyRoot, keyPath, keyName);
    }

    public static List<String> getRegistryKeyMultiValue(WinOSUtil.RegistryKeyRoot keyRoot, String keyPath, String keyName){
        return WinOSUtil.getRegistryKeyMultiValue(keyRoot, keyPath, keyName);
    }

    public static boolean setRegistryKeyMultiValue(WinOSUtil.RegistryKeyRoot keyRoot, String keyPath, String keyName,
                                                   List<String> multiValue){
        return WinOSUtil.setRegistryKeyMultiValue(keyRoot, keyPath, keyName, multiValue);
    }
}
