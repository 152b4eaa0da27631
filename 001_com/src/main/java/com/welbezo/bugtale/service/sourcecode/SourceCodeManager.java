/*
 * Turns preprocessed class bytecode into stored, encrypted source-code records and reports the
 * outcome to the backend. getSourceCode registers any SCM repositories carried in the request and
 * runs internalGetSourceCode under the ServiceFace that ServiceManager resolves for the service
 * id. It then sends a PSourceCodeResponse with a success flag. internalGetSourceCode may download
 * one extra source file and then calls executeSourceCodePostprocessor, which tries several ways of
 * producing each class's source, stores the encrypted result and gathers enrichment infos. It then
 * splits the stored classes into the main class and additional classes and uploads any enrichment
 * infos. The registered repository list lives on the singleton and is read by every postprocessing
 * run.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.melvelio.source.service.api.dto.BlameDto;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.crypto.ServiceCryptoUtil;
import com.welbezo.bugtale.service.dotnet.MetadataFilesManager;
import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.ServiceManager.FaceInvoker;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.providers.ClassBytesProvider;
import com.welbezo.bugtale.service.providers.ClassBytesProvider.ClassBytes;
import com.welbezo.bugtale.service.providers.SourceCodeProvider;
import com.welbezo.bugtale.service.providers.SourceCodeProvider.SourceFile;
import com.welbezo.bugtale.service.providers.SymbolsProvider;
import com.welbezo.bugtale.service.providers.scm.ScmSourceCodeProvider;
import com.welbezo.bugtale.service.providers.zeus.ZeusClassBytesProvider;
import com.welbezo.bugtale.service.providers.zeus.ZeusSourceCodeProvider;
import com.welbezo.bugtale.service.sourcecode.attach.DotnetFakeSourceCodePostprocessor;
import com.welbezo.bugtale.service.sourcecode.attach.FakeAttachedSourceCodePostprocessor;
import com.welbezo.bugtale.service.sourcecode.attach.TrueAttachedSourceCodePostprocessor;
import com.welbezo.bugtale.service.storage.handler.StorageSourceCodeHandler;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.util.UnobfuscateProtoUtil;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedCollector;
import com.welbezo.bugtale.service.zeus.symbols.converters.U2OMultiplexedConverter;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorOutputBytes;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorOutputList;
import com.welbezo.common.messages.DecompileProto.PSourceCodePostprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PUnsanitizedBytecodeEnrichmentClassInfo;
import com.welbezo.common.messages.KeyProto.PApplicationKey;
import com.welbezo.common.messages.ScmProto.PScmRepository;
import com.welbezo.common.messages.ServiceProto.PSignedSourceInfo;
import com.welbezo.common.messages.ServiceProto.PSourceCode;
import com.welbezo.common.messages.ServiceProto.PSourceCodeInfo;
import com.welbezo.common.messages.ServicePushProto.PGetSourceCode;
import com.welbezo.common.messages.ServiceServletProto.PSourceCodeResponse;
import com.welbezo.common.messages.ServiceServletProto.PSourceRepositoryResponse;
import com.welbezo.common.messages.ServiceServletProto.PUnsanitizedBytecodeEnrichmentRequest;
import com.welbezo.common.messages.TailorProto.PProcessedClassData;
import com.welbezo.common.messages.UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated;
import com.welbezo.common.util.DotnetUtil;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.asm.ASMUtil;
import com.welbezo.common.util.checksum.ChecksumCreator;
import com.welbezo.common.util.encoding.HexUtil;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.unique.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton reached through getInstance. Its only mutable state is the SCM repository
 * list, which addScmRepository, removeScmRepository and getSourceCode change and every
 * postprocessing call reads.
 */
public class SourceCodeManager {

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference before the constructor's writes are visible.
     */
    private static volatile SourceCodeManager instance;

    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each building an instance.
     */
    public static SourceCodeManager getInstance() {
        if (instance == null) {
            synchronized (SourceCodeManager.class) {
                if (instance == null) {
                    instance = new SourceCodeManager();
                }
            }
        }
        return instance;
    }

    protected final Logger logger = LoggerFactory.getLogger(SourceCodeManager.class);

    private final ClasspathSourceLocationFilter sourceLocationFilter;
    /**
     * Keyed by repository name. When entries arrive through addScmRepository, each name appears at
     * most once and the latest registration sits at the end of the list.
     */
    private final List<PScmRepository> pScmRepositories = new ArrayList<>();

    private SourceCodeManager() {
        this.sourceLocationFilter = ClasspathSourceLocationFilter.create();
    }

    public void initialize() {
    }

    public void shutdown() {
    }

