package host;

import com.welbezo.common.messages.AgentProto.PInternalAddHit;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.KeyProto.PRawRequestKey;
import com.welbezo.common.messages.KeyProto.PRawRequestLocation;
import com.welbezo.common.messages.KeyProto.PRequestLocation;
import com.welbezo.common.messages.KeyProto.PRequestType;
import com.welbezo.common.messages.ServiceProto.PAddHitRequestBatch;
import com.welbezo.common.messages.ServiceProto.PJarsUploadedRequest;
import com.welbezo.common.messages.StorageProto.PStorageType;
import com.welbezo.common.messages.TandemProto.PAddHitRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.stubs.servers.StorageStandIn;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A snapshot end to end (J5): the agent is added, its classes loaded, its module synced; its hit names one of those
 * classes, is read, resolved against the module group and the class store, batched, written as a .uhd file, and
 * uploaded: the hit data at the backend's link and, for a hybrid face, its encrypted part on the storage server; the
 * batch (ah) carries both ids.
 */
class HitUploadTest {

	@Test
	void agentHitIsUploadedToBothStores() throws Exception {
		Path store = Files.createTempDirectory("hit-store");
		StorageStandIn storage = StorageTest.storageServer(store);
		HostRun run = new HostRun(HostRun.TOKEN, endpoints -> endpoints.useHybridStorage("127.0.0.1:" + storage.port()));
		String face = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		AgentClasses classes = new AgentClasses(run.home, "Alpha");
		String classpath = classes.sync(run.host, 4242, face);

		// The agent names the class and method in their sanitized form.
		PRawRequestLocation location = classes.location("Alpha");
		PRawRequestKey key = PRawRequestKey.newBuilder().setType(PRequestType.EXCEPTION).setOrigLocation(location)
				.setPostFilterLocation(location).build();
		// The hit's data: live stack, live variables, class identifiers (count, class hash, loader index), live headers.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeInt(3);
		out.write(new byte[] {5, 6, 7});
		out.writeInt(20);
		out.writeInt(1);
		out.writeLong(location.getClassHash());
		out.writeLong(1);
		out.writeInt(0);
		Path hitData = run.home.resolve("hit.out");
		Files.write(hitData, bytes.toByteArray());
		run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_HIT).setAddHit(PAddHitRequest.newBuilder().setRequest(
				PInternalAddHit.newBuilder().setApplicationKey(PApplicationKey.newBuilder().setServiceId(face).setClasspathId(classpath))
						.setAgent("4242").setFilePath(hitData.toString()).setTinyKey(7).setRequestKey(key))));

		SnapshotsTest.await(() -> !run.service.received("ah").isEmpty());
		PAddHitRequestBatch sent = (PAddHitRequestBatch) run.service.received("ah").get(0);
		assertEquals(face, sent.getServiceId());
		assertEquals(PStorageType.STORAGE_TYPE_HYBRID, sent.getStorageType());
		// Its location is named again through the class store, in the module the module group gives the class.
		PRequestLocation named = sent.getAddHitRequest(0).getRequestKeyO().getOrigLocation();
		assertEquals(classes.pkg + "/Alpha", named.getClassName());
		assertEquals("size", named.getMethodName());
		assertEquals(upload(run).getNewJars(0), named.getJarName());
		assertTrue(named.getClassChecksum().length() > 0);
		assertTrue(Files.size(run.backend.store().resolve("hits/" + face + "/" + sent.getHitDataId())) > 0);
		assertTrue(Files.size(store.resolve("binary/" + face + "/hits/" + sent.getHybridDataId())) > 0);
		SnapshotsTest.await(() -> !Files.exists(hitData) && run.home.resolve("RootHitsData/hits").toFile().list().length == 0);
		run.host.stop();
		storage.stop();
	}

	/** The module sync's jar upload report (ju), about 5 s after the sync. */
	private static PJarsUploadedRequest upload(HostRun run) throws InterruptedException {
		SnapshotsTest.await(() -> !run.service.received("ju").isEmpty());
		return (PJarsUploadedRequest) run.service.received("ju").get(0);
	}
}
