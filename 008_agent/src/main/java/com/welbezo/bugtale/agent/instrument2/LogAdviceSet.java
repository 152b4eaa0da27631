package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.i.CRI;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * The provider map is built once at class init and shared by every instance. KIND_A, KIND_B and
 * KIND_C (6, 7, 8) are handed to the three hooks at that point, so later changes to those fields
 * don't reach them.
 */
public final class LogAdviceSet
  extends AbstractProviderTransformer
{
  public static byte KIND_A;
  public static byte KIND_B;
  public static byte KIND_C;
  private static final Map ADVICE_MAP;
  
  static
  {
    KIND_A = 6;
    KIND_B = 7;
    KIND_C = 8;
    ADVICE_MAP = indexProviders(new LoggerHook(KIND_A), new Log4jCategoryHook(KIND_B), new LogbackLoggerHook(KIND_C));
  }
  
  public LogAdviceSet(ClassReader classReader, ClassWriter classWriter, List sites, Object attachment, boolean computeFrames)
  {
    super(classReader, classWriter, sites, attachment, computeFrames);
  }
  
  public LogAdviceSet(ClassReader classReader, ClassWriter classWriter, List sites, CRI attachment, boolean computeFrames, int access, int additionalFlags, IC localSlots)
  {
    super(classReader, classWriter, null, attachment, computeFrames, access, additionalFlags, localSlots);
  }
  
  @Override
  protected final Map getProviders()
  {
    return ADVICE_MAP;
  }
  
  @Override
  protected final boolean isEnabled()
  {
    return true;
  }
}