    public ClasspathSourceLocationFilter getSourceLocationFilter() {
        return sourceLocationFilter;
    }

    /**
     * Drops every entry whose name matches, whatever its url. Unlike addScmRepository, nothing is
     * reported to the backend.
     */
    public void removeScmRepository(PScmRepository pScmRepository) {
        logger.info("Unregistering Source Repository {}", pScmRepository.getName());
        pScmRepositories.removeIf(p -> p.getName().equals(pScmRepository.getName()));
    }

    /**
     * Replaces any entry with the same name, appends the new one and then reports it to the
     * backend. A backend error is only logged, and the local registration stays in place.
     */
    public void addScmRepository(PScmRepository pScmRepository) {
        logger.info("Registering Source Repository {} for url {} ", pScmRepository.getName(), pScmRepository.getUrl());

        // Matching is by name only. For example, registering "core" with url A and then "core"
        // with url B leaves a single "core" entry holding B, moved to the end of the list.
        PScmRepository found = pScmRepositories.stream().filter(scmRepository -> pScmRepository.getName().equals(scmRepository.getName())).findFirst().orElse(null);
        if (found != null) {
            pScmRepositories.remove(found);
        }

        pScmRepositories.add(pScmRepository);

        PSourceRepositoryResponse.Builder responseBuilder = PSourceRepositoryResponse.newBuilder();
        responseBuilder.setScmRepository(pScmRepository);

        try {
            BackendInterface.get().sourceRepository(responseBuilder.build());
        } catch (Exception e) {
            logger.error("Error registering source repository for {}.", pScmRepository.getUrl(), e);
        }
    }

    /**
     * A response is always sent, including when the face is missing or postprocessing fails. In
     * those cases succeed is false.
     */
    public void getSourceCode(PGetSourceCode sourceRequest) {
        logger.info(sourceRequest.getClassName());

        // Repositories from the request are registered before postprocessing so that the SCM
        // lookup in this same run can use them. They also stay registered for later requests.
        if (sourceRequest.hasUserParams() && sourceRequest.getUserParams().getScmRepositoryList().size() > 0) {
            List<PScmRepository> repositories = sourceRequest.getUserParams().getScmRepositoryList();
            repositories.forEach((pScmRepository -> addScmRepository(pScmRepository)));
        }

        String serviceId = sourceRequest.getAppKey().getServiceId();
        String jarName = sourceRequest.getJarName();
        String className = sourceRequest.getClassName();
        PSourceCode.Builder sourceCodeBuilder = PSourceCode.newBuilder().setServiceId(serviceId).setJarName(jarName).setClassName(className);

        // withFace returns either invoke's result or faceNotFound's. The source-code details reach
        // the response only as a side effect, through sourceCodeBuilder being filled inside
        // internalGetSourceCode.
        boolean succeed = ServiceManager.getInstance().withFace(serviceId, new FaceInvoker<Boolean>() {
            @Override
            public Boolean invoke(ServiceFace serviceFace) {
                return internalGetSourceCode(serviceFace, sourceRequest.getAppKey(), sourceRequest, sourceCodeBuilder);
            }

            @Override
            public Boolean faceNotFound() {
                logger.warn("Not getting source for {}, unsupported service id {}.", className, serviceId);
                return false;
            }
        });

        // The builder is sent whatever state it is in. After an early failure it holds only the
        // service id, jar name and class name; after a missing primary class it may already hold
        // additional classes.
        PSourceCodeResponse.Builder responseBuilder =
                PSourceCodeResponse.newBuilder().setUserParams(sourceRequest.getUserParams()).setSourceCode(sourceCodeBuilder).setSucceed(succeed);
        try {
            BackendInterface.get().sourceCode(responseBuilder.build());
        } catch (Exception e) {
            logger.error("Error retrieving source-code for {} from backend (module ID: {}).", className, jarName, e);
        }
    }

