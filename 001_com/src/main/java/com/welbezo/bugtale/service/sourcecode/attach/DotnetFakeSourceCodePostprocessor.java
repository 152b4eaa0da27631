/*
 * Variant for .NET classes that takes line data from instruction-offset and line-number pairs
 * built by the MetadataFilesManager singleton for a class name, method node and PE GUID checksum.
 * Each processMethod call appends one method entry (converted name and descriptor, offset pairs,
 * minimum line) to a builder shared across calls, then delegates to the base. processInstructions
 * is replaced, so no var or field items are produced, only line singletons from those pairs.
 * finalize attaches the shared builder and marks the output as not attached. Instances are created
 * only through process, which runs execute once.
 */
package com.welbezo.bugtale.service.sourcecode.attach;

import com.melvelio.source.service.api.dto.BlameDto;
import com.welbezo.bugtale.service.dotnet.MetadataFilesManager;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PDetailedLineNumberInfo;
import com.welbezo.common.messages.DecompileProto.PDotnetDecompiledMethodOutput;
import com.welbezo.common.messages.DecompileProto.PDotnetDecompilerOutput;
import com.welbezo.common.messages.DecompileProto.PDotnetMethodOffsets;
import com.welbezo.common.messages.DecompileProto.PSourceCodeMethod;
import com.welbezo.common.messages.DecompileProto.PSourceCodePostprocessorClassOutput;
import com.welbezo.common.sanitizer.SanitizerUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class DotnetFakeSourceCodePostprocessor extends AttachedSourceCodePostprocessor {

  /**
   * Filled by processMethod in classNode.methods order and attached to the class output in
   * finalize.
   */
  private final PDotnetDecompilerOutput.Builder methodsOffsets = PDotnetDecompilerOutput.newBuilder();
  private final long peGuidChecksum;

  private DotnetFakeSourceCodePostprocessor(PBytecodePreprocessorClassOutput classInput, ClassNode classNode,
      String jarName, String sourceCode, List<BlameDto> blames, String compiledFromExtension,
      String compiledFromFileName, String classVersion, SimpleStringConverter stringConverter,
      String attachedSymbols, long peGuidChecksum) {
    super(classInput, classNode, jarName, sourceCode, blames, compiledFromExtension, compiledFromFileName,
        classVersion, stringConverter, attachedSymbols);
    this.peGuidChecksum = peGuidChecksum;
  }

  @Override
  protected PSourceCodePostprocessorClassOutput finalize(PSourceCodePostprocessorClassOutput.Builder classOutput) {
    // These setters replace the class version and tool name that execute already set.
    return classOutput
        .setIsAttached(false)
        .setDecompilerInUse("ILSpy")
        .setClassVersion("")
        .setDotnetDecompilerOutput(methodsOffsets)
        .build();
  }

  /**
   * The offset list is built here and again in processInstructions, once each per method.
   */
  @Override
  protected PSourceCodeMethod processMethod(MethodNode methodNode) {
    // Create the offsets matrix list
    List<Pair<Integer, Integer>> offsetsList = MetadataFilesManager.getInstance()
        .buildOffsetsList(className, methodNode, peGuidChecksum);

    // Calc the method minimum line number
    int minLineNumber = -1;
    PDotnetDecompiledMethodOutput.Builder methodOffsets = PDotnetDecompiledMethodOutput.newBuilder();
    for (Pair<Integer, Integer> entry : offsetsList) {
      PDotnetMethodOffsets.Builder offset = PDotnetMethodOffsets.newBuilder();
      offset.setInstruction(entry.getFirst()).setLineNumber(entry.getSecond());
      methodOffsets.addOffsets(offset);
      // Example: pairs (0,12), (5,10) and (9,11) give 10; an empty list leaves -1.
      if (minLineNumber == -1 || entry.getSecond() < minLineNumber) {
        minLineNumber = entry.getSecond();
      }
    }

    // Store the method related .NET metadata output, with name and desc run through a new converter
    SimpleStringConverter converter = SanitizerUtil.getNewConverter(true);
    methodOffsets.setName(converter.convertMethodName(methodNode.name));
    methodOffsets.setDesc(converter.convertMethodDesc(methodNode.desc));
    methodOffsets.setMinLineNumber(minLineNumber);
    methodsOffsets.addMethods(methodOffsets);

    // Let the super call create the rest
    return super.processMethod(methodNode);
  }

  @Override
  protected void processInstructions(MethodNode methodNode, PSourceCodeMethod.Builder methodOutput) {
    // Create the offsets matrix list
    List<Pair<Integer, Integer>> offsetsList = MetadataFilesManager.getInstance()
        .buildOffsetsList(className, methodNode, peGuidChecksum);

    // Create the line numbers collection
    PDetailedLineNumberInfo.Builder lineNumberInfo = PDetailedLineNumberInfo.newBuilder();
    // Unlike the base, duplicate line numbers are kept, in offset-list order.
    for (Pair<Integer, Integer>  entry : offsetsList) {
      lineNumberInfo.addSingletons(entry.getSecond());
    }
    methodOutput.setDetailedLineNumberInfo(lineNumberInfo.build());
  }

  public static PSourceCodePostprocessorClassOutput process(PBytecodePreprocessorClassOutput classInput,
      ClassNode classNode, String jarName, String sourceCode, List<BlameDto> blames, String compiledFromExtension,
      String compiledFromFileName, String classVersion, SimpleStringConverter stringConverter,
      String attachedSymbols, long peGuidChecksum) {

    // A new instance per class, because the shared methods builder collects entries for exactly
    // one class.
    DotnetFakeSourceCodePostprocessor processor = new DotnetFakeSourceCodePostprocessor(classInput, classNode, jarName,
        sourceCode, blames, compiledFromExtension, compiledFromFileName, classVersion, stringConverter, attachedSymbols,
        peGuidChecksum);
    return processor.execute();
  }
}
