package host;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassSources;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.symbols.ZeusSymbols;
import com.welbezo.common.messages.AgentProto.PClassLocation;
import com.welbezo.common.messages.AgentProto.PSlimInternalUpdateClasspathRequest;
import com.welbezo.common.messages.KeyProto.PRequestIdentifier;
import com.welbezo.common.messages.TandemProto.PAgentPidRequest;
import com.welbezo.common.messages.TandemProto.PAgentRequestIdentifier;
import com.welbezo.common.messages.TandemProto.PAgentsRequestIdentifiers;
import com.welbezo.common.messages.TandemProto.PAddClassesLocations;
import com.welbezo.common.messages.TandemProto.PClassLocations;
import com.welbezo.common.messages.TandemProto.PSetAgentSources;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUpdateClasspathRequest;
import com.welbezo.common.util.checksum.ClassChecksumer;
import com.welbezo.common.util.hash.UniversalHasher;
import gnu.trove.set.hash.TLongHashSet;
import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The class store (zeus, sqlite under the work folder): an agent's loaded classes are stored and found again. */
class ClassStoreTest {

	static final long PID = 4242;

	/**
	 * Writes each "name=source" (name like acme/Widget) under a new folder SRC and compiles it with debug
	 * information into a new folder; returns {SRC, CLASSES}. The work folder outlives a run, so where a class
	 * has to be new to the store its sources differ per run in a member's name (the store's checksum is of the
	 * class's fields and methods, not of its constants).
	 */
	static Path[] compile(String... namesAndSources) throws Exception {
		Path src = Files.createTempDirectory("src");
		Path classes = Files.createTempDirectory("classes");
		List<String> args = new ArrayList<>(List.of("-g", "-d", classes.toString()));
		for (String nameAndSource : namesAndSources) {
			String[] parts = nameAndSource.split("=", 2);
			Path file = src.resolve(parts[0] + ".java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, parts[1]);
			args.add(file.toString());
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return new Path[] {src, classes};
	}

	static void addAgent(HostRun run, String face, Path sources) throws Exception {
		run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_AGENT)
				.setAddAgent(PAgentPidRequest.newBuilder().setPid(PID).setCollectorId(face)));
		run.host.send(StandInHost.request(PTandemNativeRequestType.SET_AGENT_SOURCES)
				.setSetAgentSources(PSetAgentSources.newBuilder().setPid(PID).addSourceLocations(sources.toString())));
	}

	/** The host's class-bytes batch of these class files for the agent; returns isNewClass. */
	static boolean loadClasses(HostRun run, long pid, Path... classFiles) throws Exception {
		String[] args = new String[classFiles.length + 1];
		args[0] = Long.toString(pid);
		for (int i = 0; i < classFiles.length; i++) {
			args[i + 1] = classFiles[i].toString();
		}
		return run.host.send(HostLines.loadedClasses(args)).getLoadedClasses().getIsNewClass();
	}

	/** Module sync: the store's pending anchors and locations go into its tables first. */
	static void updateClasspath(HostRun run, String face) throws Exception {
		run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_CLASSPATH).setUpdateClasspath(
				PUpdateClasspathRequest.newBuilder().addRequests(PSlimInternalUpdateClasspathRequest.newBuilder().setServiceId(face))));
	}

	@Test
	void loadedClassesAreStoredAndFoundAgain() throws Exception {
		HostRun run = new HostRun(HostRun.TOKEN);
		String face = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		String stamp = "\tpublic static int stamp" + System.nanoTime() + ";\n}\n";
		Path[] folders = compile("acme/Widget=package acme;\n\npublic class Widget {\n" + stamp,
				"acme/Gear=package acme;\n\npublic class Gear {\n" + stamp);
		Path widget = folders[1].resolve("acme/Widget.class");
		Path gear = folders[1].resolve("acme/Gear.class");

		addAgent(run, face, folders[0]);
		assertTrue(loadClasses(run, PID, widget));
		run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_CLASSES_LOCATIONS).setAddClassesLocations(
				PAddClassesLocations.newBuilder().setPid(PID).setClasses(PClassLocations.newBuilder().addClasses(
						PClassLocation.newBuilder().setClassName("acme/Widget").setClassLocation(folders[1].toString())))));
		updateClasspath(run, face);
		// The module sync gave the stored class its demolished checksum; a class the agent never loaded gets none.
		PAgentRequestIdentifier checksums = run.host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_AGENTS_CLASS_CHECKSUM)
				.setAgentsRequestIdentifiers(PAgentsRequestIdentifiers.newBuilder().addAgentRequestIdentifiers(PAgentRequestIdentifier
						.newBuilder().setAgentPid(PID).addRequestIdentifier(PRequestIdentifier.newBuilder().setClassHash(UniversalHasher.hash("acme/Widget")))
						.addRequestIdentifier(PRequestIdentifier.newBuilder().setClassHash(UniversalHasher.hash("acme/Nothing"))))))
				.getAgentsRequestIdentifiers().getAgentRequestIdentifiers(0);
		assertEquals(1, checksums.getRequestIdentifierCount());
		assertFalse(checksums.getRequestIdentifier(0).getClassChecksum().isEmpty());
		run.host.send(StandInHost.request(PTandemNativeRequestType.RESET_NEW_LOADED_CLASS));
		assertFalse(loadClasses(run, PID, widget));
		// An agent the host never added: its batch is not taken as new.
		assertFalse(loadClasses(run, 999, gear));
		assertTrue(loadClasses(run, PID, gear));
		run.host.send(StandInHost.request(PTandemNativeRequestType.CLOSE_AGENT_CACHE).setCloseAgentCache(PAgentPidRequest.newBuilder().setPid(PID)));
		run.host.send(StandInHost.request(PTandemNativeRequestType.REVIVE_AGENT_CACHE).setReviveAgentCache(PAgentPidRequest.newBuilder().setPid(PID)));
		updateClasspath(run, face);

		byte[] widgetBytes = Files.readAllBytes(widget);
		String checksum = ClassChecksumer.checksumClass("acme/Widget", widgetBytes);
		assertArrayEquals(widgetBytes, ZeusManager.getInstance().getResourceManager().getClassBytesByChecksum(checksum));
		ZeusClassSources locations = ZeusManager.getInstance().getClassLocations(face, UniversalHasher.hash(checksum));
		assertEquals(List.of(folders[1].toString()), List.copyOf(locations.getClassLocations()));
		assertEquals(List.of(folders[0].toString()), List.copyOf(locations.getExtraLocations()));
		run.host.stop();
	}

	@Test
	void oldJarSymbolsAreFoundByTheirHash() throws Exception {
		File jarDb = new File(ServiceWorkFolders.TAKIPI_WORK + "JarDB");
		jarDb.mkdirs();
		ZeuSqliteConnection old = ZeuSqlite.getNewConnection(new File(jarDb, "acme.db"), false);
		ZeuSqlite.prepare(old, "CREATE TABLE jar_symbols (original TEXT, converted INTEGER)").execute();
		ZeuSqlite.prepare(old, "INSERT INTO jar_symbols VALUES ('acme/Widget', 4711)").execute();
		ZeuSqlite.close(old);
		ZeusSymbols symbols = new ZeusSymbols(Files.createTempDirectory("syms").toFile());
		assertEquals("acme/Widget", symbols.convert(new TLongHashSet(new long[] {4711})).get(4711));
	}
}