    /**
     * Returns true only when postprocessing produces at least one class and one of them has the
     * requested class checksum. On success sourceCodeBuilder has its main class, any additional
     * classes and all blames.
     */
    protected boolean internalGetSourceCode(ServiceFace serviceFace, PApplicationKey appKey, PGetSourceCode sourceRequest, PSourceCode.Builder sourceCodeBuilder) {
        String jarName = sourceRequest.getJarName();
        String className = sourceRequest.getClassName();
        String agentName = sourceRequest.getAgentName();
        String deploymentName = sourceRequest.getDeploymentName();

        // Stays null when the request has no signed source info or when the download or write
        // fails. Either way only the default source locations are searched.
        String additionalSourcePath;
        if (sourceRequest.hasUserParams() && sourceRequest.getUserParams().hasSignedSourceInfo()) {
            additionalSourcePath = downloadSourceFile(sourceRequest.getUserParams().getSignedSourceInfo());
        } else {
            additionalSourcePath = null;
        }

        boolean allowEnrichment;
        if (sourceRequest.hasUserParams() && sourceRequest.getUserParams().getIsEnrichmentRequest()) {
            // In case this is already an enrichment request, do not try another enrichment cycle
            allowEnrichment = false;
        } else {
            allowEnrichment = true;
        }

        PostprocessingResult postprocessingResult;
        try {
            // An empty or null path becomes an empty set, so the source provider gets no extra
            // location.
            Set<String> additionalSourceLocations =
                    (Strings.isNullOrEmpty(additionalSourcePath)) ? Collections.emptySet() : Collections.singleton(additionalSourcePath);
            postprocessingResult =
                    executeSourceCodePostprocessor(serviceFace, sourceRequest.getBytecodePreprocessorOutput(), additionalSourceLocations, allowEnrichment,
                            agentName, deploymentName);
        } catch (Exception e) {
            logger.error("Error postprocessing source-code for {} (module ID: {}).", className, jarName, e);
            return false;
        } finally {
            // Runs whether postprocessing succeeded or not. For a jar the path is the downloaded
            // file; otherwise it is the per-download folder, which deleteQuietly removes together
            // with its contents.
            if (!Strings.isNullOrEmpty(additionalSourcePath)) {
                if (!FileUtils.deleteQuietly(new File(additionalSourcePath))) {
                    logger.warn("Failed to clean up downloaded source-code for {} (module ID: {}): {}.", className, jarName, additionalSourcePath);
                }
            }
        }
        // This happens when every class was skipped or failed in executeSourceCodePostprocessor,
        // because that method logs per-class errors instead of throwing.
        if (postprocessingResult.processedClasses.isEmpty()) {
            logger.error("Error postprocessing source-code for {} (module ID: {}): Empty result.", className, jarName);
            return false;
        }

        boolean primaryClassFound = false;

        // Each stored class becomes a PSourceCodeInfo. Only the one whose checksum matches the
        // request becomes the main class.
        for (PProcessedClassData classOutput : postprocessingResult.processedClasses) {
            PSourceCodeInfo.Builder classInfoBuilder = PSourceCodeInfo.newBuilder();

            classInfoBuilder.setClassChecksum(classOutput.getClassChecksum());
            classInfoBuilder.setIsAttached(classOutput.getIsAttached());
            classInfoBuilder.setSourceFileExtension(classOutput.getSourceFileExtension());
            classInfoBuilder.setCompiledFromExtension(classOutput.getCompiledFromExtension());
            classInfoBuilder.setCompiledFromFileName(classOutput.getCompiledFromFileName());
            classInfoBuilder.setClassVersion(classOutput.getClassVersion());
            classInfoBuilder.setSourceChecksum(classOutput.getSourceChecksum());
            classInfoBuilder.setDecompilerInUse(classOutput.getDecompilerInUse());
            classInfoBuilder.setRawBytecodeUsed(classOutput.getRawBytecodeUsed());
            classInfoBuilder.setAttachedSymbols(classOutput.getAttachedSymbols());
            if (classOutput.hasDotnetDecompilerOutput()) {
                classInfoBuilder.setDotnetDecompilerOutput(classOutput.getDotnetDecompilerOutput());
            }

            // StorageSourceCodeHandler completes the info from the processed class data before the
            // info is placed in the builder.
            StorageSourceCodeHandler.create(serviceFace).toSourceCodeInfo(classInfoBuilder, classOutput);

            // Matching is by class checksum, not by name. If two outputs carried the requested
            // checksum, the later one would overwrite the earlier in setMainClass.
            if (classOutput.getClassChecksum().equals(sourceRequest.getClassChecksum())) {
                sourceCodeBuilder.setMainClass(classInfoBuilder);

                primaryClassFound = true;
            } else {
                sourceCodeBuilder.addAdditionalClasses(classInfoBuilder);
            }

            // Blames from the main class and from all additional classes are merged into one list
            // on the response.
            sourceCodeBuilder.addAllBlames(classOutput.getBlamesList());
        }

        if (!primaryClassFound) {
            logger.error("Error postprocessing source-code for {} (module ID: {}): Primary class not found.", className, jarName);
            return false;
        }

        // Upload happens only after the primary class was found. On any earlier return the
        // collected enrichment infos are dropped.
        if (!postprocessingResult.enrichmentInfos.isEmpty()) {
            uploadEnrichmentInfos(appKey, postprocessingResult.enrichmentInfos, sourceRequest.getAgentName(), sourceRequest.getDeploymentName());
        }

        return true;
    }

