/*
 * Holds one agent configuration in public final fields. It is created only through the
 * package-level create factory, which TC$B.build calls, or as the DEFAULT instance. tB turns a TC
 * back into a builder by copying each option through the builder's setters, so a caller can change
 * some options and build a new TC. The constructor stores the collections it receives without
 * copying them, so a TC shares its Sets and Maps with the builder it came from. toString lists
 * most options as they are at call time, while cCD holds a shorter summary fixed when the object
 * is built.
 */
package com.welbezo.bugtale.agent.instrumentation.tvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TC {

  public static final int THROWABLE_UNSUPPORTED = 0;
  public static final int THROWABLE_HAS_BACKTRACE = 1;
  public static final int THROWABLE_HAS_WALKBACK = 2;

  /**
   * The frame values equal the fallbacks that TC$B's argv constructor uses for fOl and fIl and for
   * fLl, fFl and fDl; the leaf-frame values equal those for lfOl and lfIl and for lfLl, lfFl and
   * lfDl. DEFAULT itself does not use them, since its frame counts are -1.
   */
  public static final int DEFAULT_FRAME_OBJECT_LOCALS = 6;
  public static final int DEFAULT_FRAME_INT_LOCALS = 6;
  public static final int DEFAULT_FRAME_PRIM_LOCALS = 0;
  public static final int DEFAULT_LEAFFRAME_OBJECT_LOCALS = 4;
  public static final int DEFAULT_LEAFFRAME_INT_LOCALS = 8;
  public static final int DEFAULT_LEAFFRAME_PRIM_LOCALS = 4;

  /**
   * TC$B's argv constructor sets the basic mode; the extended mode only arrives through TC$B.sHHM.
   */
  public static final int HIT_HASH_BASIC_MODE = 0;
  public static final int HIT_HASH_EXTENDED_MODE = 1;

  /**
   * TC$B's argv constructor uses this for iSS, whereas DEFAULT keeps iSS at 0.
   */
  public static final int DEFAULT_INITIAL_STACK_SIZE = 1024;

  /**
   * Built by the no-arg constructor. The strings are empty and most ints, including every frame
   * local count, are -1. Every boolean is false except aT, sOA and tOA. tMNC ends up as Integer.MAX_VALUE. Its
   * sets and maps are ordinary mutable collections shared by every reader of DEFAULT.
   */
  public static final TC DEFAULT = new TC();

  /**
   * Stored as given: DEFAULT holds empty strings here, while a TC built from a bare no-arg TC$B,
   * with none of these setters called, holds null.
   */
  public final String cP;
  public final String bC;
  public final String sBC;
  public final String pP;
  public final String aP;
  public final String wCP;

  public final boolean sLFS;
  public final boolean lAS;
  public final boolean eM;
  public final boolean eNC;
  /**
   * DEFAULT has -1 for sMMS and dSD and 0 for tMM. The argv builder takes sMMS from argv[7], using
   * 0 when it fails to parse, sets dSD to -1 and sets tMM to 2.
   */
  public final int sMMS;
  public final int dSD;
  public final boolean pM;
  public final int tMM;

  public final boolean dIII;
  public final boolean lFS;
  public final boolean lDL;
  public final boolean dCB;
  public final boolean dCBI;
  public final boolean dL;
  public final boolean dRI;
  public final boolean nPL;
  public final boolean c3rd;
  public final boolean cC;
  public final boolean dCLE;
  public final boolean dbgM;
  public final boolean pIE;
  public final boolean pSM;
  public final boolean vI;
  public final boolean hL;

  /**
   * -1 in DEFAULT and 127 from the argv builder; one set through TC$B.sFFT has the form 2^k - 1.
   */
  public final int fFTM;
  public final int tSF;

  public final boolean nBT;
  public final boolean nUJA;

  /**
   * 250 from the argv builder when argv[14] does not parse, and -1 in DEFAULT.
   */
  public final int cMC;
  public final int cMLL;

  // Number of object/int/long/float/double locals for regular (non-leaf) frames.
  public final int fOl;
  public final int fIl;
  public final int fLl;
  public final int fFl;
  public final int fDl;

  // Number of object/int/long/float/double locals for leaf frames.
  public final int lfOl;
  public final int lfIl;
  public final int lfLl;
  public final int lfFl;
  public final int lfDl;

  // Prioritized classes and paths, then denied classes and paths.
  // All four sets are empty by default.
  public final Set pCL;
  public final Set pPA;
  public final Set dCL;
  public final Set dPA;

  public final boolean dFfl;
  public final boolean eF;
  public final boolean dLF;

  /**
   * The argv builder falls back to 20 for this, and to 35 for both tNSMMS and tTMMS, when their
   * slots do not parse; DEFAULT has -1 for all three.
   */
  public final int tSMMS;

  // A value of -1 is stored as Integer.MAX_VALUE.
  public final int tMNC;

  public final int tNSMMS;

  /**
   * Shared with the builder that produced this TC; TC$B.sDMSO(String) on that builder writes
   * straight into this map.
   */
  public final Map dMSO;
  public final Set dCSO;
  public final Set dPSO;
  // True when dMSO, dCSO and dPSO are all empty.
  public final boolean sOA;

  // HIT_HASH_BASIC_MODE (0) or HIT_HASH_EXTENDED_MODE (1); basic by default.
  public final int hHM;

  public final int tTMMS;

  /**
   * Shared with the producing builder in the same way, so its text setters for dMTO, dCTO and dPTO
   * change these after construction.
   */
  public final Map dMTO;
  public final Set dCTO;
  public final Set dPTO;
  // True when dMTO, dCTO and dPTO are all empty.
  public final boolean tOA;

  public final boolean tOLM;

  public final boolean lM;

  public final int iSS;

  public final boolean dSR;

  /**
   * mSPD and mETU are 6 and 5 both in DEFAULT and from the argv builder; only the builder's
   * setters give them other values.
   */
  public final int mSPD;

  public final int mETU;

  /**
   * True in DEFAULT and from the argv builder alike.
   */
  public final boolean aT;

  /**
   * The same object as the producing builder's iEX, so sII on that builder after build() adds
   * entries here.
   */
  public final Set iEX;

  public final boolean pLT;

  public final boolean lH;

  // Summary of a subset of the options, built in the constructor.
  public final String cCD;

  // Options the agent reads that have no argv slot: they keep these defaults unless the host sets them.
  public boolean diagLogEnabled;
  /**
   * Like diagLogEnabled and the rest of this group, no constructor assigns it, so it starts at
   * false, 0 or null. tB does not copy these fields, so a TC rebuilt from tB() has them back at
   * those values.
   */
  public int hashDepth;
  public boolean deepStackReportDisabled;
  public boolean verboseInfo;
  public boolean keepLocalVariableTable;
  public boolean enabled;
  public boolean useDirectMethods;
  public String recordingDir;
  public String classCacheDir;
  public String internalPackage;

  /**
   * Used only for DEFAULT. The arguments must stay in the main constructor's positional order; for
   * example, the true right after the three signature collections is sOA and the 0 after it is
   * hHM.
   */
  private TC() {
    this(
         "",
         "",
         "",
         "",
         "",
         "",
         false,
         false,
         false,
         false,
         -1,
         -1,
         false,
         0,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         false,
         -1,
         0,
         false,
         false,
         -1,
         0,
         -1,
         -1,
         -1,
         -1,
         -1,
         -1,
         -1,
         -1,
         -1,
         -1,
         new HashSet<>(),
         new HashSet<>(),
         new HashSet<>(),
         new HashSet<>(),
         false,
         false,
         false,
         -1,
         -1,
         -1,
         new HashMap<>(),
         new HashSet<>(),
         new HashSet<>(),
         true,
         0,
         -1,
         new HashMap<>(),
         new HashSet<>(),
         new HashSet<>(),
         true,
         false,
         false,
         0,
         false,
         6,
         5,
         true,
         new HashSet<>(),
         false,
         false);
  }

  /**
   * Assigns each final field from the parameter of the same name, then derives cCD last.
   */
  private TC(
             String cP,
             String bC,
             String sBC,
             final String pP,
             final String aP,
             final String wCP,
             boolean sLFS,
             boolean lAS,
             boolean eM,
             boolean eNC,
             int sMMS,
             int dSD,
             boolean pM,
             int tMM,
             boolean dIII,
             boolean lFS,
             boolean lDL,
             boolean dCB,
             boolean dCBI,
             boolean dL,
             boolean dRI,
             boolean nPL,
             boolean c3rd,
             boolean cC,
             boolean dCLE,
             boolean dbgM,
             boolean pIE,
             boolean pSM,
             boolean vI,
             boolean hL,
             int fFTM,
             int tSF,
             boolean nBT,
             boolean nUJA,
             int cMC,
             int cMLL,
             int fOl,
             int fIl,
             int fLl,
             int fFl,
             int fDl,
             int lfOl,
             int lfIl,
             int lfLl,
             int lfFl,
             int lfDl,
             Set pCL,
             Set pPA,
             Set dCL,
             Set dPA,
             boolean dFfl,
             boolean eF,
             boolean dLF,
             int tSMMS,
             int tMNC,
             int tNSMMS,
             Map dMSO,
             Set dCSO,
             Set dPSO,
             boolean sOA,
             int hHM,
             int tTMMS,
             Map dMTO,
             Set dCTO,
             Set dPTO,
             boolean tOA,
             boolean tOLM,
             boolean lM,
             int iSS,
             boolean dSR,
             int mSPD,
             int mETU,
             boolean aT,
             Set iEX,
             boolean pLT,
             boolean lH) {

    this.cP = cP;

    this.bC = bC;
    this.sBC = sBC;

    this.pP = pP;
    this.aP = aP;
    this.wCP = wCP;

    this.sLFS = sLFS;
    this.lAS = lAS;
    this.eM = eM;
    this.eNC = eNC;
    this.sMMS = sMMS;
    this.dSD = dSD;
    this.pM = pM;
    this.tMM = tMM;

    this.dIII = dIII;
    this.lFS = lFS;
    this.lDL = lDL;
    this.dCB = dCB;
    this.dCBI = dCBI;
    this.dL = dL;
    this.dRI = dRI;
    this.nPL = nPL;
    this.c3rd = c3rd;
    this.cC = cC;
    this.dCLE = dCLE;
    this.dbgM = dbgM;
    this.pIE = pIE;
    this.pSM = pSM;
    this.vI = vI;
    this.hL = hL;
    this.fFTM = fFTM;
    this.tSF = tSF;
    this.nBT = nBT;
    this.nUJA = nUJA;
    this.cMC = cMC;
    this.fOl = fOl;
    this.fIl = fIl;
    this.fLl = fLl;
    this.fFl = fFl;
    this.fDl = fDl;
    this.lfOl = lfOl;
    this.lfIl = lfIl;
    this.lfLl = lfLl;
    this.lfFl = lfFl;
    this.lfDl = lfDl;
    this.cMLL = cMLL;
    this.pCL = pCL;
    this.pPA = pPA;
    this.dCL = dCL;
    this.dPA = dPA;
    this.dFfl = dFfl;
    this.eF = eF;
    this.dLF = dLF;
    this.tSMMS = tSMMS;
    this.iEX = iEX;

    // Only exactly -1 is translated; other negatives such as -2 are stored as given. Because tB
    // hands the stored value to the builder, a TC rebuilt through tB() carries Integer.MAX_VALUE,
    // not -1.
    if (tMNC == -1) {
      this.tMNC = Integer.MAX_VALUE;
    } else {
      this.tMNC = tMNC;
    }

    this.tNSMMS = tNSMMS;
    this.dMSO = dMSO;
    this.dCSO = dCSO;
    this.dPSO = dPSO;
    // Taken as passed and not recomputed here; the builder and the no-arg constructor are what
    // keep it matching the three collections.
    this.sOA = sOA;
    this.hHM = hHM;
    this.tTMMS = tTMMS;
    this.dMTO = dMTO;
    this.dCTO = dCTO;
    this.dPTO = dPTO;
    this.tOA = tOA;
    this.tOLM = tOLM;
    this.lM = lM;
    this.iSS = iSS;
    this.dSR = dSR;
    this.mSPD = mSPD;
    this.mETU = mETU;
    this.aT = aT;
    this.pLT = pLT;
    this.lH = lH;

    // Must stay after all assignments: buildSummary reads the fields, and a field not yet assigned
    // at that point would be read at its default value (0, false or null).
    this.cCD = buildSummary();
  }

  /**
   * Starts from a no-arg TC$B and pushes every final option through setters, so changing the copy
   * and calling build() yields a new TC. Five flags (lAS, dCLE, dbgM, pIE and pSM) are only
   * switched on, never off; this gives the same result because the no-arg builder leaves them
   * false. The collections are handed over by reference, so the returned builder and this TC share
   * them. cCD and the non-final public fields are not copied.
   */
  public TC$B tB() {
    TC$B builder = new TC$B();
    builder.sCP(this.cP);
    builder.sBC(this.bC);
    builder.sSBC(this.sBC);
    builder.sPP(this.pP);
    builder.sAP(this.aP);
    builder.sWCP(this.wCP);
    builder.sSLFS(this.sLFS);
    if (this.lAS) {
      builder.eLAS();
    }
    builder.sEM(this.eM);
    builder.sENC(this.eNC);
    builder.sSMMS(this.sMMS);
    builder.sDSD(this.dSD);
    builder.sPM(this.pM);
    builder.sTMM(this.tMM);
    builder.sDIII(this.dIII);
    builder.sLFS(this.lFS);
    builder.sLDL(this.lDL);
    builder.sDCB(this.dCB);
    builder.sDCBI(this.dCBI);
    builder.sDL(this.dL);
    builder.sDRI(this.dRI);
    builder.sNPL(this.nPL);
    builder.sC3RD(this.c3rd);
    builder.sCC(this.cC);
    if (this.dCLE) {
      builder.edCLE();
    }
    if (this.dbgM) {
      builder.eDBGM();
    }
    if (this.pIE) {
      builder.ePIE();
    }
    if (this.pSM) {
      builder.ePSM();
    }
    builder.sVI(this.vI);
    builder.sHL(this.hL);
    // sFFT ignores non-positive input, so DEFAULT's -1 survives only because the no-arg builder
    // also starts at -1. A positive value not of the form 2^k - 1 would be rounded up here; for
    // example, 200 becomes 255.
    builder.sFFT(this.fFTM);
    builder.sTSF(this.tSF);
    builder.sNBT(this.nBT);
    builder.sNUJA(this.nUJA);

    builder.sCMC(this.cMC);
    builder.sCMLL(this.cMLL);
    builder.sFol(this.fOl);
    builder.sFil(this.fIl);
    builder.sFll(this.fLl);
    builder.sFfl(this.fFl);
    builder.sFdl(this.fDl);
    builder.sLFol(this.lfOl);
    builder.sLFil(this.lfIl);
    builder.sLFll(this.lfLl);
    builder.sLFfl(this.lfFl);
    builder.sLFdl(this.lfDl);

    builder.sPCL(this.pCL);
    builder.sPPA(this.pPA);
    builder.sDCL(this.dCL);
    builder.sDPA(this.dPA);

    builder.sDFfl(this.dFfl);
    builder.sEF(this.eF);
    builder.sDLF(this.dLF);

    builder.sTSMMS(this.tSMMS);
    // Gets the stored value, so a -1 that the constructor turned into Integer.MAX_VALUE goes back
    // as MAX_VALUE.
    builder.sTMNC(this.tMNC);
    builder.sTNSMMS(this.tNSMMS);

    // sOA is not copied; each setter here and the explicit uSOA after them recompute it from the
    // three collections.
    builder.sDMSO(this.dMSO);
    builder.sDCSO(this.dCSO);
    builder.sDPSO(this.dPSO);
    builder.uSOA();

    builder.sHHM(this.hHM);
    builder.sTTMMS(this.tTMMS);

    // Likewise tOA is recomputed from the three target collections rather than taken from this
    // TC's field.
    builder.sDMTO(this.dMTO);
    builder.sDCTO(this.dCTO);
    builder.sDPTO(this.dPTO);
    builder.uTOA();

    builder.sTOLM(this.tOLM);

    builder.sLM(this.lM);

    builder.sISS(this.iSS);
    builder.sDSR(this.dSR);
    builder.sMSPD(this.mSPD);
    builder.sMETU(this.mETU);
    builder.sAT(this.aT);
    builder.sIEX(this.iEX);
    builder.sPLT(this.pLT);
    builder.sLH(this.lH);

    return builder;
  }

  /**
   * Package-private factory whose parameter list mirrors the private constructor one for one; it
   * forwards everything without checks or copying.
   */
  static TC create(
                   String bootstrapClassPrefix,
                   String bootstrapClass,
                   String systemBootClass,
                   String classPackagePrefix,
                   String agentPackagePrefix,
                   String wrapperClassPath,
                   boolean sampleLeafFrames,
                   boolean logAllSites,
                   boolean enableMonitoring,
                   boolean enableNullChecks,
                   int stackMapMaxSize,
                   int dumpStackDepth,
                   boolean printMetrics,
                   int threadMaxMemory,
                   boolean debugInlineInfo,
                   boolean logFrameStats,
                   boolean logDataLayout,
                   boolean dumpClassBytes,
                   boolean dumpClassBytesInstrumented,
                   boolean dumpLogs,
                   boolean dumpRuntimeInfo,
                   boolean noPreloadLibs,
                   boolean checkThirdParty,
                   boolean cacheClasses,
                   boolean dumpClassLoaderEvents,
                   boolean debugMode,
                   boolean preserveIdentityEquals,
                   boolean profileStackMaps,
                   boolean verifyInstrumentation,
                   boolean handleLoops,
                   int frameFillTableMask,
                   int traceSampleFrequency,
                   boolean noBacktrace,
                   boolean noUnsafeJumpAnalysis,
                   int callMaxCount,
                   int callMaxLocals,
                   int frameObjectLocals,
                   int frameIntLocals,
                   int frameLongLocals,
                   int frameFloatLocals,
                   int frameDoubleLocals,
                   int leafFrameObjectLocals,
                   int leafFrameIntLocals,
                   int leafFrameLongLocals,
                   int leafFrameFloatLocals,
                   int leafFrameDoubleLocals,
                   Set prioritizedClasses,
                   Set prioritizedPaths,
                   Set denyClasses,
                   Set denyPaths,
                   boolean dumpFlagFiles,
                   boolean enableFallback,
                   boolean dumpLoadFailures,
                   int targetStackMapMaxSize,
                   int targetMaxNodeCount,
                   int targetNewStackMapMaxSize,
                   Map denyMethodSignatures,
                   Set denyClassSignatures,
                   Set denyPackageSignatures,
                   boolean signatureFiltersEmpty,
                   int hashHitMode,
                   int transformTargetMaxSize,
                   Map denyMethodTargets,
                   Set denyClassTargets,
                   Set denyPackageTargets,
                   boolean targetFiltersEmpty,
                   boolean targetOnlyLeafMethods,
                   boolean logMethods,
                   int initialStackSize,
                   boolean dumpSourceRefs,
                   int maxStackPushDepth,
                   int maxEntryTraceUnits,
                   boolean allowTracing,
                   Set ignoredExceptionsSet,
                   boolean printLogTimes,
                   boolean logHeapStats) {
    // Arguments pass through in the same order; many neighbours share a type, so the compiler
    // would not catch a reordering here or in the constructor.
    return new TC(
                  bootstrapClassPrefix,
                  bootstrapClass,
                  systemBootClass,
                  classPackagePrefix,
                  agentPackagePrefix,
                  wrapperClassPath,
                  sampleLeafFrames,
                  logAllSites,
                  enableMonitoring,
                  enableNullChecks,
                  stackMapMaxSize,
                  dumpStackDepth,
                  printMetrics,
                  threadMaxMemory,
                  debugInlineInfo,
                  logFrameStats,
                  logDataLayout,
                  dumpClassBytes,
                  dumpClassBytesInstrumented,
                  dumpLogs,
                  dumpRuntimeInfo,
                  noPreloadLibs,
                  checkThirdParty,
                  cacheClasses,
                  dumpClassLoaderEvents,
                  debugMode,
                  preserveIdentityEquals,
                  profileStackMaps,
                  verifyInstrumentation,
                  handleLoops,
                  frameFillTableMask,
                  traceSampleFrequency,
                  noBacktrace,
                  noUnsafeJumpAnalysis,
                  callMaxCount,
                  callMaxLocals,
                  frameObjectLocals,
                  frameIntLocals,
                  frameLongLocals,
                  frameFloatLocals,
                  frameDoubleLocals,
                  leafFrameObjectLocals,
                  leafFrameIntLocals,
                  leafFrameLongLocals,
                  leafFrameFloatLocals,
                  leafFrameDoubleLocals,
                  prioritizedClasses,
                  prioritizedPaths,
                  denyClasses,
                  denyPaths,
                  dumpFlagFiles,
                  enableFallback,
                  dumpLoadFailures,
                  targetStackMapMaxSize,
                  targetMaxNodeCount,
                  targetNewStackMapMaxSize,
                  denyMethodSignatures,
                  denyClassSignatures,
                  denyPackageSignatures,
                  signatureFiltersEmpty,
                  hashHitMode,
                  transformTargetMaxSize,
                  denyMethodTargets,
                  denyClassTargets,
                  denyPackageTargets,
                  targetFiltersEmpty,
                  targetOnlyLeafMethods,
                  logMethods,
                  initialStackSize,
                  dumpSourceRefs,
                  maxStackPushDepth,
                  maxEntryTraceUnits,
                  allowTracing,
                  ignoredExceptionsSet,
                  printLogTimes,
                  logHeapStats);
  }

  /**
   * Rebuilt on every call, so the collections print with their contents as they are now. It covers
   * each final option except sLFS, sOA and tOA, and leaves out cCD and the mutable public fields;
   * null strings print as "null".
   */
  @Override
  public String toString() {
    StringBuilder configLine = new StringBuilder();
    // Each option is written as "(name: value) " with a trailing space; the last one, lH, has
    // none, so the result ends in ")".
    configLine.append("(bC: ");
    configLine.append(bC);
    configLine.append(") ");
    configLine.append("(sBC: ");
    configLine.append(this.sBC);
    configLine.append(") ");
    configLine.append("(cP: ");
    configLine.append(cP);
    configLine.append(") ");
    configLine.append("(pP: ");
    configLine.append(this.pP);
    configLine.append(") ");
    configLine.append("(aP: ");
    configLine.append(this.aP);
    configLine.append(") ");
    configLine.append("(lAS: ");
    configLine.append(this.lAS);
    configLine.append(") ");
    configLine.append("(wCP: ");
    configLine.append(this.wCP);
    configLine.append(") ");
    configLine.append("(eM: ");
    configLine.append(this.eM);
    configLine.append(") ");
    configLine.append("(eNC: ");
    configLine.append(this.eNC);
    configLine.append(") ");
    configLine.append("(sMMS: ");
    configLine.append(this.sMMS);
    configLine.append(") ");
    configLine.append("(dSD: ");
    configLine.append(this.dSD);
    configLine.append(") ");
    configLine.append("(pM: ");
    configLine.append(this.pM);
    configLine.append(") ");
    configLine.append("(tMM: ");
    configLine.append(tMM);
    configLine.append(") ");
    configLine.append("(dIII: ");
    configLine.append(dIII);
    configLine.append(") ");
    configLine.append("(lFS: ");
    configLine.append(lFS);
    configLine.append(") ");
    configLine.append("(lDL: ");
    configLine.append(lDL);
    configLine.append(") ");
    configLine.append("(dCB: ");
    configLine.append(dCB);
    configLine.append(") ");
    configLine.append("(dCBI: ");
    configLine.append(dCBI);
    configLine.append(") ");
    configLine.append("(dL: ");
    configLine.append(dL);
    configLine.append(") ");
    configLine.append("(dRI: ");
    configLine.append(dRI);
    configLine.append(") ");
    configLine.append("(nPL: ");
    configLine.append(nPL);
    configLine.append(") ");
    configLine.append("(c3rd: ");
    configLine.append(c3rd);
    configLine.append(") ");
    configLine.append("(cC: ");
    configLine.append(cC);
    configLine.append(") ");
    configLine.append("(dCLE: ");
    configLine.append(dCLE);
    configLine.append(") ");
    configLine.append("(dbgM: ");
    configLine.append(dbgM);
    configLine.append(") ");
    configLine.append("(pIE: ");
    configLine.append(pIE);
    configLine.append(") ");
    configLine.append("(pSM: ");
    configLine.append(pSM);
    configLine.append(") ");
    configLine.append("(vI: ");
    configLine.append(vI);
    configLine.append(") ");
    configLine.append("(hL: ");
    configLine.append(hL);
    configLine.append(") ");
    configLine.append("(fFTM: ");
    configLine.append(fFTM);
    configLine.append(") ");
    configLine.append("(tSF: ");
    configLine.append(tSF);
    configLine.append(") ");
    configLine.append("(nBT: ");
    configLine.append(nBT);
    configLine.append(") ");
    configLine.append("(nUJA: ");
    configLine.append(nUJA);
    configLine.append(") ");
    configLine.append("(cMC: ");
    configLine.append(cMC);
    configLine.append(") ");
    configLine.append("(cMLL: ");
    configLine.append(cMLL);
    configLine.append(") ");
    configLine.append("(fOl: ");
    configLine.append(fOl);
    configLine.append(") ");
    configLine.append("(fIl: ");
    configLine.append(fIl);
    configLine.append(") ");
    configLine.append("(fLl: ");
    configLine.append(fLl);
    configLine.append(") ");
    configLine.append("(fFl: ");
    configLine.append(fFl);
    configLine.append(") ");
    configLine.append("(fDl: ");
    configLine.append(fDl);
    configLine.append(") ");
    configLine.append("(lfOl: ");
    configLine.append(lfOl);
    configLine.append(") ");
    configLine.append("(lfIl: ");
    configLine.append(lfIl);
    configLine.append(") ");
    configLine.append("(lfLl: ");
    configLine.append(lfLl);
    configLine.append(") ");
    configLine.append("(lfFl: ");
    configLine.append(lfFl);
    configLine.append(") ");
    configLine.append("(lfDl: ");
    configLine.append(lfDl);
    configLine.append(") ");
    // Sets and maps print through their own toString, so a HashSet holding A and B appears as "[A,
    // B]" or "[B, A]" in hash order rather than insertion order.
    configLine.append("(pCL: ");
    configLine.append(pCL);
    configLine.append(") ");
    configLine.append("(pPA: ");
    configLine.append(pPA);
    configLine.append(") ");
    configLine.append("(dCL: ");
    configLine.append(dCL);
    configLine.append(") ");
    configLine.append("(dPA: ");
    configLine.append(dPA);
    configLine.append(") ");
    configLine.append("(dFfl: ");
    configLine.append(dFfl);
    configLine.append(") ");
    configLine.append("(eF: ");
    configLine.append(eF);
    configLine.append(") ");
    configLine.append("(dLF: ");
    configLine.append(dLF);
    configLine.append(") ");
    configLine.append("(tSMMS: ");
    configLine.append(tSMMS);
    configLine.append(") ");
    configLine.append("(tMNC: ");
    configLine.append(tMNC);
    configLine.append(") ");
    configLine.append("(tNSMMS: ");
    configLine.append(tNSMMS);
    configLine.append(") ");
    configLine.append("(dMSO: ");
    configLine.append(dMSO);
    configLine.append(") ");
    configLine.append("(dCSO: ");
    configLine.append(dCSO);
    configLine.append(") ");
    configLine.append("(dPSO: ");
    configLine.append(dPSO);
    configLine.append(") ");
    configLine.append("(hHM: ");
    configLine.append(hHM);
    configLine.append(") ");
    configLine.append("(tTMMS: ");
    configLine.append(tTMMS);
    configLine.append(") ");
    configLine.append("(dMTO: ");
    configLine.append(dMTO);
    configLine.append(") ");
    configLine.append("(dCTO: ");
    configLine.append(dCTO);
    configLine.append(") ");
    configLine.append("(dPTO: ");
    configLine.append(dPTO);
    configLine.append(") ");
    configLine.append("(tOLM: ");
    configLine.append(tOLM);
    configLine.append(") ");
    configLine.append("(lM: ");
    configLine.append(lM);
    configLine.append(") ");
    configLine.append("(iSS: ");
    configLine.append(iSS);
    configLine.append(") ");
    configLine.append("(dSR: ");
    configLine.append(dSR);
    configLine.append(") ");
    configLine.append("(mSPD: ");
    configLine.append(mSPD);
    configLine.append(") ");
    configLine.append("(mETU: ");
    configLine.append(mETU);
    configLine.append(") ");
    configLine.append("(aT: ");
    configLine.append(aT);
    configLine.append(") ");
    configLine.append("(iEX: ");
    configLine.append(iEX);
    configLine.append(") ");
    configLine.append("(pLT: ");
    configLine.append(pLT);
    configLine.append(") ");
    configLine.append("(lH: ");
    configLine.append(lH);
    configLine.append(")");

    return configLine.toString();
  }

  /**
   * Called once by the constructor, so cCD keeps the text of that moment. Unlike toString it
   * includes sOA and tOA, but it omits, among others, cP, bC, sBC, wCP, fFTM, tMNC and hHM.
   */
  private String buildSummary() {
    StringBuilder configLine = new StringBuilder();

    configLine.append("(pP: ");
    configLine.append(this.pP);
    configLine.append(") ");
    configLine.append("(aP: ");
    configLine.append(this.aP);
    configLine.append(") ");
    configLine.append("(sMMS: ");
    configLine.append(this.sMMS);
    configLine.append(") ");
    configLine.append("(dIII: ");
    configLine.append(dIII);
    configLine.append(") ");
    configLine.append("(dCBI: ");
    configLine.append(dCBI);
    configLine.append(") ");
    configLine.append("(dL: ");
    configLine.append(dL);
    configLine.append(") ");
    configLine.append("(dRI: ");
    configLine.append(dRI);
    configLine.append(") ");
    configLine.append("(dCLE: ");
    configLine.append(dCLE);
    configLine.append(") ");
    configLine.append("(dbgM: ");
    configLine.append(dbgM);
    configLine.append(") ");
    configLine.append("(hL: ");
    configLine.append(hL);
    configLine.append(") ");
    configLine.append("(tSF: ");
    configLine.append(tSF);
    configLine.append(") ");
    configLine.append("(fOl: ");
    configLine.append(fOl);
    configLine.append(") ");
    configLine.append("(fIl: ");
    configLine.append(fIl);
    configLine.append(") ");
    configLine.append("(fLl: ");
    configLine.append(fLl);
    configLine.append(") ");
    configLine.append("(fFl: ");
    configLine.append(fFl);
    configLine.append(") ");
    configLine.append("(fDl: ");
    configLine.append(fDl);
    configLine.append(") ");
    configLine.append("(lfOl: ");
    configLine.append(lfOl);
    configLine.append(") ");
    configLine.append("(lfIl: ");
    configLine.append(lfIl);
    configLine.append(") ");
    configLine.append("(lfLl: ");
    configLine.append(lfLl);
    configLine.append(") ");
    configLine.append("(lfFl: ");
    configLine.append(lfFl);
    configLine.append(") ");
    configLine.append("(lfDl: ");
    configLine.append(lfDl);
    configLine.append(") ");
    configLine.append("(cMC: ");
    configLine.append(cMC);
    configLine.append(") ");
    configLine.append("(cMLL: ");
    configLine.append(cMLL);
    configLine.append(") ");
    // The collections are turned into text only here, so entries added to the shared sets later
    // appear in toString but never in cCD.
    configLine.append("(pCL: ");
    configLine.append(pCL);
    configLine.append(") ");
    configLine.append("(pPA: ");
    configLine.append(pPA);
    configLine.append(") ");
    configLine.append("(dCL: ");
    configLine.append(dCL);
    configLine.append(") ");
    configLine.append("(dPA: ");
    configLine.append(dPA);
    configLine.append(") ");
    configLine.append("(eF: ");
    configLine.append(eF);
    configLine.append(") ");
    configLine.append("(dLF: ");
    configLine.append(dLF);
    configLine.append(") ");
    configLine.append("(tSMMS: ");
    configLine.append(tSMMS);
    configLine.append(") ");
    configLine.append("(tNSMMS: ");
    configLine.append(tNSMMS);
    configLine.append(") ");
    configLine.append("(dMSO: ");
    configLine.append(dMSO);
    configLine.append(") ");
    configLine.append("(dCSO: ");
    configLine.append(dCSO);
    configLine.append(") ");
    configLine.append("(dPSO: ");
    configLine.append(dPSO);
    configLine.append(") ");
    configLine.append("(sOA: ");
    configLine.append(sOA);
    configLine.append(") ");
    configLine.append("(tTMMS: ");
    configLine.append(tTMMS);
    configLine.append(") ");
    configLine.append("(dMTO: ");
    configLine.append(dMTO);
    configLine.append(") ");
    configLine.append("(dCTO: ");
    configLine.append(dCTO);
    configLine.append(") ");
    configLine.append("(dPTO: ");
    configLine.append(dPTO);
    configLine.append(") ");
    configLine.append("(tOA: ");
    configLine.append(tOA);
    configLine.append(") ");
    configLine.append("(tOLM: ");
    configLine.append(tOLM);
    configLine.append(") ");
    configLine.append("(lM: ");
    configLine.append(lM);
    configLine.append(") ");
    configLine.append("(iSS: ");
    configLine.append(iSS);
    configLine.append(") ");
    configLine.append("(dSR: ");
    configLine.append(dSR);
    configLine.append(") ");
    configLine.append("(iEX: ");
    configLine.append(iEX);
    configLine.append(") ");
    configLine.append("(pLT: ");
    configLine.append(pLT);
    configLine.append(") ");
    configLine.append("(lH: ");
    configLine.append(lH);
    configLine.append(")");

    return configLine.toString();
  }
}
