package host;

import com.welbezo.common.messages.ServicePushProto.PStorageDeleteRecord;
import com.welbezo.common.messages.ServicePushProto.PStorageDeleteRequest;
import com.welbezo.common.messages.StorageProto.PStorageContext;
import com.welbezo.common.messages.TandemProto.PCanWriteFileRequest;
import com.welbezo.common.messages.TandemProto.PDeleteFromStorage;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.stubs.servers.StorageStandIn;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Storage (J12): deletes on the hybrid storage server the face's settings name; the disk limit for new files. */
class StorageTest {

	@Test
	void deletesOnTheFacesStorageServerAndKeepsToTheDiskLimit() throws Exception {
		Path store = Files.createTempDirectory("storage-store");
		StorageStandIn storage = storageServer(store);
		HostRun run = new HostRun(HostRun.TOKEN, endpoints -> endpoints.useHybridStorage("127.0.0.1:" + storage.port()));
		Path hits = store.resolve("binary/S1/hits");
		Files.createDirectories(hits);
		Files.writeString(hits.resolve("HYB_HIT_1"), "old snapshot");
		Files.writeString(hits.resolve("HYB_HIT_2"), "kept snapshot");

		run.host.send(delete("S1", "HYB_HIT_1"));
		// The same key again, and a face this installation doesn't have: nothing more is deleted.
		run.host.send(delete("S1", "HYB_HIT_1"));
		run.host.send(delete("S9", "HYB_HIT_2"));
		assertFalse(Files.exists(hits.resolve("HYB_HIT_1")));
		assertTrue(Files.exists(hits.resolve("HYB_HIT_2")));
		assertTrue(Files.readString(run.home.resolve("log/service.log")).contains("Dropping hybrid delete request for missing face (ID: S9)"));

		File work = run.home.toFile();
		assertFalse(canWrite(run, "huge.uhd", work.getTotalSpace()));
		Assumptions.assumeTrue(work.getUsableSpace() > work.getTotalSpace() / 5, "the disk is nearly full");
		assertTrue(canWrite(run, "small.uhd", 1000));
		run.host.stop();
		storage.stop();
	}

	/** The hybrid storage stand-in on a free port, keeping its objects under store. */
	static StorageStandIn storageServer(Path store) throws IOException {
		StorageStandIn storage = new StorageStandIn(0, store, store.resolve("files"));
		storage.start();
		return storage;
	}

	private static PTandemNativeRequest.Builder delete(String serviceId, String key) {
		return StandInHost.request(PTandemNativeRequestType.DELETE_FROM_STORAGE).setDeleteFromStorage(PDeleteFromStorage.newBuilder()
				.setDeleteRequest(PStorageDeleteRequest.newBuilder().setServiceId(serviceId).addRecord(PStorageDeleteRecord.newBuilder()
						.setContext(PStorageContext.STORAGE_CONTEXT_HITS).addKeys(key))));
	}

	private static boolean canWrite(HostRun run, String name, long size) throws Exception {
		return run.host.send(StandInHost.request(PTandemNativeRequestType.CAN_WRITE_FILE)
				.setCanWriteFile(PCanWriteFileRequest.newBuilder().setFileName(name).setFileSize(size))).getCanWriteFile().getResult();
	}
}