    /**
     * Convenience overload: the null agent and deployment names become empty strings in the
     * request.
     */
    public void uploadEnrichmentInfos(PApplicationKey appKey, List<PUnsanitizedBytecodeEnrichmentClassInfo> enrichmentInfos) {
        uploadEnrichmentInfos(appKey, enrichmentInfos, null, null);
    }

    public void uploadEnrichmentInfos(PApplicationKey appKey, List<PUnsanitizedBytecodeEnrichmentClassInfo> enrichmentInfos, String agentName,
                                      String deploymentName) {
        // An empty list sends no request at all.
        if (enrichmentInfos.isEmpty()) {
            return;
        }

        // Protobuf builder setters reject null, which is why missing agent and deployment names
        // are replaced with empty strings.
        PUnsanitizedBytecodeEnrichmentRequest request =
                PUnsanitizedBytecodeEnrichmentRequest.newBuilder().setAgentName(agentName != null ? agentName : "")
                        .setDeploymentName(deploymentName != null ? deploymentName : "").setAppKey(appKey).addAllEnrichmentInfos(enrichmentInfos).build();
        try {
            BackendInterface.get().unsanitizedBytecodeEnrichment(request);
        } catch (Exception e) {
            // Backend errors are logged and not rethrown, so callers carry on as if the upload
            // succeeded.
            logger.error("Error sending {} unsanitized enrichment result to backend ({}).", enrichmentInfos.size(), appKey, e);
        }
    }

