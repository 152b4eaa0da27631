/*
 * Collects agent options in mutable fields and turns them into a TC, whose fields are final,
 * through build(). A builder is filled in one of two ways. One is a 43-element argv array, whose
 * slots map to fields by fixed position while the remaining options get hard-coded values. The
 * other is the no-arg constructor followed by setters, which is how TC.tB() copies an existing TC.
 * Text inputs for pCL/pPA/dCL/dPA, the signature and target deny collections and iEX are parsed
 * into Sets and Maps by the static helpers at the bottom. Whenever a signature or target
 * collection changes, uSOA or uTOA recomputes the matching all-empty flag.
 */
package com.welbezo.bugtale.agent.instrumentation.tvm;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TC$B {

  /**
   * Only used in the error message; the length check in the argv constructor compares against the
   * literal 43, so both must change together.
   */
  public static final int ARGV_EXPECTED_ARGS = 43;

  /**
   * Static, so it is shared by every builder; the argv constructor sets it to 6, the one slot it
   * does not read, and nothing in this class reads it back.
   */
  public static int argvClasspathIndex;

  private String cP;
  private String bC;
  private String sBC;
  private String pP;
  private String aP;
  private String wCP;
  private boolean lAS;
  private boolean sLFS;

  /**
   * These initializers only hold on the no-arg constructor path; the argv constructor overwrites
   * both, and eNC ends up false there.
   */
  private boolean eM = true;

  private boolean eNC = true;
  private int sMMS;
  private int dSD;
  private boolean pM;
  private int tMM;
  private boolean dIII;
  private boolean lFS;
  private boolean lDL;
  private boolean dCB;
  private boolean dCBI;
  private boolean dL;
  private boolean dRI;
  private boolean nPL;
  private boolean c3rd;
  private boolean cC;

  private boolean dCLE;
  private boolean dbgM;
  private boolean pIE;
  private boolean pSM;
  private boolean vI;

  private boolean hL;

  /**
   * Set to -1 by the no-arg constructor and 127 by the argv constructor; otherwise it is only
   * written by sFFT, which stores values of the form 2^k - 1 (0, 1, 3, 7, ...).
   */
  private int fFTM;

  private int tSF;

  private boolean nBT;
  private boolean nUJA;

  private int cMC;

  private int cMLL;

  private int fOl;
  private int fIl;
  private int fLl;
  private int fFl;
  private int fDl;

  private int lfOl;
  private int lfIl;
  private int lfLl;
  private int lfFl;
  private int lfDl;

  /**
   * parsePrioritizedInfo fills these in this order, putting the i-th bracket group into the i-th
   * set; the setters store the caller's Set itself, so later text parsing writes into that object.
   */
  private Set pCL = new HashSet<>();
  private Set pPA = new HashSet<>();
  private Set dCL = new HashSet<>();
  private Set dPA = new HashSet<>();

  private boolean dFfl;

  private boolean eF;

  private boolean dLF;

  private int tSMMS;
  private int tMNC;
  private int tNSMMS;
  /**
   * sOA must equal "all three are empty"; every setter for these three calls uSOA to keep that
   * true.
   */
  private Map dMSO = new HashMap<>();
  private Set dCSO = new HashSet<>();
  private Set dPSO = new HashSet<>();
  private boolean sOA;

  private int hHM;

  private int tTMMS;
  /**
   * tOA must equal "all three are empty"; every setter for these three calls uTOA to keep that
   * true.
   */
  private Map dMTO = new HashMap<>();
  private Set dCTO = new HashSet<>();
  private Set dPTO = new HashSet<>();
  private boolean tOA;

  private boolean tOLM;

  private boolean lM;
  private int iSS;
  private boolean dSR;

  private int mSPD;

  private int mETU;

  private boolean aT;

  /**
   * Filled from comma-separated text by parseStringSet, so repeated sII calls add to it rather
   * than replace it.
   */
  private java.util.Set iEX = new java.util.HashSet<>();

  private boolean pLT;

  private boolean lH;

  /**
   * Leaves the strings null, most ints 0 and the collections empty; only tSF and fFTM are set
   * here, with fFTM at -1 so that a later sFFT(-1) from TC.tB() leaves it at -1.
   */
  public TC$B() {
    this.tSF = 0;
    this.fFTM = -1;
  }

  /**
   * Reads argv by fixed position. Slots 0-5 are strings. A flag counts as true only for the exact
   * text "1", so "true" or "01" read as false. Numbers that fail to parse fall back to the default
   * given for that slot. Any length other than 43 throws IllegalStateException before a field is
   * written, and a null element in a flag slot throws NullPointerException from equals.
   */
  public TC$B(final String[] argv) {
    if (argv.length != 43) {
      throw new IllegalStateException(
          "Wrong number of arguments: " +
              argv.length +
              " (" +
              ARGV_EXPECTED_ARGS + " expected)");
    }

    this.cP = argv[0];
    this.bC = argv[1];
    this.sBC = argv[2];
    this.pP = argv[3];
    this.aP = argv[4];
    this.wCP = argv[5];
    // argv[6] is not stored; only its position is recorded in the shared static.
    TC$B.argvClasspathIndex = 6;
    // For example, "abc" or an empty string gives 0 here, while "-5" gives -5.
    this.sMMS = parseIntOrDefault(argv[7], 0);
    this.dIII = argv[8].equals("1");
    this.dCBI = argv[9].equals("1");
    this.dL = argv[10].equals("1");
    this.dRI = argv[11].equals("1");
    this.dCLE = argv[12].equals("1");
    this.tSF = parseIntOrDefault(argv[13], 0);

    this.cMC = parseIntOrDefault(argv[14], 250);
    this.cMLL = parseIntOrDefault(argv[15], 0);
    this.fOl = parseIntOrDefault(argv[16], 6);
    this.fIl = parseIntOrDefault(argv[17], 6);
    this.fLl = parseIntOrDefault(argv[18], 0);
    this.fFl = parseIntOrDefault(argv[19], 0);
    this.fDl = parseIntOrDefault(argv[20], 0);
    this.lfOl = parseIntOrDefault(argv[21], 4);
    this.lfIl = parseIntOrDefault(argv[22], 8);
    this.lfLl = parseIntOrDefault(argv[23], 4);
    this.lfFl = parseIntOrDefault(argv[24], 4);
    this.lfDl = parseIntOrDefault(argv[25], 4);

    // Fresh sets replace the field initializers before parsing; the list order pCL, pPA, dCL, dPA
    // decides which bracket group of argv[26] lands in which set.
    this.pCL = new HashSet<>();
    this.pPA = new HashSet<>();
    this.dCL = new HashSet<>();
    this.dPA = new HashSet<>();

    ArrayList set = new ArrayList<>();
    set.add(this.pCL);
    set.add(this.pPA);
    set.add(this.dCL);
    set.add(this.dPA);

    parsePrioritizedInfo(argv[26], set);

    this.eF = argv[27].equals("1");

    this.dLF = argv[28].equals("1");

    this.tSMMS = parseIntOrDefault(argv[29], 20);

    this.dMSO = new HashMap<>();
    this.dCSO = new HashSet<>();
    this.dPSO = new HashSet<>();

    this.tNSMMS = parseIntOrDefault(argv[30], 35);
    parseStringMap(argv[31], this.dMSO);
    parseStringSet(argv[32], this.dCSO);
    parseStringSet(argv[33], this.dPSO);

    // Computed only after the three parses above, so it reflects what they actually produced; for
    // example, "a[]" in argv[31] yields no map entry and leaves sOA true if the two sets are empty
    // too.
    this.sOA = this.dMSO.isEmpty() &&
        this.dCSO.isEmpty() &&
        this.dPSO.isEmpty();

    this.dMTO = new HashMap<>();
    this.dCTO = new HashSet<>();
    this.dPTO = new HashSet<>();

    this.tTMMS = parseIntOrDefault(argv[34], 35);
    parseStringMap(argv[35], this.dMTO);
    parseStringSet(argv[36], this.dCTO);
    parseStringSet(argv[37], this.dPTO);

    this.tOA = this.dMTO.isEmpty() &&
        this.dCTO.isEmpty() &&
        this.dPTO.isEmpty();

    this.tOLM = argv[38].equals("1");

    this.lM = argv[39].equals("1");
    this.dSR = argv[40].equals("1");

    this.iEX = new HashSet<String>();
    parseStringSet(argv[41], this.iEX);
    this.lH = argv[42].equals("1");

    // From here on the options have no argv slot and are fixed whatever the input; eNC overrides
    // its field initializer, and hHM and iSS take TC's basic hit-hash mode and 1024.
    this.eNC = false;
    this.hL = true;

    this.lFS = false;
    this.nPL = false;

    this.dbgM = false;
    this.vI = false;

    this.pIE = true;

    this.lDL = false;
    this.sLFS = false;
    this.lAS = false;
    this.eM = true;
    this.dSD = -1;
    this.pM = true;
    this.tMM = 2;
    this.dCB = false;
    this.c3rd = false;
    this.cC = false;
    this.pSM = false;
    // 127 already has the 2^k - 1 form sFFT produces, so copying it back through TC.tB() leaves it
    // unchanged.
    this.fFTM = 127;
    this.nBT = true;
    this.dFfl = false;
    this.tMNC = 10;
    this.nUJA = false;
    this.hHM = TC.HIT_HASH_BASIC_MODE;
    this.iSS = TC.DEFAULT_INITIAL_STACK_SIZE;
    this.mSPD = 6;
    this.mETU = 5;
    this.aT = true;
    this.pLT = false;
  }

  /**
   * Merges just one option, nBT, from other and keeps every other field of this builder; it
   * returns this so calls can be chained.
   */
  public TC$B mMF(TC$B other) {
    this.sNBT(other.nBT);
    return this;
  }

  public void sCP(final String cP) {
    this.cP = cP;
  }

  public void sBC(final String bC) {
    this.bC = bC;
  }

  public void sSBC(final String sBC) {
    this.sBC = sBC;
  }

  public void sPP(final String pP) {
    this.pP = pP;
  }

  public void sAP(final String aP) {
    this.aP = aP;
  }

  public void sWCP(final String wCP) {
    this.wCP = wCP;
  }

  public void eLAS() {
    this.lAS = true;
  }

  // ////////////////
  // Setters
  // ////////////////

  public void sSLFS(final boolean sLFS) {
    this.sLFS = sLFS;
  }

  public void sEM(final boolean eM) {
    this.eM = eM;
  }

  public void sENC(final boolean eNC) {
    this.eNC = eNC;
  }

  public void sSMMS(final int sMMS) {
    this.sMMS = sMMS;
  }

  public void sDSD(final int dSD) {
    this.dSD = dSD;
  }

  public void sPM(final boolean pM) {
    this.pM = pM;
  }

  public void ePM() {
    this.pM = true;
  }

  public void sTMM(final int tMM) {
    this.tMM = tMM;
  }

  public void sDIII(final boolean dIII) {
    this.dIII = dIII;
  }

  public void eDIII() {
    this.dIII = true;
  }

  public void sLFS(final boolean lFS) {
    this.lFS = lFS;
  }

  public void eLFS() {
    this.lFS = true;
  }

  public void sLDL(final boolean lDL) {
    this.lDL = lDL;
  }

  public void eLDL() {
    this.lDL = true;
  }

  public void sDCB(final boolean dCB) {
    this.dCB = dCB;
  }

  public void eDCB() {
    this.dCB = true;
  }

  public void sDCBI(final boolean dCBI) {
    this.dCBI = dCBI;
  }

  public void eDCBI() {
    this.dCBI = true;
  }

  public void sDL(final boolean dL) {
    this.dL = dL;
  }

  public void eDL() {
    this.dL = true;
  }

  public void sDRI(final boolean dRI) {
    this.dRI = dRI;
  }

  public void eDRI() {
    this.dRI = true;
  }

  public void sNPL(final boolean nPL) {
    this.nPL = nPL;
  }

  public void eNPL() {
    this.nPL = true;
  }

  public void sC3RD(final boolean c3rd) {
    this.c3rd = c3rd;
  }

  public void ec3rd() {
    this.c3rd = true;
  }

  public void sCC(final boolean cC) {
    this.cC = cC;
  }

  public void ecC() {
    this.cC = true;
  }

  public void edCLE() {
    this.dCLE = true;
  }

  public void eDBGM() {
    this.dbgM = true;
  }

  public void ePIE() {
    this.pIE = true;
  }

  public void ePSM() {
    this.pSM = true;
  }

  public void sVI(final boolean vI) {
    this.vI = vI;
  }

  public void eVI() {
    this.vI = true;
  }

  public void sHL(final boolean hL) {
    this.hL = hL;
  }

  public void eHL() {
    this.hL = true;
  }

  public void sFFT(final int frameFillTableMask) {
    // Non-positive values leave the current mask as it is. For example, 100 gives 127, and 128
    // gives 127.
    if (frameFillTableMask <= 0) {
      return;
    }

    // The shifts are applied to the running mask, so every bit below the highest one is set.
    int mask = frameFillTableMask;
    // Subtracting first stops an exact power of two from doubling: 128 stays at 127 rather than
    // becoming 255, and an input of 1 becomes 0.
    mask--;
    mask |= mask >> 1;
    mask |= mask >> 2;
    mask |= mask >> 4;
    mask |= mask >> 8;
    mask |= mask >> 16;
    this.fFTM = mask;
  }

  public void sTSF(final int tSF) {
    this.tSF = tSF;
  }

  public void sNBT(final boolean nBT) {
    this.nBT = nBT;
  }

  public void sNUJA(final boolean nUJA) {
    this.nUJA = nUJA;
  }

  public void sCMC(final int cMC) {
    this.cMC = cMC;
  }

  public void sCMLL(final int cMLL) {
    this.cMLL = cMLL;
  }

  public void sFol(final int fOl) {
    this.fOl = fOl;
  }

  public void sFil(final int fIl) {
    this.fIl = fIl;
  }

  public void sFll(final int fLl) {
    this.fLl = fLl;
  }

  public void sFfl(final int fFl) {
    this.fFl = fFl;
  }

  public void sFdl(final int fDl) {
    this.fDl = fDl;
  }

  public void sLFol(final int lfOl) {
    this.lfOl = lfOl;
  }

  public void sLFil(final int lfIl) {
    this.lfIl = lfIl;
  }

  public void sLFll(final int lfLl) {
    this.lfLl = lfLl;
  }

  public void sLFfl(final int lfFl) {
    this.lfFl = lfFl;
  }

  public void sLFdl(final int lfDl) {
    this.lfDl = lfDl;
  }

  /**
   * Stores the given Set itself; sPI and the argv parsing add to whatever object is stored here.
   */
  public void sPCL(final Set pCL) {
    this.pCL = pCL;
  }

  public void sPPA(final Set pPA) {
    this.pPA = pPA;
  }

  public void sDCL(final Set dCL) {
    this.dCL = dCL;
  }

  public void sDPA(final Set dPA) {
    this.dPA = dPA;
  }

  /**
   * Adds the bracket groups of info to pCL, pPA, dCL and dPA without clearing them first. A parse
   * error, though, clears all four, including entries that were already there.
   */
  public void sPI(final String info) {
    ArrayList set = new ArrayList<>();
    set.add(this.pCL);
    set.add(this.pPA);
    set.add(this.dCL);
    set.add(this.dPA);

    parsePrioritizedInfo(info, set);
  }

  public void sDFfl(final boolean dFfl) {
    this.dFfl = dFfl;
  }

  public void eDFfl() {
    this.dFfl = true;
  }

  public void sEF(final boolean eF) {
    this.eF = eF;
  }

  public void eEF() {
    this.eF = true;
  }

  public void sDLF(final boolean dLF) {
    this.dLF = dLF;
  }

  public void eDLF() {
    this.dLF = true;
  }

  public void sTSMMS(final int tSMMS) {
    this.tSMMS = tSMMS;
  }

  public void sTMNC(final int tMNC) {
    this.tMNC = tMNC;
  }

  public void sTNSMMS(final int tNSMMS) {
    this.tNSMMS = tNSMMS;
  }

  public void sHHM(final int hHM) {
    this.hHM = hHM;
  }

  /**
   * Stores the map itself and then resyncs sOA, so passing a non-empty map flips sOA to false at
   * once.
   */
  public void sDMSO(final Map dMSO) {
    this.dMSO = dMSO;
    uSOA();
  }

  /**
   * Merges parsed entries into the current map, replacing the value Set of any key already
   * present, then refreshes sOA.
   */
  public void sDMSO(final String denyMethodSignatures) {
    parseStringMap(denyMethodSignatures, this.dMSO);
    uSOA();
  }

  public void sDCSO(final Set dCSO) {
    this.dCSO = dCSO;
    uSOA();
  }

  public void sDCSO(final String signatures) {
    parseStringSet(signatures, this.dCSO);
    uSOA();
  }

  public void sDPSO(final Set dPSO) {
    this.dPSO = dPSO;
    uSOA();
  }

  public void sDPSO(final String signatures) {
    parseStringSet(signatures, this.dPSO);
    uSOA();
  }

  /**
   * Recomputes sOA from the current contents, so it also comes out right when the stored
   * collections changed after they were set.
   */
  public void uSOA() {
    this.sOA = this.dMSO.isEmpty() &&
        this.dCSO.isEmpty() &&
        this.dPSO.isEmpty();
  }

  public void sTTMMS(final int tTMMS) {
    this.tTMMS = tTMMS;
  }

  public void sDMTO(final Map dMTO) {
    this.dMTO = dMTO;
    uTOA();
  }

  public void sDMTO(final String denyMethodTargets) {
    parseStringMap(denyMethodTargets, this.dMTO);
    uTOA();
  }

  public void sDCTO(final Set dCTO) {
    this.dCTO = dCTO;
    uTOA();
  }

  public void sDCTO(final String denyClassTargets) {
    parseStringSet(denyClassTargets, this.dCTO);
    uTOA();
  }

  public void sDPTO(final Set dPTO) {
    this.dPTO = dPTO;
    uTOA();
  }

  public void sDPTO(final String denyPackageTargets) {
    parseStringSet(denyPackageTargets, this.dPTO);
    uTOA();
  }

  /**
   * Same rule as uSOA for the target collections: tOA is true only while dMTO, dCTO and dPTO are
   * all empty.
   */
  public void uTOA() {
    this.tOA = this.dMTO.isEmpty() &&
        this.dCTO.isEmpty() &&
        this.dPTO.isEmpty();
  }

  public void sTOLM(final boolean tOLM) {
    this.tOLM = tOLM;
  }

  public void eLM() {
    this.lM = true;
  }

  public void sLM(final boolean lM) {
    this.lM = lM;
  }

  public void sISS(final int iSS) {
    this.iSS = iSS;
  }

  public void sDSR(final boolean dSR) {
    this.dSR = dSR;
  }

  public void sMSPD(final int mSPD) {
    this.mSPD = mSPD;
  }

  public void sMETU(final int mETU) {
    this.mETU = mETU;
  }

  public void sAT(final boolean aT) {
    this.aT = aT;
  }

  public void sIEX(Set iEX) {
    this.iEX = iEX;
  }

  /**
   * Adds to iEX rather than replacing it; for example, sII("a,b") followed by sII("c") leaves {a,
   * b, c}.
   */
  public void sII(String list) {
    parseStringSet(list, this.iEX);
  }

  public void sPLT(final boolean pLT) {
    this.pLT = pLT;
  }

  public void sLH(final boolean lH) {
    this.lH = lH;
  }

  /**
   * Passes every field positionally to TC.create, so this order must match create's parameter
   * list; two neighbouring arguments of the same type swapped by mistake would still compile. The
   * collections go over by reference, so the built TC shares them with this builder, and text
   * setters called after build() change the TC's collections too.
   */
  public TC build() {
    return TC.create(
        this.cP,
        this.bC,
        this.sBC,
        this.pP,
        this.aP,
        this.wCP,
        this.sLFS,
        this.lAS,
        this.eM,
        this.eNC,
        this.sMMS,
        this.dSD,
        this.pM,
        this.tMM,
        this.dIII,
        this.lFS,
        this.lDL,
        this.dCB,
        this.dCBI,
        this.dL,
        this.dRI,
        this.nPL,
        this.c3rd,
        this.cC,
        this.dCLE,
        this.dbgM,
        this.pIE,
        this.pSM,
        this.vI,
        this.hL,
        this.fFTM,
        this.tSF,
        this.nBT,
        this.nUJA,
        this.cMC,
        this.cMLL,
        this.fOl,
        this.fIl,
        this.fLl,
        this.fFl,
        this.fDl,
        this.lfOl,
        this.lfIl,
        this.lfLl,
        this.lfFl,
        this.lfDl,
        this.pCL,
        this.pPA,
        this.dCL,
        this.dPA,
        this.dFfl,
        this.eF,
        this.dLF,
        this.tSMMS,
        this.tMNC,
        this.tNSMMS,
        this.dMSO,
        this.dCSO,
        this.dPSO,
        this.sOA,
        this.hHM,
        this.tTMMS,
        this.dMTO,
        this.dCTO,
        this.dPTO,
        this.tOA,
        this.tOLM,
        this.lM,
        this.iSS,
        this.dSR,
        this.mSPD,
        this.mETU,
        this.aT,
        this.iEX,
        this.pLT,
        this.lH);
  }

  /**
   * Integer.parseInt throws NumberFormatException for null, blank, space-padded or out-of-range
   * text, and each of these maps to defaultValue; for example, " 7" gives the default, not 7.
   */
  private static int parseIntOrDefault(String arg, int defaultValue) {
    try {
      int i = Integer.parseInt(arg);
      return i;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Expects four bracket groups, one per set in list order, with ':'-separated names inside;
   * "[A:B][C][][D]" gives {A, B}, {C}, {} and {D}. Each round looks for the next '[' and the next
   * ']' after the previous ones, and text outside the groups is ignored. Fewer than four valid
   * groups, a ']' before its '[', or any bracket left after the fourth sends the whole input to
   * disablePrioritized. An empty string has no brackets, so it takes that path too.
   */
  private static void parsePrioritizedInfo(String info, ArrayList set) {
    String open = "[";
    String close = "]";
    String splitter = ":";

    int openIndex = info.indexOf(open);
    int closeIndex = info.indexOf(close);

    for (int i = 0; i < set.size(); i++) {
      if (openIndex < 0 || closeIndex < 0 || closeIndex < openIndex) {
        disablePrioritized(set, info);
        return;
      }

      String entry = info.substring(openIndex + 1, closeIndex);
      String[] strArray = entry.split(splitter);
      ArrayList list = new ArrayList<>();

      for (int j = 0; j < strArray.length; j++) {
        // Empty pieces from "::" or from an empty group are skipped, so "[]" adds nothing.
        if (!strArray[j].isEmpty()) {
          list.add(strArray[j]);
        }
      }

      ((Set) set.get(i)).addAll(list);

      // Both searches restart after the previous positions; in "[A:B][C]" they move from 0 and 4
      // to 5 and 7.
      openIndex = info.indexOf(open, openIndex + 1);
      closeIndex = info.indexOf(close, closeIndex + 1);
    }

    // A bracket still found after four groups means the input holds more groups than sets, so
    // everything added above is discarded.
    if (openIndex >= 0 || closeIndex >= 0) {
      disablePrioritized(set, info);
      return;
    }
  }

  /**
   * Clears every set in the list, so sets filled earlier in the same call and entries from earlier
   * sPI calls are lost as well.
   */
  private static void disablePrioritized(ArrayList set, String info) {
    LoggerUtil.error("Error in parsing PrioritizedInfo: " + info);
    LoggerUtil.error("Prioritized entry points feature will be disabled.");

    Iterator it = set.iterator();

    while (it.hasNext()) {
      Set tempSet = (Set) it.next();
      tempSet.clear();
    }
  }

  /**
   * Splits on commas without trimming. String.split keeps empty pieces at the front and in the
   * middle but drops trailing ones, so "a,,b" adds "a", "" and "b", "a," adds only "a", and " a"
   * keeps its space.
   */
  private static void parseStringSet(String entry, Set set) {
    if (entry == null || entry.isEmpty()) {
      return;
    }

    String[] splitted = entry.split(",");

    // This happens when entry holds only commas; for example, ",," splits to an empty array.
    if (splitted.length == 0) {
      return;
    }

    for (String str : splitted) {
      set.add(str);
    }
  }

  /**
   * Reads text such as "key[v1,v2]key2[v3]". Splitting on ']' gives pieces like "key[v1,v2", and
   * each piece is split on '[' into a key and a comma list. Pieces without a '[' or with an empty
   * key or list are skipped, and a later duplicate key replaces the earlier value.
   */
  private static void parseStringMap(String entry, Map map) {
    if (entry == null || entry.isEmpty()) {
      return;
    }

    String[] splitted = entry.split("]");

    if (splitted.length == 0) {
      return;
    }

    for (String str : splitted) {
      String[] entries = str.split("\\[");

      if (entries.length < 2 || entries[0].length() == 0 || entries[1].length() == 0) {
        continue;
      }

      String key = entries[0];
      String values = entries[1];

      // Removes the separating comma left after a ']': in "a[x],b[y]" the second piece is ",b[y",
      // whose key ",b" becomes "b".
      key = key.replace(",", "");

      Set set = new HashSet<>();
      parseStringSet(values, set);

      map.put(key, set);
    }
  }
}
