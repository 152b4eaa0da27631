/*
 * Enriches and sends periodic process reports for the daemon and the JVMs it sees. reportProcesses
 * first reports health pulses, then rebuilds the raw report on the caller's thread. The rebuilt
 * report adds the daemon's hash, versions, OS and host details, and for each JVM computes unique
 * hashes and replaces agent, machine and deployment names with hashes, collecting the names into
 * per-service envelope lists. After a one-line summary is logged, sending is handed to a
 * single-thread executor, where only the task queued most recently reaches the backend. The
 * singleton instance, the set of already-logged RENEGADE pids and the latest-task field are shared
 * by all callers.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceManager.FaceInvoker;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.ServiceNotConnectedException;
import com.welbezo.bugtale.service.util.ClientNameUtil;
import com.welbezo.common.messages.KeyProto.PLClientName;
import com.welbezo.common.messages.ProcessReportProto;
import com.welbezo.common.messages.ProcessReportProto.PDaemonProcess;
import com.welbezo.common.messages.ProcessReportProto.PDormantJvmDetails;
import com.welbezo.common.messages.ProcessReportProto.PFaceProcessReport;
import com.welbezo.common.messages.ProcessReportProto.PFacelessProcessReport;
import com.welbezo.common.messages.ProcessReportProto.PJvmProcess;
import com.welbezo.common.messages.ProcessReportProto.PJvmProcessAttachmentState;
import com.welbezo.common.messages.ProcessReportProto.PVoidedJvmDetails;
import com.welbezo.common.messages.ProcessReportProto.PVoidedReason;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.StringUtil;
import com.welbezo.common.util.timing.Lapwatch;
import com.welbezo.common.versioning.TakipiVersion;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessManager {
	/**
	 * Volatile so that a thread reading the field in the unsynchronized check sees a fully
	 * constructed instance.
	 */
	private static volatile ProcessManager instance;

	/**
	 * Lazily creates the singleton. The second null check inside the lock stops two threads that
	 * both passed the first check from each creating an instance.
	 */
	public static ProcessManager getInstance() {
		if (instance == null) {
			synchronized (ProcessManager.class) {
				if (instance == null) {
					instance = new ProcessManager();
				}
			}
		}
		return instance;
	}

	protected final Logger logger = LoggerFactory.getLogger(ProcessManager.class);

	/**
	 * Both thresholds are compared with the lapwatch total in milliseconds: this one after the
	 * report is filled on the caller's thread, and NETWORK_LONG_REPORT_MILLIS after the backend
	 * send.
	 */
	private static final int CPU_LONG_REPORT_MILLIS = 500;
	private static final int NETWORK_LONG_REPORT_MILLIS = 5 * 1000;

	/**
	 * Pids already logged as RENEGADE. putIfAbsent in fillJvmProcess makes the first report of a
	 * pid log it. Later RENEGADE reports of that pid log only when verbose logging is on.
	 */
	private final ConcurrentMap<Long, Long> reportedRenegadeJvms = new ConcurrentHashMap<Long, Long>();

	/**
	 * One worker with an unbounded queue, so backend sends run one at a time in submission order.
	 */
	private final ThreadPoolExecutor asyncReportExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), TakipiThreadFactory.getThreadFactory("PRC", "T", true));
	/**
	 * Volatile so the executor thread sees the task most recently assigned by the reporting
	 * thread.
	 */
	protected volatile Runnable latestProcessReportTask = null;

	private ProcessManager() {
	}

	/**
	 * shutdownNow interrupts a running send and drops queued tasks. Clearing the field also makes
	 * any task that still starts fail its identity check and return.
	 */
	public void shutdown() {
		asyncReportExecutor.shutdownNow();

		latestProcessReportTask = null;
	}

	/**
	 * The lapwatch may be null; every lap and timing check is guarded, so the report is still
	 * filled, logged and sent without timing.
	 */
	public void reportProcesses(final ProcessReportProto.PFacelessProcessReport processReport, final Lapwatch lapwatch) {
		reportProcessHealthStats(processReport);

		if (lapwatch != null) {
			lapwatch.lap("prs");
		}

		// Filling happens synchronously here, so its cost is counted in the lapwatch before the
		// CPU threshold check below.
		final PFacelessProcessReport fullProcessReport = fillProcessReport(processReport, lapwatch);

		logProcessReport(fullProcessReport);

		if (lapwatch != null) {
			lapwatch.lap("pre");
		}

		final Runnable processReportTask = new Runnable() {
			@Override
			public void run() {
				// Collapses a backlog to the newest report. If reports A and B are both queued
				// behind a slow send, A runs, sees that B is latest, and returns; B then sends.
				if (this != latestProcessReportTask) {
					if (ServiceConfigHelper.isVerboseLogging()) {
						logger.debug("Dropping outdated PR task.");
					}
					return;
				}

				try {
					if (lapwatch != null) {
						lapwatch.lap("as");
					}

					// The call is counted before sending. Both failure branches count an error, so
					// every attempted send is recorded as one call and possibly one error.
					reportBackendCall();

					BackendInterface.get().reportProcesses(fullProcessReport);

					if (lapwatch != null) {
						lapwatch.lap("ae");
					}
				} catch (ServiceNotConnectedException e) {
					reportBackendError();

					logger.warn("Can't send process report to backend: {}.", e.getMessage());
				} catch (Exception e) {
					reportBackendError();

					logger.error("Error sending process report to backend.", e);
				}

				// The lapwatch is shared with the caller, so this total includes the filling laps
				// as well as the send.
				if ((lapwatch != null) && (lapwatch.getTotal() > NETWORK_LONG_REPORT_MILLIS)) {
					logger.info("PR-LN: {}", lapwatch);
				}
			}
		};

		if ((lapwatch != null) && (lapwatch.getTotal() > CPU_LONG_REPORT_MILLIS)) {
			logger.info("PR-LCPU: {}", lapwatch);
		}

		// Assigned before execute. Assigning afterward could let the worker run first, see the
		// previous task as latest, and drop this report.
		latestProcessReportTask = processReportTask;
		asyncReportExecutor.execute(processReportTask);
	}

	/**
	 * Builds one log line listing each JVM's pid and state. Services with no JVMs are skipped,
	 * voided JVMs follow without a service bracket, and the total counts both.
	 */
	private void logProcessReport(PFacelessProcessReport fullProcessReport) {
		StringBuilder log = new StringBuilder();

		log.append("VM processes: ");

		int jvmCount = 0;
		for (PFaceProcessReport faceReport : fullProcessReport.getFaceReportsList()) {
			if (faceReport.getJvmProcessCount() == 0) {
				continue;
			}

			log.append("[");
			log.append(faceReport.getServiceId());
			log.append(": ");

			for (PJvmProcess jvm : faceReport.getJvmProcessList()) {
				log.append(logJvmProcess(jvm));
				jvmCount++;
			}

			log.append("] ");
		}

		for (PJvmProcess jvm : fullProcessReport.getVoidedJvms().getJvmProcessList()) {
			log.append(logJvmProcess(jvm));
			jvmCount++;
		}

		log.append("Total: ");
		log.append(jvmCount);
		log.append(" VMs.");

		logger.info(log.toString());
	}

	private String logJvmProcess(PJvmProcess jvm) {
		AgentPid agentPid = new AgentPid(jvm.getRawPid());

		return "[" + agentPid + ": " + jvm.getAttachmentState() + "] ";
	}

	/**
	 * Used when only the daemon section is wanted. The result has no service reports and no voided
	 * JVMs.
	 */
	public PFacelessProcessReport fillInitialProcessReport(final PFacelessProcessReport processReport) {
		// Fill only the daemon process part of the report
		PFacelessProcessReport.Builder fullProcessReport = PFacelessProcessReport.newBuilder();

		PDaemonProcess fullDaemonProcess = fillDaemonProcess(processReport.getDaemonProcess());

		fullProcessReport.setDaemonProcess(fullDaemonProcess);

		return fullProcessReport.build();
	}

	/**
	 * Every service known to ServiceManager appears in the result. Services present in the raw
	 * report are removed from agentlessFaceIds and filled with their JVMs. Those left over get a
	 * report with no JVMs. Voided JVMs are filled the same way but with no service id.
	 */
	public PFacelessProcessReport fillProcessReport(final PFacelessProcessReport processReport, final Lapwatch lapwatch) {
		PFacelessProcessReport.Builder fullProcessReport = PFacelessProcessReport.newBuilder();

		PDaemonProcess daemonProcess = processReport.getDaemonProcess();

		PDaemonProcess fullDaemonProcess = fillDaemonProcess(daemonProcess);

		fullProcessReport.setDaemonProcess(fullDaemonProcess);

		String machineName = ServiceManager.getInstance().getServiceNameSafely();

		PLClientName machineClientName = ClientNameUtil.buildLClientName(machineName);

		if (lapwatch != null) {
			lapwatch.lap("df");
		}

		Collection<String> agentlessFaceIds = Sets.newHashSet(ServiceManager.getInstance().allFaceIds());

		for (PFaceProcessReport faceReport : processReport.getFaceReportsList()) {
			String faceId = faceReport.getServiceId();

			agentlessFaceIds.remove(faceId);

			fullProcessReport.addFaceReports(fillFaceProcessReport(faceId, faceReport.getJvmProcessList(), machineClientName));
		}

		for (String faceId : agentlessFaceIds) {
			fullProcessReport.addFaceReports(fillFaceProcessReport(faceId, null, machineClientName));
		}

		// Set voided JVMs as a 'special service'
		fullProcessReport.setVoidedJvms(fillFaceProcessReport(null, processReport.getVoidedJvms().getJvmProcessList(),
				machineClientName));

		if (lapwatch != null) {
			lapwatch.lap("jf");
		}

		return fullProcessReport.build();
	}

	/**
	 * The daemon's machine name, when non-null, comes first in the machine names. Names derived
	 * from each JVM are appended after it without removing duplicates. A null or empty
	 * jvmProcesses yields only that entry. A null or empty faceId returns before the service id
	 * and hybrid data are set, which is how the voided section is built.
	 */
	private PFaceProcessReport fillFaceProcessReport(String faceId, Collection<PJvmProcess> jvmProcesses,
			PLClientName machineClientName) {
		final PFaceProcessReport.Builder fullFaceReport = PFaceProcessReport.newBuilder();

		if (machineClientName != null) {
			fullFaceReport.addMachineClientNames(machineClientName);
		}

		if (!CollectionUtil.safeIsEmpty(jvmProcesses)) {
			List<PLClientName> machineClientNames = Lists.newArrayList();
			List<PLClientName> agentClientNames = Lists.newArrayList();
			List<PLClientName> deploymentClientNames = Lists.newArrayList();

			for (PJvmProcess jvmProcess : jvmProcesses) {
				PJvmProcess fullJvmProcess = fillJvmProcess(jvmProcess, machineClientNames, agentClientNames,
						deploymentClientNames);

				fullFaceReport.addJvmProcess(fullJvmProcess);
			}

			fullFaceReport.addAllMachineClientNames(machineClientNames);
			fullFaceReport.addAllAgentClientNames(agentClientNames);
			fullFaceReport.addAllDeploymentClientNames(deploymentClientNames);
		}

		if (Strings.isNullOrEmpty(faceId)) {
			return fullFaceReport.build();
		}

		fullFaceReport.setServiceId(faceId);

		// Only a service with hybrid storage gets its last successful connection time. An unknown
		// service adds nothing.
		ServiceManager.getInstance().withFace(faceId, new FaceInvoker<Object>() {
			@Override
			public Object invoke(ServiceFace serviceFace) {
				if (serviceFace.isHybridStorage()) {
					fullFaceReport.setLastHybridConnection(serviceFace.getHybridConnectionTracker()
							.getLastSuccessfulConnectionTime());
				}

				return null;
			}

			@Override
			public Object faceNotFound() {
				return null;
			}
		});

		return fullFaceReport.build();
	}

	/**
	 * Copies the raw daemon process and adds the daemon hash, known versions, OS details, host
	 * address, machine-name hash and daemon UUID. A version that is null is left unset.
	 */
	private PDaemonProcess fillDaemonProcess(final PDaemonProcess daemonProcess) {
		PDaemonProcess.Builder fullDaemonProcess = daemonProcess.toBuilder();

		long daemonUniqueHash = ServiceManager.getInstance().getDaemonUniqueHash();

		fullDaemonProcess.setDaemonUniqueHash(daemonUniqueHash);

		final TakipiVersion nativeVersion = VersionManager.getInstance().getNativeVersion();
		final TakipiVersion bootstrapVersion = VersionManager.getInstance().getBootstrapVersion();
		final TakipiVersion javaVersion = VersionManager.getInstance().getJavaVersion();

		if (nativeVersion != null) {
			fullDaemonProcess.setNativeVersion(nativeVersion.toString());
		}

		if (bootstrapVersion != null) {
			fullDaemonProcess.setBootstrapVersion(bootstrapVersion.toString());
		}

		if (javaVersion != null) {
			fullDaemonProcess.setJavaVersion(javaVersion.toString());
		}

		fullDaemonProcess.setOsFamily(OSUtil.getOsFamily().name());
		fullDaemonProcess.setOsName(OSUtil.getOsName());

		try {
			// On failure the error is logged and the address stays unset, so the report is still
			// built.
			fullDaemonProcess.setInternalHostAddress(InetAddress.getLocalHost().getHostAddress());
		} catch (Exception e) {
			logger.error("Can't retrieve local host information ({}: {}).", e.getClass().getSimpleName(), e.getMessage());
		}

		String machineName = ServiceManager.getInstance().getServiceNameSafely();
		String daemonUuid = ServiceManager.getInstance().getDaemonUuid();

		long clientNameHash = ClientNameUtil.getClientNameHash(machineName);

		fullDaemonProcess.setMachineNameHash(clientNameHash);
		fullDaemonProcess.setDaemonUuid(daemonUuid);

		if (ServiceConfigHelper.isVerboseLogging()) {
			logger.info("Reporting daemon process {} (\"{}\").", fullDaemonProcess.getPid(), machineName);
		}

		return fullDaemonProcess.build();
	}

	/**
	 * Returns a copy of the JVM entry with the command line and library file removed and names
	 * replaced by hashes. Each accepted name is appended to the matching list passed in, so the
	 * caller collects the names for the envelope.
	 */
	private PJvmProcess fillJvmProcess(PJvmProcess jvmProcess, List<PLClientName> machineClientNames,
			List<PLClientName> agentClientNames, List<PLClientName> deploymentClientNames) {
		PJvmProcess.Builder fullJvmProcess = jvmProcess.toBuilder();

		// Distinct I: Service AOS machine
		long daemonUniqueHash = ServiceManager.getInstance().getDaemonUniqueHash();

		fullJvmProcess.setDaemonUniqueHash(daemonUniqueHash);

		// Minimize command line
		fullJvmProcess.clearCommandLine();
		fullJvmProcess.clearJvmLibFile();

		// Read from the original message, because the builder is a copy and only the copy had the
		// command line cleared.
		String commandLine = jvmProcess.getCommandLine();
		long commandLineHash = UniversalHasher.hash(commandLine);

		// Compute daemon-free unique hash of the JVM
		long jvmDaemonFreeUniqueHash;

		// A hash supplied by the agent wins. Otherwise the hash is commandLineHash XOR pid.
		if (jvmProcess.hasJvmDaemonFreeUniqueHash()) {
			jvmDaemonFreeUniqueHash = jvmProcess.getJvmDaemonFreeUniqueHash();
		} else {
			jvmDaemonFreeUniqueHash = commandLineHash ^ jvmProcess.getPid();
		}

		// Distinct II: Service AOS machine
		long jvmUniqueHash = daemonUniqueHash ^ jvmDaemonFreeUniqueHash;

		// Distinct III: agent hostname
		if (jvmProcess.hasAgentHostname()) {
			final long agentHostNameHash = UniversalHasher.hash(jvmProcess.getAgentHostname());
			// Both hashes get the same XOR, so jvmUniqueHash stays equal to daemonUniqueHash XOR
			// jvmDaemonFreeUniqueHash. For example, a daemon hash of 1100 and a daemon-free hash
			// of 1010 give 0110; a hostname hash of 0001 turns these into 0111 and 1011, and 1100
			// XOR 1011 is still 0111.
			jvmUniqueHash ^= agentHostNameHash;
			jvmDaemonFreeUniqueHash ^= agentHostNameHash;
		}

		fullJvmProcess.setJvmUniqueHash(jvmUniqueHash);
		fullJvmProcess.setJvmDaemonFreeUniqueHash(jvmDaemonFreeUniqueHash);

		// Register live JVMs for identification
		PJvmProcessAttachmentState attachmentState = jvmProcess.getAttachmentState();

		// Only REGISTERED, CONNECTING and CONNECTED JVMs are registered, keyed by raw pid with the
		// unique hash as a symbol.
		if (liveAttachmentState(attachmentState)) {
			ProcessIdentificationManager.getInstance().add(jvmProcess.getRawPid(),
					UniversalHasher.toSymbol(jvmUniqueHash));
		}

		String agentName = null;
		// The name is removed from the output either way. If buildLClientName returns null, no
		// hash is set and nothing is added to the envelope.
		if (jvmProcess.hasAgentName()) {
			fullJvmProcess.clearAgentName(); // Remove the name itself as it's not part of the report

			agentName = jvmProcess.getAgentName();

			PLClientName agentClientName = ClientNameUtil.buildLClientName(agentName);

			if (agentClientName != null) {
				long agentNameHash = agentClientName.getHashName();

				agentClientNames.add(agentClientName); // Add the name as part of the report envelope
				fullJvmProcess.setAgentNameHash(agentNameHash);
			}
		}

		String agentMachineName = null;
		if (jvmProcess.hasAgentMachineName()) {
			// When an agent machine name is present, the agent hostname is removed from the
			// output, and the machine name is hashed and collected like the agent name.
			fullJvmProcess.clearAgentHostname(); // Remove the actual hostname
			agentMachineName = jvmProcess.getAgentMachineName();

			PLClientName clientMachineName = ClientNameUtil.buildLClientName(agentMachineName);

			if (clientMachineName != null) {
				long hostNameHash = clientMachineName.getHashName();

				machineClientNames.add(clientMachineName); // Add the name as part of the report envelope
				fullJvmProcess.setAgentMachineNameHash(hostNameHash);
			}
		}

		if (jvmProcess.hasAgentDeploymentName()) {
			fullJvmProcess.clearAgentDeploymentName();

			String agentDeploymentName = jvmProcess.getAgentDeploymentName();

			PLClientName clientDeploymentName = ClientNameUtil.buildLClientName(agentDeploymentName);

			if (clientDeploymentName != null) {
				long deploymentNameHash = clientDeploymentName.getHashName();

				deploymentClientNames.add(clientDeploymentName);
				fullJvmProcess.setAgentDeploymentNameHash(deploymentNameHash);
			}
		}

		if (jvmProcess.hasPlatformType()) {
			fullJvmProcess.setPlatformType(jvmProcess.getPlatformType());
		}

		final long jvmProcessPid = jvmProcess.getPid();
		// Short-circuit evaluation means putIfAbsent runs only for RENEGADE JVMs. It returns null
		// only the first time a pid is added.
		boolean isNewRenegade = attachmentState == PJvmProcessAttachmentState.RENEGADE
				&& reportedRenegadeJvms.putIfAbsent(jvmProcessPid, jvmProcessPid) == null;

		if (ServiceConfigHelper.isVerboseLogging() || isNewRenegade) {
			String jvmName = null;

			// The display name is, in order of preference, the agent name, the dormant JVM type,
			// or the voided app name, type or reason label. N/A is used when none applies, and
			// "/machine" is appended when a machine name exists.
			if (StringUtil.isSafe(agentName)) {
				jvmName = agentName;
			} else if (jvmProcess.hasDormantJvmDetails()) {
				PDormantJvmDetails dormantJvmDetails = jvmProcess.getDormantJvmDetails();

				if (StringUtil.isSafe(dormantJvmDetails.getJvmType())) {
					jvmName = dormantJvmDetails.getJvmType();
				}
			} else if (jvmProcess.hasVoidedJvmDetails()) {
				PVoidedJvmDetails voidedJvmDetails = jvmProcess.getVoidedJvmDetails();

				if (StringUtil.isSafe(voidedJvmDetails.getAppName())) {
					jvmName = voidedJvmDetails.getAppName();
				} else if (StringUtil.isSafe(voidedJvmDetails.getJvmType())) {
					jvmName = voidedJvmDetails.getJvmType();
				} else if (voidedJvmDetails.getReason() == PVoidedReason.VR_BIG_ENDIAN) {
					jvmName = "Big-endian";
				} else if (voidedJvmDetails.getReason() == PVoidedReason.VR_32_BIT) {
					jvmName = "32-bit";
				}
			}

			if (!StringUtil.isSafe(jvmName)) {
				jvmName = "N/A";
			}

			if (StringUtil.isSafe(agentMachineName)) {
				jvmName += "/" + agentMachineName;
			}

			// Fixed-width columns: pid padded to 6, state to 11, and the name ellipsized and
			// padded to 15, followed by the command line ellipsized to 100.
			logger.info(
					"  {}  {}  {}  {}",
					new Object[] { StringUtil.padRight(Long.toString(jvmProcessPid), 6),
							StringUtil.padRight(attachmentState.toString(), 11),
							StringUtil.padRight(StringUtil.ellipsize(jvmName, 15), 15),
							StringUtil.ellipsize(commandLine, 100, 0.25) });
		}

		return fullJvmProcess.build();
	}

	/**
	 * Protected so a subclass can change how backend calls and errors are counted.
	 */
	protected void reportBackendCall() {
		ServiceManager.getInstance().getPlutoManager().reportBackendCall();
	}

	protected void reportBackendError() {
		ServiceManager.getInstance().getPlutoManager().reportBackendError();
	}

	private void reportProcessHealthStats(PFacelessProcessReport processReport) {
		reportDaemonPulse();

		reportJvmsPulse(processReport);
	}

	private void reportDaemonPulse() {
		ServiceManager.getInstance().getPlutoManager().reportDaemonPulse();
	}

	/**
	 * Counts live JVMs per distinct key across all services and the voided section, then sends one
	 * pulse per key with its count. Two live entries with the same service, pid, agent name and
	 * machine produce a single pulse with count 2.
	 */
	private void reportJvmsPulse(PFacelessProcessReport processReport) {
		TObjectIntHashMap<JvmKey> jvmToCount = new TObjectIntHashMap<JvmKey>();

		for (PFaceProcessReport faceReport : processReport.getFaceReportsList()) {
			for (PJvmProcess jvmProcess : faceReport.getJvmProcessList()) {
				PJvmProcessAttachmentState attachmentState = jvmProcess.getAttachmentState();

				if (liveAttachmentState(attachmentState)) {
					JvmKey jvmKey = new JvmKey(jvmProcess);

					jvmToCount.adjustOrPutValue(jvmKey, 1, 1);
				}
			}
		}

		for (PJvmProcess jvmProcess : processReport.getVoidedJvms().getJvmProcessList()) {
			PJvmProcessAttachmentState attachmentState = jvmProcess.getAttachmentState();

			if (liveAttachmentState(attachmentState)) {
				JvmKey jvmKey = new JvmKey(jvmProcess);

				jvmToCount.adjustOrPutValue(jvmKey, 1, 1);
			}
		}

		for (JvmKey jvmKey : jvmToCount.keySet()) {
			ServiceManager.getInstance().getPlutoManager()
					.reportJvmPulse(jvmKey.serviceId, jvmKey.agentPid, jvmKey.agentName, jvmKey.aosMachineName, jvmToCount.get(jvmKey));
		}
	}

	/**
	 * Only these three states count as live, for both identification and pulses.
	 */
	private boolean liveAttachmentState(PJvmProcessAttachmentState attachmentState) {
		return attachmentState == PJvmProcessAttachmentState.REGISTERED
				|| attachmentState == PJvmProcessAttachmentState.CONNECTING
				|| attachmentState == PJvmProcessAttachmentState.CONNECTED;
	}

	/**
	 * Map key for pulse counting. hashCode leaves out serviceId while equals compares it. Keys
	 * that differ only by service therefore share a hash but stay distinct entries, and equal keys
	 * still hash alike.
	 */
	private class JvmKey {
		final String serviceId;
		final long agentPid;
		final String agentName;
		final String aosMachineName;

		JvmKey(PJvmProcess jvmProcess) {
			serviceId = jvmProcess.getServiceId();
			agentPid = jvmProcess.getPid();
			agentName = jvmProcess.getAgentName();
			// Built from the agent machine name and agent hostname, matching what fillJvmProcess
			// treats as the agent's machine.
			aosMachineName = StringUtil.nonEmpty(jvmProcess.getAgentMachineName(), jvmProcess.getAgentHostname());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(agentPid, agentName, aosMachineName);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof JvmKey)) {
				return false;
			}

			JvmKey other = (JvmKey) obj;
			return Objects.equal(serviceId, other.serviceId)
					&& agentPid == other.agentPid
					&& Objects.equal(agentName, other.agentName)
					&& Objects.equal(aosMachineName, other.aosMachineName);
		}
	}
}