    /**
     * Fetches the signed url and writes the bytes under SOURCES_DOWNLOAD. Returns null on a failed
     * fetch, a rejected name or a write error. A jar file such as "lib.jar" is written directly
     * into SOURCES_DOWNLOAD as the uuid, an underscore and "lib.jar", and the file's absolute path
     * is returned. Any other file, such as "Foo.java", goes into a new folder named by the uuid
     * under its own name, and that folder is returned.
     */
    private String downloadSourceFile(PSignedSourceInfo signedSourceInfo) {
        byte[] bytes = IOManager.getBytesSafe(signedSourceInfo.getSignedUrl());
        if (bytes == null) {
            return null;
        }
        String sourceFileName = signedSourceInfo.getOriginalFilename();
        boolean isJarFile = JavaUtil.isJarResourceName(sourceFileName);
        // The fresh uuid keeps concurrent downloads of the same file name from overwriting each
        // other.
        String uuid = UUIDUtils.generateSafeUUID();
        String destFolder;
        String destSourceFileName;
        if (isJarFile) {
            destFolder = ServiceWorkFolders.SOURCES_DOWNLOAD;
            destSourceFileName = uuid + "_" + sourceFileName;
        } else {
            destFolder = OSUtil.joinPaths(ServiceWorkFolders.SOURCES_DOWNLOAD, uuid);
            destSourceFileName = sourceFileName;
        }

        File sourceFile = new File(destFolder, destSourceFileName);
        try {
            // The name comes from the request, so it is checked before writing. A name such as
            // "../x.java" resolves outside destFolder and is refused.
            if (!isInsideFolder(new File(destFolder), sourceFile)) {
                logger.error("Downloaded source-code file name resolves outside of {}: {}.", destFolder, sourceFileName);
                return null;
            }
            FileUtils.writeByteArrayToFile(sourceFile, bytes);
            // Callers get a jar path or a folder path depending on the file kind; the caller
            // deletes whichever one is returned.
            return isJarFile ? sourceFile.getAbsolutePath() : destFolder;
        } catch (Exception e) {
            logger.error("Failed to write downloaded source-code file to: {}.", sourceFile.getPath(), e);
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparison. The folder
     * itself does not count as inside. Path.startsWith compares whole name elements, so "/a/bc" is
     * not inside "/a/b".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        Path folderPath = folder.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        return !filePath.equals(folderPath) && filePath.startsWith(folderPath);
    }

    /**
     * Overload that passes null agent and deployment names on to ScmSourceCodeProvider.
     */
    public PostprocessingResult executeSourceCodePostprocessor(ServiceFace serviceFace, PBytecodePreprocessorOutputList bytecodePreprocOutput,
                                                               Set<String> additionalSourceLocations, boolean allowEnrichment) {
        return executeSourceCodePostprocessor(serviceFace, bytecodePreprocOutput, additionalSourceLocations, allowEnrichment, null, null);
    }

    /**
     * Handles each class independently: an error in one class is logged and that class is left
     * out, so the call returns normally even if every class fails. For each class it tries, in
     * order, SCM or local attached source, .NET metadata source, the raw source info path and
     * finally the generated fallback. The first non-null output is stored encrypted.
     */
    public PostprocessingResult executeSourceCodePostprocessor(ServiceFace serviceFace, PBytecodePreprocessorOutputList bytecodePreprocOutput,
                                                               Set<String> additionalSourceLocations, boolean allowEnrichment, String agentName,
                                                               String deploymentName) {
        int classCountToScpp = bytecodePreprocOutput.getOutputBytesCount();
        logger.info("Postprocessing source-code for {} class(es).", classCountToScpp);

        List<PProcessedClassData> processedClasses = Lists.newArrayList();
        List<PUnsanitizedBytecodeEnrichmentClassInfo> enrichmentInfos = Lists.newArrayList();

        // All names are converted in one batch before the loop, because the converter needs every
        // name collected first.
        Map<String, String> classNames = unsanitizeClassNames(bytecodePreprocOutput);

        ClassBytesProvider classProvider = new ZeusClassBytesProvider();
        SourceCodeProvider sourceProvider = new ZeusSourceCodeProvider(additionalSourceLocations);
        SymbolsProvider symbolsProvider = new SymbolsProvider();
        ScmSourceCodeProvider scmSourceCodeProvider = new ScmSourceCodeProvider(agentName, deploymentName);

        // Shared by every class in this call and passed to each local source lookup, so lookups
        // for later classes see the paths recorded by earlier ones.
        Set<String> searchedResourcePaths = Sets.newHashSet();

        for (PBytecodePreprocessorOutputBytes classOutputBytes : bytecodePreprocOutput.getOutputBytesList()) {

            // Fresh progress per class, so failure flags never carry over to the next class.
            SCPPProgress scppProgress = new SCPPProgress();
            // Throttles once per class, before any work on that class.
            ThrottlingManager.getInstance().throttle();

            String uniClassName = classOutputBytes.getClassName();
            String originalChecksum = classOutputBytes.getOriginalChecksum();

            // A class whose name could not be converted is skipped without a progress-trail log.
            String className = classNames.get(uniClassName);
            if (className == null) {
                logger.error("Could not find original class name for: {}.", uniClassName);
                continue;
            }

            String jarName = classOutputBytes.getJarName();

            scppProgress.performedOn(jarName, className, originalChecksum);

            try {
                byte[] classBytes = classProvider.getClassBytesByChecksum(originalChecksum);
                if (classBytes == null) {
                    logger.error("Could not retrieve class bytes for {} from local class storage (original checksum: {}; module ID: {}).", className,
                            originalChecksum, jarName);
                    continue;
                }

                // A parse failure here is caught by the per-class catch below and drops the class.
                PBytecodePreprocessorClassOutput classInput = PBytecodePreprocessorClassOutput.parseFrom(classOutputBytes.getClassOutput());
                ClassNode classNode = ASMUtil.classBytesToNode(classBytes);
                PSourceCodePostprocessorClassOutput classOutput = null;
                String attachedSymbols = symbolsProvider.attachedSymbols(className, classBytes);

                // Defaults used when no source file is found; later steps pass them on unchanged.
                // classVersion is the ASM class-file version number as a string.
                String compiledFromExtension = ".java";
                String compiledFromFileName = "";
                String classVersion = Integer.toString(classNode.version);

                try {
                    scppProgress.gettingSourceCode();

                    SourceFile sourceFile = null;
                    // The SCM lookup is tried only when repositories are registered. A null result
                    // falls through to the local source provider.
                    if (pScmRepositories.size() > 0) {
                        sourceFile = scmSourceCodeProvider
                                .getSourceCode(className, new ClassBytes(originalChecksum, classBytes), pScmRepositories);

                    }

                    if (sourceFile == null) {
                        sourceFile =
                                sourceProvider.getSourceCode(serviceFace, className, new ClassBytes(originalChecksum, classBytes), searchedResourcePaths);
                    }

                    // A found file updates compiledFromExtension and compiledFromFileName even
                    // when its source code is null. Those values then flow into every later
                    // fallback.
                    if (sourceFile != null) {
                        String sourceFullPackagePath = sourceFile.getSourceFullPackagePath();
                        String sourceCode = sourceFile.getSourceCode();
                        List<BlameDto> blames = sourceFile.getBlames();

                        scppProgress.foundSourceFile(sourceFullPackagePath);

                        compiledFromExtension = OSUtil.extractFileExtension(sourceFullPackagePath);
                        compiledFromFileName = OSUtil.extractFileName(sourceFullPackagePath);

                        if (sourceCode != null) {
                            scppProgress.attachingToSource();
                            classOutput =
                                    TrueAttachedSourceCodePostprocessor.process(classInput, classNode, jarName, sourceCode, blames, compiledFromExtension,
                                            compiledFromFileName, classVersion, ServiceManager.getInstance().getDefaultConverter(), attachedSymbols);
                            scppProgress.attached(true);
                        }
                    }
                } catch (Exception e) {
                    // The failure flag set here is never cleared, so even if a later fallback
                    // succeeds the trail is still logged as failed.
                    logger.error("Attached source-code postprocessing failed for {}; falling-back to decompiled source-code (original checksum: {}; module "
                            + "ID: {}).", className, originalChecksum, jarName, e);
                    scppProgress.attached(false);
                    scppProgress.failed();
                }

                try {
                    // This step runs only when no output exists yet and the class's sourceFile
                    // attribute names a .NET source file.
                    if (classOutput == null && DotnetUtil.isDotnetSourceFile(classNode.sourceFile)) {
                        scppProgress.decompilingDotnet();

                        long peGuidChecksum = symbolsProvider.peGuidChecksum(className, classBytes);

                        SourceFile sourceFile = null;

                        // A peGuidChecksum of -1 means there is no metadata lookup, and the step
                        // produces nothing.
                        if (peGuidChecksum != -1) {
                            sourceFile = MetadataFilesManager.getInstance().getSourceCode(className, peGuidChecksum);
                        }

                        if (sourceFile != null) {
                            String sourceCode = sourceFile.getSourceCode();
                            List<BlameDto> blames = sourceFile.getBlames();

                            if (sourceCode != null) {
                                classOutput =
                                        DotnetFakeSourceCodePostprocessor.process(classInput, classNode, jarName, sourceCode, blames, compiledFromExtension,
                                                compiledFromFileName, classVersion, ServiceManager.getInstance().getDefaultConverter(), attachedSymbols,
                                                peGuidChecksum);

                                scppProgress.dotnetDecompiledAttached(true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Unlike the other attempts, a failure here does not mark the progress as
                    // failed.
                    logger.error("Decompilation source code for dotnet failed for {}; falling back to decompiled source-code (original checksum: {}; module "
                            + "ID: {}).", className, originalChecksum, jarName, e);
                    scppProgress.dotnetDecompiledAttached(false);
                }

                // Used only when the preprocessor output carries raw source info and no earlier
                // step produced output.
                if (classOutput == null && classInput.hasRawSourceInfo()) {
                    try {
                        classOutput =
                                FakeAttachedSourceCodePostprocessor.process(classInput, classNode, jarName, compiledFromExtension, compiledFromFileName,
                                        classVersion, ServiceManager.getInstance().getDefaultConverter(), attachedSymbols);

                        scppProgress.rawBytecodeDecompiled(true);
                    } catch (Exception e) {
                        logger.error("Simulating attached source-code postprocessing from raw bytecode failed for {}; falling-back to decompiled source-code"
                                + " (original checksum: {}; module ID: {}).", className, originalChecksum, jarName, e);
                        scppProgress.rawBytecodeDecompiled(false);
                        scppProgress.failed();
                    }
                }

                // Last resort. The order of steps matters: the postprocessor first reports its
                // names to the collector, the converter then loads values for all of them, and
                // only then does execute run with that converter. unsanitizeClassNames uses the
                // same two-pass pattern.
                if (classOutput == null) {

                    scppProgress.decompilingSource();

                    U2OMultiplexedCollector collector = new U2OMultiplexedCollector();

                    SimpleStringConverter jarCollector = collector.getConverter();

                    SourceCodePostprocessor postprocessor =
                            new SourceCodePostprocessor(classInput, classNode, jarName, compiledFromExtension, compiledFromFileName, classVersion,
                                    attachedSymbols);

                    postprocessor.collect(jarCollector);

                    U2OMultiplexedConverter converter = new U2OMultiplexedConverter(collector);
                    converter.loadValues();

                    SimpleStringConverter jarConverter = converter.getConverter();

                    classOutput = postprocessor.execute(jarConverter);
                    scppProgress.attached(false);
                    scppProgress.sourceDecompiled();

                    // Enrichment is queued only when the caller allows it, the face's code
                    // settings enable it and the class had no raw source info. The full class
                    // bytes are copied into the info.
                    if (allowEnrichment && serviceFace.getCodeSettings().getUnsanitizedBytecodeEnrichment() && !classInput.hasRawSourceInfo()) {
                        enrichmentInfos.add(PUnsanitizedBytecodeEnrichmentClassInfo.newBuilder().setClassName(className).setUClassName(uniClassName)
                                .setClassChecksum(originalChecksum).setJarName(jarName).setUnsanitizedBytecode(ByteString.copyFrom(classBytes)).build());
                    }
                }

                // Reached only if the fallback returned null. The exception is caught below, so
                // the class is dropped.
                if (classOutput == null) {
                    throw new NullPointerException("Output is still null");
                }

                // The converted message, not classOutput itself, is what gets encrypted further
                // down, while the metadata fields are read from classOutput.
                PSourceCodePostprocessorClassOutputUnobfuscated unobfuscated = UnobfuscateProtoUtil.unobfuscate(classOutput);

                scppProgress.unobfuscatingSource();

                // The source checksum covers the source text of classOutput and is stored
                // hex-encoded.
                byte[] sourceChecksumBytes = ChecksumCreator.getPlainInstance().createChecksum(classOutput.getSourceCode());
                String sourceChecksum = HexUtil.toHexString(sourceChecksumBytes);

                PProcessedClassData.Builder classBuilder = PProcessedClassData.newBuilder();

                classBuilder.setServiceId(serviceFace.getServiceId());
                classBuilder.setClassChecksum(classOutput.getClassChecksum());
                // Taken from the progress, not from the output: it is true only when the
                // attached-source step succeeded. The .NET, raw and fallback paths all leave it
                // false.
                classBuilder.setIsAttached(scppProgress.isAttached());
                classBuilder.setSourceFileExtension(classOutput.getSourceFileExtension());
                classBuilder.setCompiledFromExtension(classOutput.getCompiledFromExtension());
                classBuilder.setCompiledFromFileName(classOutput.getCompiledFromFileName());
                classBuilder.setClassVersion(classOutput.getClassVersion());
                classBuilder.setSourceChecksum(sourceChecksum);
                classBuilder.setDecompilerInUse(classOutput.getDecompilerInUse());
                // True only when the raw source info path succeeded.
                classBuilder.setRawBytecodeUsed(scppProgress.rawBytecodeUsed());
                classBuilder.setAttachedSymbols(classOutput.getAttachedSymbols());
                classBuilder.addAllBlames(classOutput.getBlamesList());
                if (classOutput.hasDotnetDecompilerOutput()) {
                    classBuilder.setDotnetDecompilerOutput(classOutput.getDotnetDecompilerOutput());
                }

                // Only the ciphertext goes to storage. The builder's metadata fields stay in plain
                // form.
                byte[] ciphertext = ServiceCryptoUtil.encryptMessage(serviceFace.getCryptonite(), unobfuscated);

                scppProgress.encryptingMessage();

                // A storage failure throws, so the class is left out of processedClasses by the
                // catch below.
                if (!StorageSourceCodeHandler.create(serviceFace).putSourceCode(classBuilder, ciphertext)) {
                    throw new IllegalStateException("Error storing encrypted source code in storage (" + jarName + ", " + className + ")");
                }

                PProcessedClassData classData = classBuilder.build();
                processedClasses.add(classData);

            } catch (Exception e) {
                // Any exception for this class drops it from the result and marks the progress
                // failed. The loop then moves on to the next class.
                logger.error("Error postprocessing source-code for class {} (sanitized name: {}; module ID: {}).", className, uniClassName, jarName, e);
                scppProgress.failed();
            }

            // Failed classes log their trail as a warning and non-attached classes at info level.
            // A successful attached class logs no trail.
            if (scppProgress.isFailed()) {
                logger.warn("Source-code postprocessing progress trail (failed): {}.", scppProgress.getProgressTrail());
            } else if (!scppProgress.isAttached()) {
                logger.info("Source-code postprocessing progress trail (decompiled): {}.", scppProgress.getProgressTrail());
            }

        }

        logger.info("Finished postprocessing source-code for {} class(es).", classCountToScpp);

        // The lists are handed over as they are; the enrichment list may be empty even when
        // classes were processed.
        return PostprocessingResult.create(processedClasses, enrichmentInfos);
    }

    /**
     * Maps each uniClassName in the request to its converted name. The first pass converts every
     * name only so that the collector gathers them all, and its results are discarded. After
     * loadValues, the second pass does the real conversion. A name whose conversion throws is
     * logged and left out, which later makes executeSourceCodePostprocessor skip that class.
     */
    private Map<String, String> unsanitizeClassNames(PBytecodePreprocessorOutputList bytecodePreprocOutput) {
        Map<String, String> result = Maps.newHashMap();

        U2OMultiplexedCollector collector = new U2OMultiplexedCollector();
        SimpleStringConverter ju2o = collector.getConverter();

        for (PBytecodePreprocessorOutputBytes classOutput : bytecodePreprocOutput.getOutputBytesList()) {
            String uniClassName = classOutput.getClassName();
            ju2o.convertClassName(uniClassName);
        }

        U2OMultiplexedConverter converter = new U2OMultiplexedConverter(collector);
        converter.loadValues();
        ju2o = converter.getConverter();

        for (PBytecodePreprocessorOutputBytes classOutput : bytecodePreprocOutput.getOutputBytesList()) {
            String uniClassName = classOutput.getClassName();

            try {
                String className = ju2o.convertClassName(uniClassName);
                result.put(uniClassName, className);
            } catch (Exception e) {
                logger.warn("Failed converting class name {}.", uniClassName, e);
            }
        }

        return result;
    }

    /**
     * Holds the lists passed to create as they are, in public final fields that callers read
     * directly.
     */
    public static class PostprocessingResult {
        public final List<PProcessedClassData> processedClasses;
        public final List<PUnsanitizedBytecodeEnrichmentClassInfo> enrichmentInfos;

        private PostprocessingResult(List<PProcessedClassData> processedClasses, List<PUnsanitizedBytecodeEnrichmentClassInfo> enrichmentInfos) {
            this.processedClasses = processedClasses;
            this.enrichmentInfos = enrichmentInfos;
        }

        static PostprocessingResult create(List<PProcessedClassData> processedClasses, List<PUnsanitizedBytecodeEnrichmentClassInfo> enrichmentInfos) {
            return new PostprocessingResult(processedClasses, enrichmentInfos);
        }
    }

    private class SCPPProgress {
        private String originalChecksum;
        private String className;
        private String jarName;

        private boolean gettingSourceCode;
        /**
         * Starts as an empty string and becomes "None" in performedOn, so a trail showing "None"
         * means no source file was found.
         */
        private String sourceFileFullPath = "";
        private boolean attachingToSource;
        private boolean attached;
        private boolean decompilingSource;
        private boolean sourceDecompiled;
        private boolean unobfuscatingSource;
        private boolean encryptingMessage;
        private boolean rawBytecodeDecompiled;
        private boolean decompilingDotnet;
        private boolean dotnetDecompiledAttached;
        private boolean scppFailed;

        public SCPPProgress() {
        }

        public void performedOn(String jarName, String className, String originalChecksum) {
            this.originalChecksum = originalChecksum;
            this.className = className;
            this.jarName = jarName;
            this.sourceFileFullPath = "None";
        }

        public void gettingSourceCode() {
            this.gettingSourceCode = true;
        }

        public void foundSourceFile(String sourceFileFullPath) {
            this.sourceFileFullPath = sourceFileFullPath;
        }

        public void attachingToSource() {
            this.attachingToSource = true;
        }

        /**
         * A later step can set this back to false. For example, the generated fallback always
         * records false even after an attempt that flagged otherwise.
         */
        public void attached(boolean isAttached) {
            this.attached = isAttached;
        }

        public void decompilingSource() {
            this.decompilingSource = true;
        }

        public void sourceDecompiled() {
            this.sourceDecompiled = true;
        }

        public void unobfuscatingSource() {
            this.unobfuscatingSource = true;
        }

        public boolean isAttached() {
            return this.attached;
        }

        public void encryptingMessage() {
            this.encryptingMessage = true;
        }

        /**
         * Sticky: nothing resets it, so one failed attempt marks the whole class as failed even if
         * a later fallback succeeds.
         */
        public void failed() {
            this.scppFailed = true;
        }

        public void rawBytecodeDecompiled(boolean val) {
            this.rawBytecodeDecompiled = val;
        }

        public boolean rawBytecodeUsed() {
            return this.rawBytecodeDecompiled;
        }

        public boolean isFailed() {
            return this.scppFailed;
        }

        public void decompilingDotnet() {
            this.decompilingDotnet = true;
        }

        public void dotnetDecompiledAttached(boolean val) {
            this.dotnetDecompiledAttached = val;
        }

        /**
         * Single-line trail: jar, class and checksum first, then each step flag after a pipe, for
         * example "|GSRC: true|FSRC: None|ASRC: false" when the source search found nothing.
         */
        public String getProgressTrail() {
            return "SCPP J: " + this.jarName + "; C: " + this.className + "; OC: " + this.originalChecksum + "|GSRC: " + this.gettingSourceCode + "|FSRC: "
                    + this.sourceFileFullPath + "|ASRC: " + this.attachingToSource + "|RBCD: " + this.rawBytecodeDecompiled + "|DSRC: " + this.decompilingSource
                    + "|SRCD: " + this.sourceDecompiled + "|SRCU: " + this.unobfuscatingSource + "|EMSG: " + this.encryptingMessage + "|DODE: "
                    + this.decompilingDotnet + "|DDCA: " + this.dotnetDecompiledAttached;
        }
    }
}
