// Part of the stand-in for the service's native host (see StandInHost): the host's mapping of a push
// message (HANDLE_PUSH_MESSAGE from the service) to the native requests it sends back to the service,
// one per payload field that is set. Pushed settings go back merged into the settings the host holds.
package host;

import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.ServicePushProto.PServiceMessagePayload;
import com.welbezo.common.messages.ServicePushProto.PServicePushMessage;
import com.welbezo.common.messages.TandemProto.PClearSourceCache;
import com.welbezo.common.messages.TandemProto.PDeleteFromStorage;
import com.welbezo.common.messages.TandemProto.PGetSourceCodeRequest;
import com.welbezo.common.messages.TandemProto.PReportDaemonDiagnosticsRequest;
import com.welbezo.common.messages.TandemProto.PResetSnapshot;
import com.welbezo.common.messages.TandemProto.PServiceFacelessSettingsUpdated;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequest;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.TandemProto.PUploadLogsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

class PushRequests {

	static List<PTandemNativeRequest.Builder> of(PServicePushMessage message, UnaryOperator<PServiceFacelessSettings> merged,
			Consumer<String> log) {
		PServiceMessagePayload payload = message.getPayload();
		List<PTandemNativeRequest.Builder> requests = new ArrayList<>();
		if (payload.hasUpdateFacelessSettings()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.FACELESS_SETTINGS_UPDATED)
					.setServiceFacelessSettingsUpdated(PServiceFacelessSettingsUpdated.newBuilder()
							.setSettings(merged.apply(payload.getUpdateFacelessSettings())).setOnlyUpdateFaces(false)));
		}
		if (payload.hasGetSourceCode()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.GET_SOURCE_CODE)
					.setGetSourceCode(PGetSourceCodeRequest.newBuilder().setRequest(payload.getGetSourceCode())));
		}
		if (payload.getForceUploadLogs()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.UPLOAD_LOGS)
					.setUploadLogs(PUploadLogsRequest.newBuilder().setForce(true)));
		}
		if (payload.getTandemUpdateAvailable()) {
			// The host's own update; there is nothing to update here.
			log.accept("update available for service " + message.getServiceId());
		}
		if (payload.hasReportDaemonDiagnostics()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.REPORT_DAEMON_DIAGNOSTICS)
					.setReportDaemonDiagnostics(PReportDaemonDiagnosticsRequest.newBuilder()
							.setRequest(payload.getReportDaemonDiagnostics())));
		}
		if (payload.hasStorageDeleteRequest()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.DELETE_FROM_STORAGE)
					.setDeleteFromStorage(PDeleteFromStorage.newBuilder().setDeleteRequest(payload.getStorageDeleteRequest())));
		}
		if (payload.hasClearSourceCacheRequest()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.CLEAR_SOURCE_CACHE)
					.setClearSourceCache(PClearSourceCache.newBuilder().setClearRequest(payload.getClearSourceCacheRequest())));
		}
		if (payload.hasCanPerformDaemonTaskRequest()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.CAN_PERFORM_DAEMON_TASK_REQUEST)
					.setCanPerformDaemonTaskRequest(payload.getCanPerformDaemonTaskRequest()));
		}
		if (payload.hasResetSnapshotsRequest()) {
			requests.add(StandInHost.request(PTandemNativeRequestType.RESET_SNAPSHOTS_REQUEST)
					.setResetSnapshot(PResetSnapshot.newBuilder().setResetSnapshotsRequest(payload.getResetSnapshotsRequest())));
		}
		return requests;
	}
}
