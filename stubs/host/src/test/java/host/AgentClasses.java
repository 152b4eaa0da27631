package host;

import com.welbezo.common.messages.AgentProto.PClassLocation;
import com.welbezo.common.messages.AgentProto.PLoadedClasses;
import com.welbezo.common.messages.AgentProto.PSlimInternalUpdateClasspathRequest;
import com.welbezo.common.messages.KeyProto.PRawRequestLocation;
import com.welbezo.common.messages.TandemProto.PAddClassesLocations;
import com.welbezo.common.messages.TandemProto.PAddLoadedClasses;
import com.welbezo.common.messages.TandemProto.PAgentPidRequest;
import com.welbezo.common.messages.TandemProto.PClassLocations;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUpdateClasspathRequest;
import com.welbezo.common.util.hash.UniversalHasher;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Test input: a jar of small classes made here (in a package of its own, so runs don't meet in the shared work
 * folder), and the agent's requests that hand them to the service: its class-bytes batch file (the format
 * the service reads: little-endian count, then loader index, name, bytes per class) and their locations.
 */
final class AgentClasses {

	final String pkg = "t" + Long.toString(System.nanoTime(), 36);
	final Map<String, byte[]> classes = new LinkedHashMap<>();
	final Path jar;
	final Path batch;

	AgentClasses(Path dir, String... simpleNames) throws IOException {
		for (String simpleName : simpleNames) {
			classes.put(pkg + "/" + simpleName, classBytes(pkg + "/" + simpleName));
		}
		jar = dir.resolve(pkg + ".jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			for (Map.Entry<String, byte[]> c : classes.entrySet()) {
				out.putNextEntry(new JarEntry(c.getKey() + ".class"));
				out.write(c.getValue());
			}
		}
		batch = dir.resolve(pkg + "_1.bin");
		try (OutputStream file = Files.newOutputStream(batch); DataOutputStream out = new DataOutputStream(file)) {
			out.writeInt(Integer.reverseBytes(classes.size()));
			for (Map.Entry<String, byte[]> c : classes.entrySet()) {
				byte[] name = c.getKey().getBytes(StandardCharsets.UTF_8);
				out.writeLong(Long.reverseBytes(1));
				out.writeInt(Integer.reverseBytes(name.length));
				out.write(name);
				out.writeInt(Integer.reverseBytes(c.getValue().length));
				out.write(c.getValue());
			}
		}
	}

	/** ADD_AGENT, ADD_LOADED_CLASSES and ADD_CLASSES_LOCATIONS of one agent of the face serviceId. */
	void load(StandInHost host, long pid, String serviceId) throws Exception {
		host.send(StandInHost.request(PTandemNativeRequestType.ADD_AGENT)
				.setAddAgent(PAgentPidRequest.newBuilder().setPid(pid).setCollectorId(serviceId)));
		host.send(StandInHost.request(PTandemNativeRequestType.ADD_LOADED_CLASSES).setAddLoadedClasses(
				PAddLoadedClasses.newBuilder().setAgentPid(pid).setBatch(PLoadedClasses.newBuilder().setBatchPath(batch.toString()))));
		PClassLocations.Builder locations = PClassLocations.newBuilder();
		for (String name : classes.keySet()) {
			locations.addClasses(PClassLocation.newBuilder().setClassName(name).setLoaderIndex(1)
					.setClassLocation(jar.toUri().toString()));
		}
		host.send(StandInHost.request(PTandemNativeRequestType.ADD_CLASSES_LOCATIONS)
				.setAddClassesLocations(PAddClassesLocations.newBuilder().setPid(pid).setClasses(locations)));
	}

	/** load, then UPDATE_CLASSPATH (module sync) of the face; returns the classpath id it gives. */
	String sync(StandInHost host, long pid, String serviceId) throws Exception {
		load(host, pid, serviceId);
		return host.send(StandInHost.request(PTandemNativeRequestType.UPDATE_CLASSPATH).setUpdateClasspath(
				PUpdateClasspathRequest.newBuilder().addRequests(PSlimInternalUpdateClasspathRequest.newBuilder().setServiceId(serviceId))))
				.getUpdateClasspath().getResults(0).getAppKey().getClasspathId();
	}

	/** Method size()I of class simpleName as the agent names it: sanitized names, loader index and class hash. */
	PRawRequestLocation location(String simpleName) {
		return PRawRequestLocation.newBuilder().setMethodName(UniversalHasher.toSymbol("size")).setMethodDesc("()I")
				.setClassName(UniversalHasher.toSymbol(pkg) + "/" + UniversalHasher.toSymbol(simpleName))
				.setLoaderIndex(1).setClassHash(UniversalHasher.hash(pkg + "/" + simpleName)).build();
	}

	private static byte[] classBytes(String name) {
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
		writer.visitSource(name.substring(name.lastIndexOf('/') + 1) + ".java", null);
		MethodVisitor size = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "size", "()I", null, null);
		size.visitCode();
		size.visitLdcInsn(name.length());
		size.visitInsn(Opcodes.IRETURN);
		size.visitMaxs(0, 0);
		size.visitEnd();
		writer.visitEnd();
		return writer.toByteArray();
	}
}
