package host;

import com.google.protobuf.ByteString;
import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.common.messages.AppProto.PCodeSettings;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorOutputBytes;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorOutputList;
import com.welbezo.common.messages.DecompileProto.PSymbolPosition;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.ScmProto.PScmRepository;
import com.welbezo.common.messages.ServicePushProto.PAddSourceRepository;
import com.welbezo.common.messages.ServicePushProto.PGetSourceCode;
import com.welbezo.common.messages.ServiceServletProto.PGetCredentialsRequest;
import com.welbezo.common.messages.ServiceServletProto.PSourceCodeResponse;
import com.welbezo.common.messages.ServiceServletProto.PSourceRepositoryResponse;
import com.welbezo.common.messages.ServiceServletProto.PUnsanitizedBytecodeEnrichmentRequest;
import com.welbezo.common.messages.TandemProto.PAddScmRepositoryRequest;
import com.welbezo.common.messages.TandemProto.PGetSourceCodeRequest;
import com.welbezo.common.messages.TandemProto.PServiceFacelessSettingsUpdated;
import com.welbezo.common.messages.TandemProto.PTandemNativeRequestType;
import com.welbezo.common.messages.UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated;
import com.welbezo.common.util.checksum.ClassChecksumer;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.stubs.scm.ScmServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Source code of stored classes: from an attached folder, from an SCM repository, or decompiled; posted to the backend. */
class SourceCodeTest {

