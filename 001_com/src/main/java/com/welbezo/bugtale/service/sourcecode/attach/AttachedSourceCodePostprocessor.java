/*
 * Turns one compiled class plus its attached source text into a postprocessor output message:
 * class metadata, blame records converted to commit and line messages, and one method entry for
 * each method node. execute calls processMethod for each method. processMethod matches the method
 * to a preprocessed declared method by sanitized name and descriptor, maps its line range to
 * character offsets in the source, and walks its instructions to record local and field loads and
 * stores as items placed at line start offsets. The line offset table is built once in the
 * constructor and shared by all methods. Subclasses supply finalize, which adds the last fields
 * and builds the message.
 */
package com.welbezo.bugtale.service.sourcecode.attach;

import com.google.common.collect.Lists;
import com.melvelio.source.service.api.dto.BlameDto;
import com.welbezo.common.messages.BlameProto.PBlame;
import com.welbezo.common.messages.BlameProto.PCommit;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PDeclaredMethod;
import com.welbezo.common.messages.DecompileProto.PDetailedLineNumberInfo;
import com.welbezo.common.messages.DecompileProto.PSourceCodeItem;
import com.welbezo.common.messages.DecompileProto.PSourceCodeItemType;
import com.welbezo.common.messages.DecompileProto.PSourceCodeLocal;
import com.welbezo.common.messages.DecompileProto.PSourceCodeMethod;
import com.welbezo.common.messages.DecompileProto.PSourceCodePostprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PVarDeref;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.asm.ASMUtil;
import com.welbezo.common.util.asm.ExtendedMethodInstructionIterator;
import com.welbezo.common.util.collections.IntPair;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttachedSourceCodePostprocessor {
  private static final Logger logger = LoggerFactory.getLogger(AttachedSourceCodePostprocessor.class);
  /**
   * Returned by findPreprocessedIndex when no declared method matches; findFieldLocalIndex then
   * rejects every field item of that method.
   */
  private static final int INVALID_PREPROCESSED_INDEX = -1;
  /**
   * Signals that no var-deref entry matched a field instruction, so that field item is dropped.
   */
  private static final int INVALID_LOCAL_INDEX = -1;
  /**
   * Splits only on '\n', so a preceding '\r' stays in the line and counts toward its length;
   * String.split also drops trailing empty lines, so trailing blank lines get no table entry.
   */
  private static final String NEWLINE_REGEX = "\\n";

  protected final PBytecodePreprocessorClassOutput classInput;
  private final ClassNode classNode;
  private final String jarName;
  protected final String className;

  private final String sanitizedClassName;
  private final String classChecksum;
  private final String sourceCode;

  private final List<BlameDto> blames;
  private final String compiledFromExtension, compiledFromFileName, classVersion, decompilerInUse, attachedSymbols;
  /**
   * Entry i describes source line i+1: the offset of its first character and the offset just past
   * its last character, excluding the newline.
   */
  private final IntPair [] lineStartEndOffsets;
  private final SimpleStringConverter stringConverter;

  AttachedSourceCodePostprocessor(PBytecodePreprocessorClassOutput classInput, ClassNode classNode,
                                  String jarName, String sourceCode, List<BlameDto> blames,
      String compiledFromExtension, String compiledFromFileName, String classVersion,
      SimpleStringConverter stringConverter, String attachedSymbols) {
    this.classInput = classInput;
    this.classNode = classNode;
    this.jarName = jarName;
    // className is the class node's internal name, while sanitizedClassName comes from the
    // preprocessed input; the two are stored separately in the output.
    className = classNode.name;

    this.sanitizedClassName = classInput.getClassName();
    this.classChecksum = classInput.getClassChecksum();
    this.sourceCode = sourceCode;

    this.blames = blames;
    this.compiledFromExtension = compiledFromExtension;
    this.compiledFromFileName = compiledFromFileName;
    this.classVersion = classVersion;
    this.decompilerInUse = classInput.getDecompilerInUse();
    this.attachedSymbols = attachedSymbols;

    // Built once so every method and instruction lookup can index it by line number minus one.
    this.lineStartEndOffsets = prepareLineOffsets(sourceCode);
    this.stringConverter = stringConverter;
  }

  /**
   * Sets class-level fields, converts blames, then appends one method entry per method node in
   * classNode.methods order, including abstract methods, and hands the builder to finalize.
   */
  protected PSourceCodePostprocessorClassOutput execute() {
    logger.info("Postprocessing attached source-code for {} (compiled from: {}; module ID: {})",
                className, compiledFromExtension, jarName);

    PSourceCodePostprocessorClassOutput.Builder classOutput = PSourceCodePostprocessorClassOutput.newBuilder();
    classOutput.setJarName(jarName);
    classOutput.setClassName(className);
    classOutput.setSanitizedClassName(sanitizedClassName);
    classOutput.setSourceCode(sourceCode);
    
    // A null blame list and an empty one both produce no blame entries.
    if (blames != null) {
      for (BlameDto blame: blames) {
        String timestamp = blame.getCommit().getTimestamp();

        // a missing timestamp is stored as an empty string
        PCommit pCommit = PCommit.newBuilder()
          .setCommit(blame.getCommit().getCommit())
          .setCommitUrl(blame.getCommit().getCommitUrl())
          .setAuthor(blame.getCommit().getAuthor())
          .setAvatarUrl(blame.getCommit().getAvatarUrl())
          .setMessage(blame.getCommit().getMessage())
          .setTimestamp((timestamp == null) ? "" : timestamp)
          .build();
        PBlame pBlame = PBlame.newBuilder()
          .setCommit(pCommit)
          .addAllLines(blame.getLines())
          .build();
        classOutput.addBlames(pBlame);
      }
    }
    classOutput.setClassChecksum(classChecksum);
    // The same extension value fills both the source file extension and the compiled-from
    // extension.
    classOutput.setSourceFileExtension(compiledFromExtension);
    classOutput.setCompiledFromExtension(compiledFromExtension);
    classOutput.setCompiledFromFileName(compiledFromFileName);
    classOutput.setClassVersion(classVersion);
    classOutput.setDecompilerInUse(decompilerInUse);
    classOutput.setAttachedSymbols(attachedSymbols);

    for (MethodNode methodNode : classNode.methods) {
      classOutput.addMethods(processMethod(methodNode));
    }

    return finalize(classOutput);
  }
  
  /**
   * Receives the builder with every field from execute already set; implementations may overwrite
   * those fields and must return the built message.
   */
  protected abstract PSourceCodePostprocessorClassOutput finalize(PSourceCodePostprocessorClassOutput.Builder classOutput);

  protected PSourceCodeMethod processMethod(MethodNode methodNode) {
    PSourceCodeMethod.Builder methodOutput = PSourceCodeMethod.newBuilder();

    // name and desc are kept unsanitized, but initializers get their friendly name
    String friendlyName = getFriendlyMethodName(methodNode.name);
    methodOutput.setName(friendlyName);
    methodOutput.setDesc(methodNode.desc);
    if (methodNode.signature != null) {
      methodOutput.setSignature(methodNode.signature);
    }

    // Sanitized forms come from the raw name such as "<init>", not the friendly name, and they are
    // what findPreprocessedIndex compares against.
    String sanitizedName = stringConverter.convertMethodName(methodNode.name);
    String sanitizedDesc = stringConverter.convertMethodDesc(methodNode.desc);

    methodOutput.setSanitizedName(sanitizedName);
    methodOutput.setSanitizedDesc(sanitizedDesc);

    // This must run before processInstructions, because findFieldLocalIndex reads the index back
    // from methodOutput; without it, every field item would be dropped.
    int preprocessedIndex = findPreprocessedIndex(sanitizedName, sanitizedDesc);
    methodOutput.setPreprocessIndex(preprocessedIndex);
    
    // Yields (0, 0) when the method has no line info or its lines fall outside the source.
    IntPair methodSourceOffset = findMethodSourceOffset(methodNode);
    methodOutput.setSourcePos(methodSourceOffset.getFirst());
    methodOutput.setSourceEndPos(methodSourceOffset.getSecond());

    processInstructions(methodNode, methodOutput);

    // Abstract methods, and methods without a local variable table, get no locals.
    boolean isAbstractMethod = (methodNode.access & Opcodes.ACC_ABSTRACT) != 0;
    if (! isAbstractMethod) {
      if (methodNode.localVariables != null) {
        try {
          List<AbstractInsnNode> labelAndLineNumberNodes = ASMUtil.collectLabelsAndLineNumberNodes(methodNode);

          for (LocalVariableNode localNode: methodNode.localVariables) {
            methodOutput.addLocals(processLocal(localNode, labelAndLineNumberNodes));
          }
        } catch (Exception e) {
          logger.error("Error building attached source-code local variable table (method: {}; desc: {}).",
                       sanitizedName, sanitizedDesc, e);
        }
      }
    }
    
    return methodOutput.build();
  }

  /**
   * Turns the local's start and end labels into a start and end line, using the label and
   * line-number nodes collected once per method.
   */
  private PSourceCodeLocal processLocal(LocalVariableNode localNode, List<AbstractInsnNode> labelAndLineNumberNodes) {
    PSourceCodeLocal.Builder localBuilder = PSourceCodeLocal.newBuilder();
    localBuilder.setLocalIndex(localNode.index);
    localBuilder.setLocalName(localNode.name);
    if (localNode.signature != null) {
      localBuilder.setLocalSig(localNode.signature);
    }

    Pair<Integer, Integer> localVariableScope = ASMUtil
        .getLocalVariableScope(labelAndLineNumberNodes, localNode.start, localNode.end);
    localBuilder.setStartLine(localVariableScope.getFirst());
    localBuilder.setEndLine(localVariableScope.getSecond());

    return localBuilder.build();
  }

  
  /**
   * Records every instruction's reported line number, including -1 or 0 if the iterator reports
   * them, as a line singleton. Only local loads and stores and instance field gets and puts become
   * items, and only when their line lies inside the source.
   */
  protected void processInstructions(MethodNode methodNode, PSourceCodeMethod.Builder methodOutput) {
    // Removes duplicate line numbers; the singletons are emitted in the set's iteration order,
    // with no sorting.
    TIntHashSet set = new TIntHashSet();
    List<PSourceCodeItem> sourceCodeItems = Lists.newArrayList(); //temporary list of items, for ordering purposes

    ExtendedMethodInstructionIterator insnIter = new ExtendedMethodInstructionIterator(methodNode);
    while (insnIter.hasNext()) {
      ExtendedMethodInstructionIterator.State state = insnIter.next();
      AbstractInsnNode insnNode = state.getInsnNode();
      int currentLineNumber = state.getLineNumber();
      int currentInsnIndex = state.getInsnIndex();
      
      set.add(currentLineNumber);
      
      PSourceCodeItem.Builder itemBuilder = null;

      if (insnNode instanceof VarInsnNode) {
        itemBuilder = processVarInstruction(methodNode, (VarInsnNode) insnNode);
      } else if (insnNode instanceof FieldInsnNode) {
        itemBuilder = processFieldInstruction(methodNode, (FieldInsnNode) insnNode, currentInsnIndex, methodOutput);
      } 

      // the item starts at its line's start offset, with no length
      if (itemBuilder != null && currentLineNumber != -1
          && currentLineNumber > 0 && currentLineNumber <= lineStartEndOffsets.length) {
        int lineStartOffset = lineStartEndOffsets[currentLineNumber - 1].getFirst();
        itemBuilder.setExpStart(lineStartOffset);
        itemBuilder.setExpLength(0);

        PSourceCodeItem item = itemBuilder.build();
        sourceCodeItems.add(item);
      }
    }

    // Items are added only after the whole walk so they can be regrouped by type.
    addOrderedSourceCodeItems(methodOutput, sourceCodeItems);

    PDetailedLineNumberInfo.Builder lineNumberInfo = PDetailedLineNumberInfo.newBuilder();
    TIntIterator it = set.iterator();
    while (it.hasNext()) {
      lineNumberInfo.addSingletons(it.next());
    }
    methodOutput.setDetailedLineNumberInfo(lineNumberInfo.build());
  }
  
  
  private void addOrderedSourceCodeItems(PSourceCodeMethod.Builder methodOutput, List<PSourceCodeItem> sourceCodeItems) {
    // all items other than local derefs go first, followed by all local derefs

    for (PSourceCodeItem item : sourceCodeItems) {
      if (item.getType() != PSourceCodeItemType.LOCAL_DEREF) {
        methodOutput.addItems(item);
      }
    }
    // Within each group, items keep their instruction order.
    for (PSourceCodeItem item : sourceCodeItems) {
      if (item.getType() == PSourceCodeItemType.LOCAL_DEREF) {
        methodOutput.addItems(item);
      }
    }
  }
  
  private IntPair findMethodSourceOffset(MethodNode methodNode) {
    IntPair minMaxLineNumbers = ASMUtil.findMinMaxLineNumbers(methodNode);
    int minLineNumber = minMaxLineNumbers.getFirst();
    int maxLineNumber = minMaxLineNumbers.getSecond();
    
    // -1 means the method carries no line number info.
    if (minLineNumber == -1 || maxLineNumber == -1) {
      return IntPair.ZERO;
    }

    int minLineIndex = minLineNumber - 1;
    int maxLineIndex = maxLineNumber - 1;
    if (minLineIndex < 0 || minLineIndex >= lineStartEndOffsets.length
            || maxLineIndex < 0 || maxLineIndex >= lineStartEndOffsets.length) {
      // the method's line numbers fall outside the attached source
      logger.warn("Attached source-code doesn't match the class file (found method location mismatch: class {}..{}; source {}).",
                  minLineIndex, maxLineIndex, lineStartEndOffsets.length);
      return IntPair.ZERO;
    }

    int minOffset = lineStartEndOffsets[minLineIndex].getFirst();
    int maxOffset = lineStartEndOffsets[maxLineIndex].getSecond();
    
    return IntPair.of(minOffset, maxOffset);
  }
  
  /**
   * Loads become LOCAL_DEREF and stores LOCAL_ASSIGN; any other var opcode, such as RET, yields no
   * item.
   */
  private PSourceCodeItem.Builder processVarInstruction(MethodNode methodNode, VarInsnNode varInsn) {
    PSourceCodeItemType type;
    int opcode = varInsn.getOpcode();
    switch (opcode) {
    case Opcodes.ILOAD:
    case Opcodes.LLOAD:
    case Opcodes.FLOAD:
    case Opcodes.DLOAD:
    case Opcodes.ALOAD:
      type = PSourceCodeItemType.LOCAL_DEREF;
      break;
    case Opcodes.ISTORE:
    case Opcodes.LSTORE:
    case Opcodes.FSTORE:
    case Opcodes.DSTORE:
    case Opcodes.ASTORE:
      type = PSourceCodeItemType.LOCAL_ASSIGN;
      break;
    default:
      return null;
    }
    
    PSourceCodeItem.Builder itemBuilder = PSourceCodeItem.newBuilder();
    int localIndex = varInsn.var;
    itemBuilder.setType(type);
    itemBuilder.setVarIndex(localIndex);
    
    // Tries a strict scope match first, then a lenient one that also accepts the instruction just
    // before a local's start label, such as a store that initializes a local whose scope begins
    // right after it.
    Pair<String, Integer> localInfo = findLocalVariableInfo(methodNode, varInsn, localIndex);
    // When no local table entry covers this instruction, the item is dropped.
    if (localInfo == null) {
      return null;
    }
    
    String localName = localInfo.getFirst();
    int localOccurence = localInfo.getSecond();
    itemBuilder.setVarName(localName);
    itemBuilder.setVarOccurance(localOccurence);
    
    return itemBuilder;
  }

  /**
   * Only GETFIELD and PUTFIELD qualify; static field access has no object local and yields no
   * item.
   */
  private PSourceCodeItem.Builder processFieldInstruction(
      MethodNode methodNode, FieldInsnNode fieldInsn, int insnIndex, PSourceCodeMethod.Builder methodOutput) {
    PSourceCodeItemType type;
    int opcode = fieldInsn.getOpcode();
    switch (opcode) {
    case Opcodes.GETFIELD:
      type = PSourceCodeItemType.FIELD_DEREF;
      break;
    case Opcodes.PUTFIELD:
      type = PSourceCodeItemType.FIELD_ASSIGN;
      break;
    default:
      return null;
    }

    PSourceCodeItem.Builder itemBuilder = PSourceCodeItem.newBuilder();

    itemBuilder.setType(type);

    itemBuilder.setClassName(fieldInsn.owner);
    itemBuilder.setFieldName(fieldInsn.name);
    
    // The local is the one the preprocessor recorded as the field's object source at this
    // instruction index, not one found by scanning the bytecode here.
    int localIndex = findFieldLocalIndex(methodOutput, insnIndex);
    if (localIndex == INVALID_LOCAL_INDEX) {
      return null;
    }
    itemBuilder.setVarIndex(localIndex);
    
    // Uses only the strict scope check, with no lenient retry, testing whether the field
    // instruction lies inside the scope of that local.
    Pair<String, Integer> localInfo = findLocalVariableInfo(methodNode, fieldInsn, localIndex, true);
    if (localInfo == null) {
      return null;
    }
    
    String localName = localInfo.getFirst();
    int localOccurence = localInfo.getSecond();
    itemBuilder.setVarName(localName);
    itemBuilder.setVarOccurance(localOccurence);
    
    return itemBuilder;
  }
  
  /**
   * Needs the preprocess index already set on methodOutput; the first var-deref whose instruction
   * index matches and that has both indices set wins.
   */
  private int findFieldLocalIndex(PSourceCodeMethod.Builder methodOutput, int insnIndex) {
    // look up the local the field is dereferenced from in the preprocessed method's VarDerefList
    
    int methodIndex = methodOutput.getPreprocessIndex();
    if (methodIndex == INVALID_PREPROCESSED_INDEX) {
      return INVALID_LOCAL_INDEX;
    }
    PDeclaredMethod methodInput = classInput.getDeclaredMethods(methodIndex);

    for (PVarDeref varDeref: methodInput.getVarDerefList()) {
      if (varDeref.hasInsnIndex() && varDeref.hasVarIndex() && insnIndex == varDeref.getInsnIndex()) {
          return varDeref.getVarIndex();
      }
    }
    
    return INVALID_LOCAL_INDEX;
  }
  
  /**
   * A strict miss falls back to the lenient match; null only if both miss.
   */
  private Pair<String, Integer> findLocalVariableInfo(MethodNode methodNode, AbstractInsnNode targetNode, int localIndex) {
    Pair<String, Integer> localInfo;
    localInfo = findLocalVariableInfo(methodNode, targetNode, localIndex, true);
    if (localInfo == null) {
      localInfo = findLocalVariableInfo(methodNode, targetNode, localIndex, false);
    }
    return localInfo;
  }

  /**
   * Walks the next links from the local's start up to, but not including, its end, and stops at
   * null if end is never reached.
   */
  private Pair<String, Integer> findLocalVariableInfo(MethodNode methodNode, AbstractInsnNode targetNode, int localIndex, boolean isStrict) {
    if (methodNode.localVariables == null) {
      return null;
    }

    // Counts table entries sharing this slot in table order, whether or not they match. For
    // example, slot 2 used first by "i" and then by "j" gives ("j", 1) for a hit in the second
    // range.
    int curOccurrence = -1;
    for (LocalVariableNode localNode: methodNode.localVariables) {
      if (localIndex != localNode.index) {
        continue;
      }
      curOccurrence++;
      
      AbstractInsnNode startNode = localNode.start;
      AbstractInsnNode endNode = localNode.end;

      // non-strict lookup also accepts the instruction right before the local's scope start
      if (! isStrict) {
        if (startNode.getPrevious() == targetNode) {
          startNode = targetNode;
        }
      }
      
      for (AbstractInsnNode curNode = startNode; curNode != null && curNode != endNode; curNode = curNode.getNext()) {
        if (curNode == targetNode) {
          return Pair.of(localNode.name, curOccurrence);
        }
      }
    }
    
    return null;
  }
  
  private String getFriendlyMethodName(String methodName) {
    // use simple class name for constructors
    if (methodName.equals("<init>")) {
      return JavaUtil.toSimpleClassName(className);
    }

    // use "static" for static initializers
    if (methodName.equals("<clinit>")) {
      return "static";
    }

    return methodName;
  }
  
  /**
   * Linear scan over the declared methods; the first entry matching both the sanitized name and
   * the descriptor wins, and its list position is returned.
   */
  private int findPreprocessedIndex(String sanitizedName, String sanitizedDesc) {
    for (int i = 0; i < classInput.getDeclaredMethodsCount(); i++) {
      PDeclaredMethod methodInput = classInput.getDeclaredMethods(i);
      if (sanitizedName.equals(methodInput.getSanitizedName())
          && sanitizedDesc.equals(methodInput.getSanitizedDesc())) {
        return i;
      }
    }

    return INVALID_PREPROCESSED_INDEX;
  }
  
  /**
   * Example: "ab\ncde" gives [(0,2),(3,6)]; an empty source gives one entry (0,0), since splitting
   * an empty string yields one empty element.
   */
  private IntPair[] prepareLineOffsets(String sourceCode) {
    String[] sourceLines = sourceCode.split(NEWLINE_REGEX);
    IntPair [] result = new IntPair [sourceLines.length];
    int currentOffset = 0;
    for (int i = 0; i < sourceLines.length; ++i) {
      IntPair lineOffset = IntPair.of(currentOffset, currentOffset + sourceLines[i].length());
      result[i] = lineOffset;
      // Adding 1 steps over the single '\n' that split removed.
      currentOffset = lineOffset.getSecond() + 1; // skip the newline character
    }
    return result;
  }
}
