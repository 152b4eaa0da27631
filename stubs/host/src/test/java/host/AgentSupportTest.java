package host;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.common.messages.AgentProto.PDotnetMetaDataFile;
import com.welbezo.common.messages.AgentProto.PNoppedJavaClass;
import com.welbezo.common.messages.AgentProto.PNoppedJavaClasses;
import com.welbezo.common.messages.AgentProto.PNoppedJavaField;
import com.welbezo.common.messages.AgentProto.PNoppedJavaMethod;
import com.welbezo.common.messages.AgentProto.PNoppedJavaMethodInstruction;
import com.welbezo.common.messages.AgentProto.PNoppedJavaMethodLocal;
import com.welbezo.common.messages.TandemProto.PNoppedJavaClassesRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Agent support: nopped classes written as the host's batch file, and .NET metadata files kept in the metadata store. */
class AgentSupportTest {

	@Test
	void noppedClassesAreWrittenAndMetadataFilesKept() throws Exception {
		HostRun run = new HostRun(HostRun.TOKEN);
		Path batch = run.home.resolve("nopped_4444_1.bin");
		PNoppedJavaClass widget = PNoppedJavaClass.newBuilder().setLoaderIndex(7).setName("demo/Widget").setVersion(52)
				.setAccessFlags(0x21).setSourceFile("src/demo/Widget.cs").setIlChecksum("il-1").setAttachedSymbols("syms")
				.addFields(PNoppedJavaField.newBuilder().setAccessFlags(2).setName("count").setDesc("I").setIsUnsigned(true))
				.addMethods(PNoppedJavaMethod.newBuilder().setAccessFlags(9).setName("size").setDesc("()I").setLength(4).setToken(17)
						.addLocals(PNoppedJavaMethodLocal.newBuilder().setName("n").setDesc("I").setIsUnsigned(true))
						.addInstructionsToLines(PNoppedJavaMethodInstruction.newBuilder().setInstruction(1).setLine(12)))
				.build();
		run.host.send(StandInHost.request(PTandemNativeRequestType.GENERATE_NOPPED_CLASSES).setNoppedJavaClassesRequest(
				PNoppedJavaClassesRequest.newBuilder().setNoppedJavaClasses(PNoppedJavaClasses.newBuilder()
						.setBatchPath(batch.toString()).addClasses(widget))));

		try (DataInputStream in = new DataInputStream(Files.newInputStream(batch))) {
			assertEquals(1, Integer.reverseBytes(in.readInt()));
			assertEquals(7, Long.reverseBytes(in.readLong()));
			byte[] name = in.readNBytes(Integer.reverseBytes(in.readInt()));
			assertEquals("demo/Widget", new String(name, StandardCharsets.US_ASCII));
			byte[] bytes = in.readNBytes(Integer.reverseBytes(in.readInt()));
			Class<?> loaded = new ClassLoader(null) {
				Class<?> define() {
					return defineClass("demo.Widget", bytes, 0, bytes.length);
				}
			}.define();
			// Calling the nopped method links and verifies the class.
			assertEquals(0, loaded.getMethod("size").invoke(null));
			assertEquals(int.class, loaded.getDeclaredField("count").getType());
			assertEquals("Widget.cs", sourceFile(bytes));
		}

		// A batch path in a folder that doesn't exist: nothing is written and the service keeps answering.
		Path missing = run.home.resolve("no-such-folder/nopped_4444_2.bin");
		run.host.send(StandInHost.request(PTandemNativeRequestType.GENERATE_NOPPED_CLASSES).setNoppedJavaClassesRequest(
				PNoppedJavaClassesRequest.newBuilder().setNoppedJavaClasses(PNoppedJavaClasses.newBuilder()
						.setBatchPath(missing.toString()).addClasses(widget))));
		assertFalse(Files.exists(missing));

		run.host.send(StandInHost.request(PTandemNativeRequestType.DOTNET_METADATA_FILE).setDotnetMetadataFile(
				PDotnetMetaDataFile.newBuilder().setPath(run.home.resolve("Widget.dll").toString()).setPeGuidChecksum(991).setAgentPid(4444)));
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + Paths.get(ServiceWorkFolders.DN_METADATA, "checksums.db"));
				ResultSet row = db.createStatement().executeQuery("SELECT agent_raw_pid FROM checksums WHERE pe_guid_checksum = 991")) {
			assertTrue(row.next());
			assertEquals(4444, row.getLong(1));
		}
		run.host.stop();
	}

	private static String sourceFile(byte[] classBytes) {
		String[] found = new String[1];
		new org.objectweb.asm.ClassReader(classBytes).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
			@Override
			public void visitSource(String source, String debug) {
				found[0] = source;
			}
		}, 0);
		return found[0];
	}
}
