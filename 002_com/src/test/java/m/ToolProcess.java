/*
 * Builds a java command from the running JVM's own binary and the code location of M as class
 * path, runs m.M with the given arguments, and returns its exit code with stdout and stderr merged
 * as text.
 */
package m;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs M in a child JVM, since the tools end with System.exit.
 */
final class ToolProcess {

	final int exitCode;
	final String output;

	private ToolProcess(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	static ToolProcess run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", new File(M.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "m.M"));
		command.addAll(Arrays.asList(args));
		// Output goes to a temp file rather than a pipe, so a chatty tool can't block on a full
		// pipe buffer while waitFor waits.
		File log = File.createTempFile("tool", ".log");
		log.deleteOnExit();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// A tool still running after 60 seconds is killed, and the test fails naming the command.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("tool did not end: " + command);
		}
		return new ToolProcess(process.exitValue(), Files.readString(log.toPath(), StandardCharsets.UTF_8));
	}
}
