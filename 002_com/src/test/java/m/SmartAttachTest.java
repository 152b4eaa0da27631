package m;

import com.welbezo.stubs.backend.BackendStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartAttachTest {

	private static final String START = "# Takipi auto-generated code. Do not edit manually.";
	private static final String END = "# Takipi auto-generated code end.";

	@TempDir
	Path dir;
	private BackendStandIn backend;

	@BeforeEach
	void startBackend() throws Exception {
		backend = new BackendStandIn(0, Collections.emptySet(), dir.resolve("store")).start();
	}

	@AfterEach
	void stopBackend() {
		backend.stop();
	}

	@Test
	void attachesToTomcatAndDetachesAgain() throws Exception {
		Path tomcat = dir.resolve("tomcat");
		Files.createDirectories(tomcat.resolve("lib"));
		Files.createDirectories(tomcat.resolve("bin"));
		Files.createFile(tomcat.resolve("lib/catalina.jar"));
		Files.writeString(tomcat.resolve("bin/catalina.sh"), "#!/bin/sh\n");
		Path setenv = tomcat.resolve("bin/setenv.sh");

		assertEquals(0, ToolProcess.run("smartattach", "-a", "attach", "-e", "tomcat", "-d", tomcat.toString(), "-b", backend.baseUrl()).exitCode);
		String attached = Files.readString(setenv);
		int start = attached.indexOf(START);
		int flags = attached.indexOf("CATALINA_OPTS=\"$CATALINA_OPTS -agentlib:TakipiAgent -Dtakipi.smart.attach=true\"");
		assertTrue(start >= 0 && flags > start && attached.indexOf(END) > flags, attached);

		assertEquals(0, ToolProcess.run("smartattach", "-a", "detach", "-e", "tomcat", "-d", tomcat.toString(), "-b", backend.baseUrl()).exitCode);
		assertFalse(Files.readString(setenv).contains("Takipi"));
		// start, attach, detected, setenv created, attached, end; then start, detach, detected, detached, end
		assertEquals(List.of(401, 404, 420, 421, 422, 402, 401, 405, 420, 424, 402), backend.reports().statusCodes());
	}

	@Test
	void playRunBlockIsMarkedSoDetachRemovesIt() throws Exception {
		Path play = dir.resolve("play");
		Files.createDirectories(play.resolve("framework/sbt"));
		Files.createFile(play.resolve("framework/sbt/sbt-launch.jar"));
		String launch = "#!/bin/bash\n\"$JAVA\" ${PLAY_OPTS} -jar $PLAY_HOME/framework/sbt/sbt-launch.jar \"$@\"\n";
		Files.writeString(play.resolve("play"), launch);
		Files.writeString(play.resolve("framework/build"), "#!/bin/bash\njava ${JAVA_OPTS} -jar `dirname $0`/sbt/sbt-launch.jar \"$@\"\n");

		ToolProcess.run("smartattach", "-a", "attach", "-e", "play", "-d", play.toString());
		assertTrue(Files.readString(play.resolve("play")).contains(START));
		ToolProcess.run("smartattach", "-a", "detach", "-e", "play", "-d", play.toString());
		assertFalse(Files.readString(play.resolve("play")).contains("TakipiAgent"));
		assertFalse(Files.readString(play.resolve("framework/build")).contains("TakipiAgent"));
	}

	@Test
	void play21StageScriptListingLaterJarsIsAttached() throws Exception {
		Path stage = dir.resolve("stage");
		Files.createDirectories(stage.resolve("lib"));
		Files.createFile(stage.resolve("lib/play.play_2.10-2.1.0.jar"));
		Files.writeString(stage.resolve("start"), "#!/usr/bin/env sh\nscriptdir=`dirname $0`\n"
				+ "classpath=\"$scriptdir/lib/play.play_2.10-2.1.0.jar:$scriptdir/lib/com.h2database.h2-1.3.168.jar\"\n"
				+ "exec java $* -cp $classpath play.core.server.NettyServer `dirname $0`\n");

		ToolProcess.run("smartattach", "-a", "attach", "-e", "play", "-d", stage.toString());
		assertTrue(Files.readString(stage.resolve("start")).contains(START));
	}
}
