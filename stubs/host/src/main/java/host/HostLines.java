// Part of the stand-in for the service's native host (see StandInHost): the line protocol in which the
// agents' requests reach the host here. One PTandemNativeRequest in protobuf text format per line, e.g.
//   type: REGISTER_AGENT register_agent { collector_id: "" }
// Blank lines and lines starting with '#' are skipped; "sleep MILLIS" waits (for pushes and other async work).
package host;

import com.google.protobuf.TextFormat;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequest;

import java.io.BufferedReader;
import java.io.IOException;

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
				PTandemNativeRequest.Builder request = PTandemNativeRequest.newBuilder();
				TextFormat.merge(line, request);
				host.send(request);
			} catch (Exception e) {
				host.log("line \"" + line + "\": " + e);
			}
		}
	}
}
