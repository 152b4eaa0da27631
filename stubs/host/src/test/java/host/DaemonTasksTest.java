package host;

import com.google.protobuf.TextFormat;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.common.messages.DaemonTasksProto.PCanPerformDaemonTaskRequest;
import com.welbezo.common.messages.DaemonTasksProto.PCanPerformDaemonTaskResponse;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskRequests;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskResponse;
import com.welbezo.common.messages.DaemonTasksProto.PPerformDaemonTaskResponses;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.stubs.scm.ScmServer;
import com.welbezo.stubs.servers.JiraStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J13: daemon tasks against the Jira and SCM stand-ins, answered to the backend (cpdtr, pdtr). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DaemonTasksTest {

	static JiraStandIn jira;
	static ScmServer scm;
	static HostRun run;

	@BeforeAll
	static void start() throws Exception {
		jira = new JiraStandIn(0, "jane", "secret", null, null);
		jira.start();
		scm = new ScmServer(0, Path.of("../../../scm-server/sample").toAbsolutePath().normalize());
		Properties settings = new Properties();
		settings.setProperty("jiraHostname", "127.0.0.1:" + jira.port());
		settings.setProperty("jiraUsername", "jane");
		settings.setProperty("jiraPassword", "secret");
		run = new HostRun(HostRun.TOKEN, endpoints -> { }, settings);
	}

	@AfterAll
	static void stop() throws Exception {
		run.host.stop();
		jira.stop();
		scm.close();
	}

	@Test
	void jiraAndScmTasksAreAnsweredToTheBackend() throws Exception {
		String jiraData = "jira_client_data { read_credentials_from_daemon: true }";
		run.host.send(StandInHost.request(PTandemNativeRequestType.CAN_PERFORM_DAEMON_TASK_REQUEST).setCanPerformDaemonTaskRequest(
				TextFormat.parse("requester: \"ann\" requester_service_id: \"S1\" task_category: JIRA jira_data { read_credentials_from_daemon: true }",
						PCanPerformDaemonTaskRequest.class)));
		PCanPerformDaemonTaskResponse canPerform = (PCanPerformDaemonTaskResponse) run.service.received("cpdtr").get(0);
		assertTrue(canPerform.getCanPerformTask());
		String repository = "scm_repository { type: \"GITLAB\" url: \"http://127.0.0.1:" + scm.port() + "/acme/widgets\" token: \"t\" }";

		// Aimed at another daemon: dropped without an answer.
		String tasks = " daemon_task_requests { task_type: JIRA_GET_PROJECTS task_uuid: \"t1\" requester_service_id: \"S1\" jira_get_projects_request { " + jiraData + " } }";
		run.host.send(StandInHost.request(PTandemNativeRequestType.PERFORM_DAEMON_TASK_REQUESTS).setPerformDaemonTaskRequests(
				TextFormat.parse("target_daemon_uuid: \"another-daemon\"" + tasks, PPerformDaemonTaskRequests.class)));
		assertTrue(run.service.received("pdtr").isEmpty());

		tasks = "target_daemon_uuid: \"" + canPerform.getDaemonUuid() + "\"" + tasks
				+ " daemon_task_requests { task_type: JIRA_VALIDATE_SETTINGS task_uuid: \"t2\" requester_service_id: \"S1\" jira_validate_settings_request { " + jiraData + " } }"
				+ " daemon_task_requests { task_type: JIRA_GET_CREATE_META task_uuid: \"t3\" requester_service_id: \"S1\" jira_get_create_meta_request { " + jiraData + " project_keys: \"PROJ\" } }"
				+ " daemon_task_requests { task_type: JIRA_CREATE_ISSUE task_uuid: \"t4\" requester_service_id: \"S1\" jira_create_issue_request { " + jiraData
				+ " new_issue_request_json: '{\"fields\":{\"project\":{\"key\":\"PROJ\"},\"issuetype\":{\"name\":\"Bug\"},\"summary\":\"NPE in checkout\"}}' } }"
				+ " daemon_task_requests { task_type: JIRA_GET_ISSUE task_uuid: \"t5\" requester_service_id: \"S1\" jira_get_issue_request { " + jiraData + " issue_key: \"PROJ-1\" } }"
				+ " daemon_task_requests { task_type: SOURCE_ATTACH_GET_REFS task_uuid: \"t6\" requester_service_id: \"S1\" source_attach_get_refs_request { " + repository + " } }";
		run.host.send(StandInHost.request(PTandemNativeRequestType.PERFORM_DAEMON_TASK_REQUESTS).setPerformDaemonTaskRequests(
				TextFormat.parse(tasks, PPerformDaemonTaskRequests.class)));
		List<PPerformDaemonTaskResponse> answers = ((PPerformDaemonTaskResponses) run.service.received("pdtr").get(0)).getDaemonTaskResponsesList();
		assertEquals(6, answers.size(), answers.toString());
		assertTrue(answers.get(0).getJiraGetProjectsResponse().getJiraProjectsJson().contains("\"OPS\""), answers.get(0).toString());
		assertTrue(answers.get(1).getJiraValidateSettingsResponse().getSuccess(), answers.get(1).toString());
		assertTrue(answers.get(2).getJiraGetCreateMetaResponse().getCreateMetaJson().contains("Bug"), answers.get(2).toString());
		assertTrue(answers.get(3).getJiraCreateIssueResponse().getSuccess(), answers.get(3).toString());
		assertTrue(answers.get(4).getJiraGetIssueResponse().getIssueJson().contains("NPE in checkout"), answers.get(4).toString());
		assertEquals(List.of("develop", "main"), answers.get(5).getSourceAttachGetRefsResponse().getBranchesList().stream().sorted().toList());
		assertEquals("main", answers.get(5).getSourceAttachGetRefsResponse().getDefaultBranch());
		assertFalse(answers.get(5).getSourceAttachGetRefsResponse().getHasError());
	}

	@Test
	void wrongJiraPasswordStillAnswersTheBatch() throws Exception {
		// Credentials as the backend sends them, encrypted for the face: the right user, a wrong password.
		String credentials = TextFormat.shortDebugString(ServiceManager.getInstance().getFace("S1").getCryptonite()
				.encryptString("{\"username\": \"jane\", \"password\": \"wrong\"}"));
		String jiraData = "jira_client_data { hostname: \"127.0.0.1:" + jira.port() + "\" encrypted_credentials { " + credentials + " } }";
		int before = run.service.received("pdtr").size();
		run.host.send(StandInHost.request(PTandemNativeRequestType.PERFORM_DAEMON_TASK_REQUESTS).setPerformDaemonTaskRequests(TextFormat.parse(
				"target_daemon_uuid: \"" + ServiceManager.getInstance().getDaemonUuid() + "\""
						+ " daemon_task_requests { task_type: JIRA_GET_PROJECTS task_uuid: \"w1\" requester_service_id: \"S1\" jira_get_projects_request { " + jiraData + " } }"
						+ " daemon_task_requests { task_type: JIRA_VALIDATE_SETTINGS task_uuid: \"w2\" requester_service_id: \"S1\" jira_validate_settings_request { " + jiraData + " } }",
				PPerformDaemonTaskRequests.class)));
		// The failed get-projects is left out, as a failed get-issue is; the validation is answered.
		List<PPerformDaemonTaskResponse> answers = ((PPerformDaemonTaskResponses) run.service.received("pdtr").get(before)).getDaemonTaskResponsesList();
		assertEquals(1, answers.size(), answers.toString());
		assertEquals("w2", answers.get(0).getTaskUuid());
		assertFalse(answers.get(0).getJiraValidateSettingsResponse().getSuccess(), answers.get(0).toString());
	}
}
