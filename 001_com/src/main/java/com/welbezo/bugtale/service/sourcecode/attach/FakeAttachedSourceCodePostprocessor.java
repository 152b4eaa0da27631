/*
 * Sets up the shared attached-source postprocessing for a class whose source text comes from the
 * raw source info inside the class input, not from a caller-supplied string, and with no blame
 * data. The static process method builds an instance and runs execute. When processMethod is
 * invoked, it shifts the method's line numbers using offsets taken from that raw info, then hands
 * the method to the base class. The built output is marked as not attached and as using raw
 * bytecode.
 */
package com.welbezo.bugtale.service.sourcecode.attach;

import com.welbezo.bugtale.common.decompile.DecompileUtils;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.util.filter.Filter;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.map.TIntIntMap;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class FakeAttachedSourceCodePostprocessor extends AttachedSourceCodePostprocessor {

    /**
     * Private, so instances come only from process. The source text is read from the raw source
     * info in classInput, and blames are passed as null.
     */
    private FakeAttachedSourceCodePostprocessor(DecompileProto.PBytecodePreprocessorClassOutput classInput, ClassNode classNode,
                                                String jarName, String compiledFromExtension, String compiledFromFileName,
                                                String classVersion, SimpleStringConverter stringConverter, String symbolsAttached) {

        super(classInput, classNode, jarName, classInput.getRawSourceInfo().getSourceCode(), null,
                compiledFromExtension, compiledFromFileName, classVersion, stringConverter, symbolsAttached);
    }

    @Override
    protected DecompileProto.PSourceCodePostprocessorClassOutput finalize(DecompileProto.PSourceCodePostprocessorClassOutput.Builder classOutput) {
        return classOutput
                .setIsAttached(false)
                .setRawBytecodeUsed(true)
                .build();
    }

    @Override
    protected DecompileProto.PSourceCodeMethod processMethod(final MethodNode methodNode) {
        // Finds the smallest new line number among the raw-info method starts whose name and
        // descriptor both equal this method's. Matching on the descriptor too keeps same-named
        // overloads apart.
        int minNewLineNumber = DecompileUtils.getMethodMinNewLineNumber(
                classInput.getRawSourceInfo().getMethodStartsList(), new Filter<DecompileProto.PRawSourceInfoMethodStart>() {
                    @Override
                    public boolean passes(DecompileProto.PRawSourceInfoMethodStart candidate) {
                        return methodNode.name.equals(candidate.getMethodName()) &&
                                methodNode.desc.equals(candidate.getMethodDesc());
                    }
                });

        // The offsets map is built from the raw info's line-number offsets and that minimum. It is
        // applied to the method node in place, so the base class receives the adjusted line
        // numbers.
        TIntIntMap offsetsMap =
                DecompileUtils.buildOffsetsMap(classInput.getRawSourceInfo().getLineNumberOffsetsList(),
                        minNewLineNumber);

        DecompileUtils.fixMethodNodeLineNumbers(methodNode, offsetsMap);

        return super.processMethod(methodNode);
    }

    /**
     * Entry point: each call creates a fresh processor for one class and returns what execute
     * produces.
     */
    public static DecompileProto.PSourceCodePostprocessorClassOutput process(DecompileProto.PBytecodePreprocessorClassOutput classInput, ClassNode classNode,
                                                              String jarName, String compiledFromExtension, String compiledFromFileName,
                                                              String classVersion, SimpleStringConverter stringConverter, String attachedSymbols) {

        AttachedSourceCodePostprocessor processor =
                new FakeAttachedSourceCodePostprocessor(classInput, classNode, jarName,
                        compiledFromExtension, compiledFromFileName, classVersion, stringConverter, attachedSymbols);

        return processor.execute();
    }
}
