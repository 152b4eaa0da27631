/*
 * Assembles a java command line from settings stored by the setters and runs it as a child process
 * through ProcessInterface, returning the process's int result. A run needs setClassName or
 * setJarPath first; the other settings are optional and are turned into JVM flags by generateArgs.
 * Before launching, run removes the JVM option variables in REMOVE_ENVS from the child's
 * environment and then adds the variables given through addEnvs. By default the attach mechanism
 * is disabled, no debugger is configured, and each instance picks a random debugger port.
 */
package com.welbezo.common.util.process;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welbezo.common.util.OSUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class JavaProcessInterface {

    public static final int EXIT_CODE_SUCCESS = 0;

    private static final String JAVA_TOOL_OPTIONS_VAR = "JAVA_TOOL_OPTIONS";

    private static final String _JAVA_OPTIONS_VAR = "_JAVA_OPTIONS";

    private static final String DEBUGGER_PARAM =
        "-agentlib:jdwp=transport=dt_socket,suspend=n,server=%s,address=%s:%d";

    private static final String JAR_PARAM = "-jar";

    private static final String CLASSPATH_PARAM = "-classpath";

    private static final String JAVA_AGENT_PARAM = "-javaagent:";

    private static final String AGENT_PATH_PARAM = "-agentpath:";

    private static final String COMPILE_THRESHOLD_PARAM = "-XX:CompileThreshold=";

    private static final String DISABLE_ATTACH = "-XX:+DisableAttachMechanism";

    private static final String DEBUGGER_ATTACH_MODE = "n";

    private static final String DEBUGGER_LISTEN_MODE = "y";

    private static final String DEBUGGER_DEFAULT_HOST = "localhost";

    private static final int MIN_PORT_NUM = 20000;

    private static final int MAX_PORT_NUM = 60000;

    public static enum DebuggerMode {
        NONE,
        ATTACH,
        LISTEN
    }

    private static final int RUN_MODE_JAR_FILE = 0;

    private static final int RUN_MODE_CLASS_FILE = 1;

    private static final int INVALID_VALUE = -1;

    /**
     * The JVM reads both variables as extra options at startup, so removing them keeps inherited
     * values from adding flags to the launched JVM.
     */
    private static final Set<String> REMOVE_ENVS =
        Collections.unmodifiableSet(Sets.newHashSet(JAVA_TOOL_OPTIONS_VAR, _JAVA_OPTIONS_VAR));

    private final String javaExePath;

    /**
     * Stays INVALID_VALUE (-1) until setClassName or setJarPath runs; run rejects that state.
     */
    private int runMode;

    private String runnableResource;

    private final List<String> programArguments;

    private final boolean debugPrintProcessInfo;

    private String classpath;

    private File classRootDir;

    /**
     * -1 means unset, so generateArgs never emits a threshold of -1 itself.
     */
    private int compileThreshold;

    private String javaAgent;

    private String nativeAgent;

    private String jvmArguments;

    private DebuggerMode debuggerMode;

    private String debuggerHost;

    private int debuggerPort;

    private boolean allowAttachMechanism;

    private Map<String, String> envVars;

    private String systemCommands;

    public JavaProcessInterface(String javaExePath) {
        this(javaExePath, false);
    }

    public JavaProcessInterface(String javaExePath, boolean debugPrintProcessInfo) {
        this.javaExePath = javaExePath;
        this.runMode = INVALID_VALUE;
        this.runnableResource = null;
        this.programArguments = new ArrayList<String>();
        this.classpath = null;
        this.classRootDir = null;
        this.compileThreshold = -1;
        this.javaAgent = null;
        this.nativeAgent = null;
        this.jvmArguments = null;
        this.debuggerMode = DebuggerMode.NONE;
        this.debuggerHost = DEBUGGER_DEFAULT_HOST;
        // nextInt(40000) yields 0 to 39999, so the port lies in 20000 to 59999; a draw of 1234
        // gives port 21234.
        this.debuggerPort = MIN_PORT_NUM + new Random().nextInt(MAX_PORT_NUM - MIN_PORT_NUM);
        this.allowAttachMechanism = false;
        this.debugPrintProcessInfo = debugPrintProcessInfo;
        this.envVars = Maps.newHashMap();
        this.systemCommands = null;
    }

    public String getJavaExePath() {
        return javaExePath;
    }

    /**
     * setClassName and setJarPath share runnableResource, so whichever is called last decides how
     * the program is launched.
     */
    public void setClassName(String className) {
        this.runMode = RUN_MODE_CLASS_FILE;
        this.runnableResource = className;
    }

    public void setJarPath(String jarPath) {
        this.runMode = RUN_MODE_JAR_FILE;
        this.runnableResource = jarPath;
    }

    public void addProgramArguments(String... arguments) {
        for (String argument : arguments) {
            this.programArguments.add(argument);
        }
    }

    public void addEnvs(String name, String value) {
        this.envVars.put(name, value);
    }

    public void setSystemCommands(String systemCommands) {
        this.systemCommands = systemCommands;
    }

    public String getSystemCommands() {
        return systemCommands;
    }

    /**
     * Returns the live map, so entries changed through it are used by the next run.
     */
    public Map<String, String> getAddEnvs() {
        return this.envVars;
    }

    public void setDebuggerMode(DebuggerMode debuggerMode) {
        this.debuggerMode = debuggerMode;
    }

    public void setDebuggerHost(String debuggerHost) {
        this.debuggerHost = debuggerHost;
    }

    public void setDebuggerPort(int debuggerPort) {
        this.debuggerPort = debuggerPort;
    }

    public void setClassRootDirectory(String classRootDir) {
        this.classRootDir = new File(classRootDir);
    }

    public void setCompileThreshold(int compileThreshold) {
        this.compileThreshold = compileThreshold;
    }

    /**
     * Joins entries with the platform path separator, e.g. ("a.jar", "b.jar") gives "a.jar:b.jar"
     * on Unix and "a.jar;b.jar" on Windows; calling with no entries stores "", which is non-null
     * and still emits -classpath.
     */
    public void setClasspath(String... classpath) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < classpath.length; i++) {
            result.append(classpath[i]);
            if (i < classpath.length - 1) {
                result.append(File.pathSeparator);
            }
        }
        this.classpath = result.toString();
    }

    public void setJavaAgent(String javaAgent) {
        this.javaAgent = javaAgent;
    }

    public void setNativeAgent(String nativeAgent) {
        this.nativeAgent = nativeAgent;
    }

    public void setJvmArguments(String jvmArguments) {
        this.jvmArguments = jvmArguments;
    }

    public void setAllowAttachMechanism(boolean allowAttachMechnism) {
        this.allowAttachMechanism = allowAttachMechnism;
    }

    public int run() throws InterruptedException, IOException {
        return run(null, null);
    }

    /**
     * Both the output and error streams go to the same sink.
     */
    public int run(OutputStream out) throws InterruptedException, IOException {
        return run(out, out);
    }

    public int run(OutputStream out, OutputStream err) throws InterruptedException, IOException {
        // Neither setClassName nor setJarPath has been called.
        if (this.runMode == INVALID_VALUE || this.runnableResource == null) {
            throw new IllegalArgumentException();
        }

        List<String> commandList = generateCommandLine();
        String[] command = new String[commandList.size()];
        for (int i = 0; i < commandList.size(); i++) {
            command[i] = commandList.get(i);
        }

        ProcessInterface procInterface = new ProcessInterface(debugPrintProcessInfo);

        // Removal comes before the loop that adds variables, so a value given through addEnvs for
        // one of these names is applied after it is removed.
        for (String removeEnv : getRemoveEnvs()) {
            procInterface.removeEnv(removeEnv);
        }
        for (Map.Entry<String, String> env : envVars.entrySet()) {
            procInterface.addEnv(env.getKey(), env.getValue());
        }
        // classRootDir stays null unless setClassRootDirectory was called.
        return procInterface.run(command, out, err, classRootDir);
    }

    public static Set<String> getRemoveEnvs() {
        return REMOVE_ENVS;
    }

    public List<String> generateCommandLine() {
        List<String> commandList = new ArrayList<String>();

        // On Windows the path is quoted so that a path containing spaces stays one token.
        if (OSUtil.getOsFamily().isWindows()) {
            commandList.add("\"" + javaExePath + "\"");
        } else {
            commandList.add(javaExePath);
        }

        commandList.addAll(generateArgs());

        return commandList;
    }

    public List<String> generateArgs() {
        List<String> commandList = new ArrayList<String>();

        // Attach is blocked unless setAllowAttachMechanism(true) was called.
        if (!this.allowAttachMechanism) {
            commandList.add(DISABLE_ATTACH);
        }

        if (this.debuggerMode != DebuggerMode.NONE) {
            // ATTACH maps to server=n, so the JVM connects out to a debugger at host:port; LISTEN
            // maps to server=y, so the JVM waits for a debugger. For example, LISTEN with
            // localhost and port 21234 gives
            // -agentlib:jdwp=transport=dt_socket,suspend=n,server=y,address=localhost:21234.
            String modeParam = (this.debuggerMode == DebuggerMode.ATTACH) ?
                DEBUGGER_ATTACH_MODE : DEBUGGER_LISTEN_MODE;
            String debugParam = String.format(DEBUGGER_PARAM, modeParam, this.debuggerHost, this.debuggerPort);
            commandList.add(debugParam);
        }
        if (this.compileThreshold != INVALID_VALUE) {
            commandList.add(COMPILE_THRESHOLD_PARAM + Integer.toString(this.compileThreshold));
        }
        if (this.jvmArguments != null) {
            // Each single space separates two arguments, so no argument here can contain a space,
            // and two spaces in a row produce an empty argument.
            String[] args = this.jvmArguments.split(" ");
            for (String arg : args) {
                commandList.add(arg);
            }
        }
        if (this.classpath != null) {
            commandList.add(CLASSPATH_PARAM);
            commandList.add(this.classpath);
        }
        if (this.javaAgent != null) {
            commandList.add(JAVA_AGENT_PARAM + this.javaAgent);
        }
        if (this.nativeAgent != null) {
            commandList.add(AGENT_PATH_PARAM + this.nativeAgent);
        }
        // Every JVM option must be added above this point, because java passes anything after the
        // class name or jar path to the program as its arguments.
        if (this.runMode == RUN_MODE_JAR_FILE) {
            commandList.add(JAR_PARAM);
        }
        commandList.add(runnableResource);
        for (String programArgument : this.programArguments) {
            commandList.add(programArgument);
        }

        return commandList;
    }

}
