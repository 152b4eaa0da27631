package host;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.hits.HitsDataPollerTask;
import com.welbezo.bugtale.service.manager.hits.UploadHitData;
import com.welbezo.bugtale.service.storage.data.HitBatchStorageData;
import com.welbezo.bugtale.service.storage.data.HitStorageData;
import com.welbezo.common.messages.ServiceProto.PAddHitRequestBatch;
import com.welbezo.common.messages.ServiceProto.PThrottledTinyKey;
import com.welbezo.common.messages.StorageProto.PStorageType;
import com.welbezo.stubs.servers.StorageStandIn;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The last step of a snapshot batch (J5): the batch the service queues is written as a .uhd file, and the uploader
 * stores its hit data at the backend's link and, for a hybrid face, its encrypted data on the storage server, then
 * posts the batch (ah) with both ids.
 */
class HitUploadTest {

	@Test
	void queuedBatchIsUploadedToBothStores() throws Exception {
		Path store = Files.createTempDirectory("hit-store");
		StorageStandIn storage = StorageTest.storageServer(store);
		HostRun run = new HostRun(HostRun.TOKEN, endpoints -> endpoints.useHybridStorage("127.0.0.1:" + storage.port()));
		ServiceFace face = ServiceManager.getInstance().getFace("S1");
		byte[] plain = {1, 2, 3};
		byte[] encrypted = {9, 8, 7, 6};
		PAddHitRequestBatch.Builder batch = PAddHitRequestBatch.newBuilder().setServiceId("S1").setBatchUuid("batch-1")
				.addThrottledTinyKey(PThrottledTinyKey.newBuilder().setTinyKey(12).setFallbackTinyKey(11));
		String name = HitsDataPollerTask.getInstance().insertToQueue(new UploadHitData(face, batch,
				HitBatchStorageData.create(List.of(new HitStorageData(plain, encrypted)))));
		assertTrue(name.endsWith(".uhd"));

		SnapshotsTest.await(() -> !run.service.received("ah").isEmpty());
		PAddHitRequestBatch sent = (PAddHitRequestBatch) run.service.received("ah").get(0);
		assertEquals("batch-1", sent.getBatchUuid());
		assertEquals(PStorageType.STORAGE_TYPE_HYBRID, sent.getStorageType());
		assertEquals(11, sent.getThrottledTinyKey(0).getFallbackTinyKey());
		assertArrayEquals(plain, Files.readAllBytes(run.backend.store().resolve("hits/S1/" + sent.getHitDataId())));
		assertArrayEquals(encrypted, Files.readAllBytes(store.resolve("binary/S1/hits/" + sent.getHybridDataId())));
		SnapshotsTest.await(() -> !Files.exists(run.home.resolve("RootHitsData/hits/" + name)));
		run.host.stop();
		storage.stop();
	}
}
