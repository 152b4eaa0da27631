// Part of the stand-in for the service's native host (see StandInHost): the line protocol in which the
// agents' requests reach the host here. One PTandemNativeRequest in protobuf text format per line, e.g.
//   type: REGISTER_AGENT register_agent { collector_id: "" }
// Blank lines and lines starting with '#' are skipped; "sleep MILLIS" waits (for pushes and other async work);
// "classes PID CLASSFILE..." writes the class-bytes batch the host makes of an agent's loaded classes and sends
// ADD_LOADED_CLASSES with its path.
package host;

import com.google.protobuf.TextFormat;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequest;

import com.welbezo.common.messages.AgentProto.PLoadedClasses;
import com.welbezo.common.messages.TandemProto.PAddLoadedClasses;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import org.objectweb.asm.ClassReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class HostLines {

	static void run(BufferedReader reader, StandInHost host) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				if (line.startsWith("sleep ")) {
					Thread.sleep(Long.parseLong(line.substring(6).trim()));
					continue;
				}
				if (line.startsWith("classes ")) {
					host.send(loadedClasses(line.substring(8).trim().split("\\s+")));
					continue;
				}
				PTandemNativeRequest.Builder request = PTandemNativeRequest.newBuilder();
				TextFormat.merge(line, request);
				host.send(request);
			} catch (Exception e) {
				host.log("line \"" + line + "\": " + e);
			}
		}
	}

	/**
	 * The batch file as the service reads it (ZeusResourceManager), little-endian: class count, then per class
	 * loader index (0 here), name length, internal name, bytes length, class bytes.
	 */
	static PTandemNativeRequest.Builder loadedClasses(String[] pidAndFiles) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(Integer.reverseBytes(pidAndFiles.length - 1));
		for (int i = 1; i < pidAndFiles.length; i++) {
			byte[] classBytes = Files.readAllBytes(Paths.get(pidAndFiles[i]));
			byte[] name = new ClassReader(classBytes).getClassName().getBytes(StandardCharsets.UTF_8);
			out.writeLong(0);
			out.writeInt(Integer.reverseBytes(name.length));
			out.write(name);
			out.writeInt(Integer.reverseBytes(classBytes.length));
			out.write(classBytes);
		}
		Path batch = Files.createTempFile(Files.createDirectories(Paths.get(System.getProperty("takipi.home"), "batches")), "classes", ".bin");
		Files.write(batch, bytes.toByteArray());
		return StandInHost.request(PTandemNativeRequestType.ADD_LOADED_CLASSES).setAddLoadedClasses(PAddLoadedClasses.newBuilder()
				.setAgentPid(Long.parseLong(pidAndFiles[0])).setBatch(PLoadedClasses.newBuilder().setBatchPath(batch.toString())));
	}
}
