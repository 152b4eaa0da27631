/*
 * Runs the shared attached-source postprocessing for a class whose source text and blame entries
 * are supplied by the caller, and marks the built output as attached. The static process method
 * creates a single-use instance and returns the result of execute. Unlike the raw-info variant, it
 * does not override method handling, so each method goes to the base class handling as it is.
 */
package com.welbezo.bugtale.service.sourcecode.attach;

import com.melvelio.source.service.api.dto.BlameDto;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;

public class TrueAttachedSourceCodePostprocessor extends AttachedSourceCodePostprocessor {

    /**
     * Private, so callers go through process. Every argument, including the blames list, is
     * forwarded to the base constructor unchanged.
     */
    private TrueAttachedSourceCodePostprocessor(DecompileProto.PBytecodePreprocessorClassOutput classInput, ClassNode classNode,
                                                String jarName, String sourceCode, List<BlameDto> blames,
                                                String compiledFromExtension, String compiledFromFileName,
                                                String classVersion, SimpleStringConverter stringConverter, String attachedSymbols) {
        super(classInput, classNode, jarName, sourceCode, blames,
                compiledFromExtension, compiledFromFileName, classVersion, stringConverter, attachedSymbols);
    }

    @Override
    protected DecompileProto.PSourceCodePostprocessorClassOutput finalize(DecompileProto.PSourceCodePostprocessorClassOutput.Builder classOutput) {
        return classOutput
                .setIsAttached(true)
                .build();
    }

    /**
     * Builds one processor per call and returns the output of its execute.
     */
    public static DecompileProto.PSourceCodePostprocessorClassOutput process(DecompileProto.PBytecodePreprocessorClassOutput classInput,
                                                              ClassNode classNode, String jarName, String sourceCode,
                                                              List<BlameDto> blames, String compiledFromExtension,
                                                              String compiledFromFileName, String classVersion,
                                                              SimpleStringConverter stringConverter, String attachedSymbols) {

        AttachedSourceCodePostprocessor processor =
                new TrueAttachedSourceCodePostprocessor(classInput, classNode, jarName, sourceCode, blames,
                        compiledFromExtension, compiledFromFileName, classVersion, stringConverter, attachedSymbols);
        return processor.execute();
    }
}