	@Test
	void sourceIsAttachedFromAFolderOrARepositoryOrDecompiled() throws Exception {
		HostRun run = new HostRun(HostRun.TOKEN);
		String face = run.host.registerResponse().getRegisterService().getResult().getMainServiceId();
		Path sample = Paths.get(System.getProperty("basedir")).toAbsolutePath().getParent().resolve("scm-server/sample/acme/widgets");
		String fromRepository = Files.readString(sample.resolve("commits/8b2e47d15c90/tree/src/main/java/com/acme/Widget.java"));
		String stamp = "\tpublic static int stamp" + System.nanoTime() + ";\n";
		Path[] folders = ClassStoreTest.compile(
				"acme/Widget=package acme;\n\npublic class Widget {\n" + stamp + "\tint spin() {\n\t\treturn 7;\n\t}\n}\n",
				"com/acme/Widget=" + fromRepository + "\nclass Gear {\n}\n");
		// Compiled apart, so that its source is in no folder the agent names.
		Path[] decompiled = ClassStoreTest.compile("acme/Sprocket=package acme;\n\npublic class Sprocket {\n" + stamp + "}\n");
		ClassStoreTest.addAgent(run, face, folders[0]);
		ClassStoreTest.loadClasses(run, ClassStoreTest.PID, folders[1].resolve("acme/Widget.class"),
				folders[1].resolve("com/acme/Widget.class"), folders[1].resolve("com/acme/Gear.class"), decompiled[1].resolve("acme/Sprocket.class"));
		ClassStoreTest.updateClasspath(run, face);
		run.host.send(StandInHost.request(PTandemNativeRequestType.FACELESS_SETTINGS_UPDATED).setServiceFacelessSettingsUpdated(
				PServiceFacelessSettingsUpdated.newBuilder().setOnlyUpdateFaces(true).setSettings(PServiceFacelessSettings.newBuilder()
						.addFaces(PServiceFaceSettings.newBuilder().setServiceId(face)
								.setCodeSettings(PCodeSettings.newBuilder().setUnsanitizedBytecodeEnrichment(true))))));

		PSourceCodeResponse attached = getSourceCode(run, face, "acme/Widget", folders[1], "");
		assertTrue(attached.getSucceed());
		assertTrue(attached.getSourceCode().getMainClass().getIsAttached());
		assertTrue(decrypt(face, attached).contains("return 7;"));

		// A face the service doesn't have: answered, without source.
		assertFalse(getSourceCode(run, "S9", "acme/Widget", folders[1], "").getSucceed());

		try (ScmServer scm = new ScmServer(0, sample.getParent().getParent())) {
			run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_SOURCE_REPOSITORY).setAddSourceRepository(
					PAddScmRepositoryRequest.newBuilder().setRequest(PAddSourceRepository.newBuilder().addSourceRepository(
							PScmRepository.newBuilder().setName("widgets").setType("GITLAB").setRef("main").setCredentials("any-token")
									.setUrl("http://127.0.0.1:" + scm.port() + "/acme/widgets")))));
			assertEquals("widgets", ((PSourceRepositoryResponse) run.service.received("sr").get(0)).getScmRepository().getName());
			PSourceCodeResponse scm1 = getSourceCode(run, face, "com/acme/Widget", folders[1], "");
			assertTrue(scm1.getSucceed());
			assertEquals("widget.java", scm1.getSourceCode().getMainClass().getCompiledFromFileName());
			assertTrue(scm1.getSourceCode().getBlamesList().stream().anyMatch(b -> b.getCommit().getAuthor().equals("Grace Hopper")));
			// A class of Widget.java under another name: the repository is asked for Widget.java, the file it came from.
			PSourceCodeResponse scm2 = getSourceCode(run, face, "com/acme/Gear", folders[1], "");
			assertTrue(scm2.getSourceCode().getBlamesList().stream().anyMatch(b -> b.getCommit().getAuthor().equals("Grace Hopper")));
		}
		// An agent's own repository: its credentials go to the backend (sac), then it is registered under the agent's name.
		run.host.send(StandInHost.request(PTandemNativeRequestType.ADD_SOURCE_REPOSITORY).setAddSourceRepository(
				PAddScmRepositoryRequest.newBuilder().setAgentPid(ClassStoreTest.PID).setRequest(PAddSourceRepository.newBuilder()
						.addSourceRepository(PScmRepository.newBuilder().setName("mine").setType("GITLAB").setCredentials("agent-token")))));
		for (int i = 0; i < 100 && run.service.received("sr").size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals("AGENT-" + ClassStoreTest.PID + "-" + face,
				((PSourceRepositoryResponse) run.service.received("sr").get(1)).getScmRepository().getName());
		assertEquals("agent-token", ((PGetCredentialsRequest) run.service.received("sac").get(0)).getCredentials());

		String sanitized = symbol("acme/Sprocket");
		PSourceCodeResponse fromBackend = getSourceCode(run, face, "acme/Sprocket", decompiled[1],
				"package " + sanitized.substring(0, sanitized.indexOf('/')) + ";\n\npublic class " + sanitized.substring(sanitized.indexOf('/') + 1) + " {\n}\n");
		assertTrue(fromBackend.getSucceed());
		assertFalse(fromBackend.getSourceCode().getMainClass().getIsAttached());
		// The symbol of "Sprocket" holds a '.' (U.k4glkF5ZDs): the decompiled class still comes back under its real name.
		assertTrue(decrypt(face, fromBackend).contains("public class Sprocket {"), decrypt(face, fromBackend));
		assertEquals("acme/Sprocket", ((PUnsanitizedBytecodeEnrichmentRequest) run.service.received("ube").get(0)).getEnrichmentInfos(0).getClassName());
		run.host.stop();
	}

	/** The name as the backend knows it: package and simple name each as a universal symbol. */
	private static String symbol(String className) {
		int slash = className.lastIndexOf('/');
		return UniversalHasher.toSymbol(className.substring(0, slash)) + "/" + UniversalHasher.toSymbol(className.substring(slash + 1));
	}

	/**
	 * GET_SOURCE_CODE as the backend asks it: the class by its checksum in the store, with the backend's
	 * preprocessor output (decompiled text, with the class's name marked, when given); returns what the service posted to sc.
	 */
	private static PSourceCodeResponse getSourceCode(HostRun run, String face, String className, Path classes, String decompiled) throws Exception {
		String checksum = ClassChecksumer.checksumClass(className, Files.readAllBytes(classes.resolve(className + ".class")));
		PBytecodePreprocessorClassOutput.Builder output = PBytecodePreprocessorClassOutput.newBuilder().setClassChecksum(checksum);
		if (!decompiled.isEmpty()) {
			// The class's own simple name is marked in the text, as the backend's preprocessor marks its symbols.
			String simpleName = symbol(className).substring(symbol(className).indexOf('/') + 1);
			output.setClassName(symbol(className)).setSourceCode(decompiled).addSymbolsPositions(
					PSymbolPosition.newBuilder().setPosition(decompiled.indexOf(simpleName)).setNameLength(simpleName.length()));
		}
		int before = run.service.received("sc").size();
		run.host.send(StandInHost.request(PTandemNativeRequestType.GET_SOURCE_CODE).setGetSourceCode(PGetSourceCodeRequest.newBuilder()
				.setRequest(PGetSourceCode.newBuilder().setAppKey(PApplicationKey.newBuilder().setServiceId(face)).setJarName("widgets")
						.setClassName(className).setClassChecksum(checksum).setBytecodePreprocessorOutput(PBytecodePreprocessorOutputList.newBuilder()
								.addOutputBytes(PBytecodePreprocessorOutputBytes.newBuilder().setClassName(symbol(className)).setOriginalChecksum(checksum)
										.setJarName("widgets").setClassOutput(output.build().toByteString()))))));
		return (PSourceCodeResponse) run.service.received("sc").get(before);
	}

	private static String decrypt(String face, PSourceCodeResponse response) {
		ByteString ciphertext = response.getSourceCode().getMainClass().getEncryptedSourceCode();
		return ServiceCryptoUtil.decryptMessage(ServiceManager.getInstance().getFace(face).getCryptonite(), ciphertext.toByteArray(),
				PSourceCodePostprocessorClassOutputUnobfuscated.class, PSourceCodePostprocessorClassOutputUnobfuscated.newBuilder()).getSourceCode();
	}
}
