package com.welbezo.bugtale.agent.a.logging;

/**
 * Locals counts of the generated frame classes, per type (object, int, long, float, double), for
 * frames (gF*) and leaf frames (gLF*). When TT loads this class, FrameLocalsLimitVisitor fixes the
 * configured counts into the bodies; as written here they are read from the config.
 */
public class FLC {
  public static int gFOL() {
    return TT.config.fOl;
  }

  public static int gFIL() {
    return TT.config.fIl;
  }

  public static int gFLL() {
    return TT.config.fLl;
  }

  public static int gFFL() {
    return TT.config.fFl;
  }

  public static int gFDL() {
    return TT.config.fDl;
  }

  public static int gLFOL() {
    return TT.config.lfOl;
  }

  public static int gLFIL() {
    return TT.config.lfIl;
  }

  public static int gLFLL() {
    return TT.config.lfLl;
  }

  public static int gLFFL() {
    return TT.config.lfFl;
  }

  public static int gLFDL() {
    return TT.config.lfDl;
  }
}
