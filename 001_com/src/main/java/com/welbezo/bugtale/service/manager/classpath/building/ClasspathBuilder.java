/*
 * Builds a classpath from an update-classpath response. Jars the backend listed as new,
 * service-new or ready are merged into one record per jar. Each jar's classes are then read once
 * with ASM and fed to the collectors, here a single SanitizerCollector. For each jar, the
 * collectors first accept or decline it, every class they accept is parsed through one multiplexed
 * visitor, and afterwards each collector finishes the jar into a RemoteJarDataPersistence that
 * JarsUploader queues. Entities that changed are registered in the shared entities map, the
 * collector's checksum mapping goes to ZeusManager, and the classpath data is created and saved
 * last.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.classpath.ClasspathData;
import com.welbezo.bugtale.service.manager.classpath.ClasspathEntitiesMap;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.manager.classpath.building.log.ClasspathBuildingStory;
import com.welbezo.bugtale.service.manager.classpath.persistence.RemoteJarDataPersistence;
import com.welbezo.bugtale.service.sanitizer.SanitizerCollector;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.discovery.ClassIterator;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.jar.collector.JarVisitationState;
import com.welbezo.common.messages.ServiceProto.PJar;
import com.welbezo.common.messages.ServiceProto.PUpdateClasspathResult;
import com.welbezo.common.util.asm.visitors.multiplex.MultiplexedClassVisitor;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.timing.KeyedStopwatch;
import com.welbezo.common.util.timing.Stopwatch;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathBuilder {

	private static final Logger						logger	= LoggerFactory.getLogger(ClasspathBuilder.class);

	/**
	 * Returns the saved classpath, or null when ClasspathData.createNewClasspath yields null; the
	 * collectors mutate the entities map before that call, so the new classpath is built from
	 * their changes.
	 */
	public static ClasspathData build(UpdateClasspathResponse ucpResponse, ClasspathBuildingStory log) throws IOException {
		// initialize variables
		String classpathKey = ucpResponse.classpathKey();
		String checksum = ucpResponse.getClasspathChecksum();
		ServiceFace serviceFace = ucpResponse.getServiceFace();
		SortedMap<String, MutableClasspathEntity> entities = ucpResponse.getEntities();
		Collection<JarCollectorData> jarDatas = createJarDatas(ucpResponse);
		SimpleStringConverter stringConverter = ServiceManager.getInstance().getDefaultConverter();

		boolean uploadUnsanitizedBytecode = serviceFace.getCodeSettings().getUploadUnsanitizedBytecode();
		SanitizerCollector sanitizerCollector = new SanitizerCollector(stringConverter, entities, ServiceManager.getInstance()
				.getBackendJarNonce(), uploadUnsanitizedBytecode);
		// The rest of the build works over this list, visiting every jar and class once for all
		// collectors in it.
		List<JarDataCollector> jarCollectors = Collections.<JarDataCollector> singletonList(sanitizerCollector);
		log.classpathBuildingStarted(jarCollectors, jarDatas);

		// run collectors
		collectJarListData(serviceFace.getServiceId(), classpathKey, jarDatas, entities, jarCollectors, log);

		// A failed checksum registration is only logged; building and saving go on.
		if (!ZeusManager.getInstance().addChecksums(sanitizerCollector.getClassChecksumHashToDemolishedChecksum())) {
			logger.error("Error adding checksum mapping to class storage (logical -> demolished).");
		}

		// save the classpath
		ClasspathData classpathData = ClasspathData.createNewClasspath(ucpResponse, entities);
		if (classpathData == null) {
			logger.error("Error creating module sync data for: {}.", checksum);
			return null;
		}

		classpathData.save();
		log.classpathBuildingFinished(classpathData);

		return classpathData;
	}

	/**
	 * Merges the three jar lists into one record per jar key, so a jar in several lists is visited
	 * once with all its states; for example a key in both the new and ready lists yields one
	 * record holding NEW and OLD. The values come from a HashMap, so jars are visited in no set
	 * order.
	 */
	private static Collection<JarCollectorData> createJarDatas(UpdateClasspathResponse ucpResponse) {
		Map<String, JarCollectorData> result = Maps.newHashMap();

		PUpdateClasspathResult ucpResult = ucpResponse.getInternalBackendResponse();

		// new jars
		List<PJar> newJars = ucpResult.getNewJarsList();
		addJarDatas(result, newJars, JarVisitationState.NEW);

		// service new jars
		List<PJar> serviceNewJars = ucpResult.getServiceNewJarsList();
		addJarDatas(result, serviceNewJars, JarVisitationState.SERVICE_NEW);

		// old jars
		List<PJar> oldJars = ucpResult.getReadyJarsList();
		addJarDatas(result, oldJars, JarVisitationState.OLD);

		return result.values();
	}

	private static void addJarDatas(Map<String, JarCollectorData> jarDataMap, Collection<PJar> jars, JarVisitationState state) {
		for (PJar jar : jars) {
			String jarKey = jar.getKey();
			JarCollectorData jarData = jarDataMap.get(jarKey);

			if (jarData == null) {
				jarData = new JarCollectorData(jar);
				jarDataMap.put(jarKey, jarData);
			}

			jarData.addState(state);
		}
	}

	/**
	 * Visits every jar, then registers each entity that reports changes in the shared
	 * ClasspathEntitiesMap; a failed registration throws IllegalStateException and ends the build
	 * before jarVisitationEnded is called.
	 */
	private static void collectJarListData(String serviceId, String classpathKey, Collection<JarCollectorData> jarDatas,
			SortedMap<String, MutableClasspathEntity> classpathEntities, List<JarDataCollector> jarCollectors, ClasspathBuildingStory log) {
		Stopwatch macroWatch = new Stopwatch("Macro");
		KeyedStopwatch<String> microWatch = new KeyedStopwatch<String>("Micro");

		macroWatch.start();
		List<MutableClasspathEntity> newEntities = Lists.newArrayList();

		int visitedJarsCount = 0;
		int totalJarsCount = jarDatas.size();

		for (JarCollectorData jarData : jarDatas) {
			PJar jar = jarData.getJar();
			// Entities are looked up by the jar's checksum, not by its key.
			MutableClasspathEntity entity = classpathEntities.get(jar.getChecksum());

			visitedJarsCount++;
			collectJarData(serviceId, classpathKey, jarCollectors, jarData, entity, microWatch, visitedJarsCount, totalJarsCount, log);

			if (entity.hasChanges()) {
				ClasspathEntitiesMap entitiesMap = ClasspathsManager.getInstance().getEntitiesMap();
				if (!entitiesMap.addNewEntity(entity)) {
					throw new IllegalStateException("Unable to save entity: " + entity.getId());
				}

				newEntities.add(entity);
			}
		}

		log.classpathBuildingNewEntities(newEntities);

		macroWatch.stop();
		if (ServiceConfigHelper.isVerboseClasspathBuilding()) {
			logTimings(macroWatch, microWatch);
		}

		// end jar list visitation
		for (JarDataCollector jarCollector : jarCollectors) {
			// Collectors hear that the whole jar list is done only after every jar has been
			// visited and the timings logged.
			jarCollector.jarVisitationEnded();
		}
	}

	/**
	 * Runs one jar through the collectors in three phases: visitJar picks the collectors taking
	 * part, each class is offered to them and parsed once if any accepts it, and endVisitJar lets
	 * them write into a fresh persistence that is then handed to JarsUploader. A jar that no
	 * collector accepts is logged as skipped and nothing is queued for it.
	 */
	private static void collectJarData(String serviceId, String classpathKey, List<JarDataCollector> jarCollectors,
			JarCollectorData jarData, MutableClasspathEntity entity, KeyedStopwatch<String> microWatch, int visitedJarsCount,
			int totalJarsCount, ClasspathBuildingStory log) {
		PJar jar = jarData.getJar();

		// start visitation
		List<JarDataCollector> collectors = Lists.newArrayList();
		for (int i = 0; i < jarCollectors.size(); i++) {
			JarDataCollector jarCollector = jarCollectors.get(i);

			microWatch.start(jarCollector.getName());
			if (jarCollector.visitJar(jarData)) {
				collectors.add(jarCollector);
			}
			microWatch.stop(jarCollector.getName());
		}

		log.classpathBuildingJarStarted(jarData, collectors, visitedJarsCount, totalJarsCount);
		if (collectors.isEmpty()) {
			log.classpathBuildingJarSkipped(jarData);
			return;
		}

		// init data
		boolean[] classVisited = new boolean[collectors.size()];
		// classVisited and classVisitors are indexed like collectors, not like jarCollectors,
		// since collectors that declined the jar were left out above.
		ClassVisitor[] classVisitors = new ClassVisitor[collectors.size()];
		// Arrays.asList gives a fixed-size view backed by classVisitors, so the per-class writes
		// into the array below change this list too.
		MultiplexedClassVisitor multiplexedClassVisitor = new MultiplexedClassVisitor(Arrays.asList(classVisitors));
		ClassIterator classDiscoverer = entity.createClassDiscoverer();
		int visitedClassesCount = 0;
		int totalClassesCount = 0;
		int succeedClassesCount = 0;

		try {
			// The push here and the pop in the finally block stay paired even when a class throws;
			// throttle() is then called once per discovered class.
			ThrottlingManager.getInstance().push("ClasspathBuilder.collectJarData");

			while (classDiscoverer.hasNext()) {
				ThrottlingManager.getInstance().throttle();

				totalClassesCount++;
				// Clears the previous class's visitors so a collector that declines this class
				// leaves a null slot rather than its old visitor.
				Arrays.fill(classVisitors, null);
				ClassFileData classFileData = classDiscoverer.next();
				boolean anyClassVisited = false;
				for (int i = 0; i < collectors.size(); i++) {
					JarDataCollector jarCollector = collectors.get(i);

					microWatch.start(jarCollector.getName());
					ClassVisitor classVisitor = jarCollector.visitClass(classFileData);
					microWatch.stop(jarCollector.getName());
					if (classVisitor != null) {
						anyClassVisited = true;
						classVisitors[i] = classVisitor;
						classVisited[i] = true;
					} else {
						classVisited[i] = false;
					}
				}

				// Classes no collector wants count toward the total but are never parsed.
				if (!anyClassVisited) {
					continue;
				}

				visitedClassesCount++;
				boolean classReadSuccessfully;

				try {
					ClassReader classReader = new ClassReader(classFileData.getClassBytes());
					// SKIP_FRAMES tells ASM not to report stack map frames; any Throwable from
					// parsing marks only this class as failed, and the loop moves on to the next
					// class.
					classReader.accept(multiplexedClassVisitor, ClassReader.SKIP_FRAMES);

					classReadSuccessfully = true;
					succeedClassesCount++;
				} catch (Throwable t) {
					logger.warn("Corrupt entry {} in jar {}.", new Object[] { classFileData.getClassName(), jar.getKey(), t });
					classReadSuccessfully = false;
				}

				// end class visitation
				for (int i = 0; i < collectors.size(); i++) {
					// Only collectors that accepted this class get endVisitClass, together with
					// whether the parse succeeded.
					if (!classVisited[i]) {
						continue;
					}

					JarDataCollector jarCollector = collectors.get(i);

					microWatch.start(jarCollector.getName());

					// A collector that throws here is logged and the remaining collectors still
					// get their endVisitClass call.
					try {
						jarCollector.endVisitClass(classReadSuccessfully);
					} catch (Throwable t) {
						logger.warn("Failed processing class {} in jar {}.", new Object[] { classFileData.getClassName(), jar.getKey(), t });
					}

					microWatch.stop(jarCollector.getName());
				}
			}
		} finally {
			// Runs even when the loop throws, releasing the discoverer's resources and balancing
			// the push above.
			classDiscoverer.disposeResources();
			ThrottlingManager.getInstance().pop();
		}

		// end jar visitation
		RemoteJarDataPersistence jarPersistence = new RemoteJarDataPersistence(log);

		for (JarDataCollector jarCollector : collectors) {
			microWatch.start(jarCollector.getName());
			jarCollector.endVisitJar(jarData, jarPersistence);
			microWatch.stop(jarCollector.getName());
		}

		// Queued only after every collector has finished writing into jarPersistence.
		JarsUploader.upload(serviceId, jar, jarPersistence, classpathKey, jarData);
		log.classpathBuildingJarFinished(jarData, totalClassesCount, visitedClassesCount, succeedClassesCount);
	}

	private static void logTimings(Stopwatch macroWatch, KeyedStopwatch<String> microWatch) {
		macroWatch.log(logger);
		microWatch.log(logger);
	}
}
