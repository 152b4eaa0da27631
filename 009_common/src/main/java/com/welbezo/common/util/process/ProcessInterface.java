package com.welbezo.common.util.process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs a command to its end, copying its output and error streams to the given streams, with
 * environment variables added to or removed from the inherited environment.
 */
public class ProcessInterface {

    private static final Logger logger = LoggerFactory.getLogger(ProcessInterface.class);

    private final boolean debugPrintProcessInfo;
    private final Map<String, String> addedEnvs = new HashMap<String, String>();
    private final Set<String> removedEnvs = new HashSet<String>();

    /**
     * @param debugPrintProcessInfo log the command, its folder and its exit code
     */
    public ProcessInterface(boolean debugPrintProcessInfo) {
        this.debugPrintProcessInfo = debugPrintProcessInfo;
    }

    public void addEnv(String name, String value) {
        removedEnvs.remove(name);
        addedEnvs.put(name, value);
    }

    public void removeEnv(String name) {
        addedEnvs.remove(name);
        removedEnvs.add(name);
    }

    /**
     * Runs the command in dir (null: the current folder) and waits for it; the streams are written
     * to but not closed.
     *
     * @return the exit code of the command
     */
    public int run(String[] command, OutputStream out, OutputStream err, File dir)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(dir);
        builder.environment().keySet().removeAll(removedEnvs);
        builder.environment().putAll(addedEnvs);

        if (debugPrintProcessInfo) {
            logger.info("Running {} in {}", Arrays.toString(command), dir);
        }

        Process process = builder.start();
        process.getOutputStream().close();

        Thread outPump = pump(process.getInputStream(), out);
        Thread errPump = pump(process.getErrorStream(), err);

        int exitCode = process.waitFor();
        outPump.join();
        errPump.join();

        if (debugPrintProcessInfo) {
            logger.info("{} exited with {}", command[0], exitCode);
        }

        return exitCode;
    }

    private static Thread pump(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];

                try {
                    int read;

                    while ((read = in.read(buffer)) != -1) {
                        if (out != null) {
                            out.write(buffer, 0, read);
                        }
                    }

                    if (out != null) {
                        out.flush();
                    }
                } catch (IOException e) {
                    logger.warn("Error copying process output", e);
                }
            }
        }, "process-stream-pump");

        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
