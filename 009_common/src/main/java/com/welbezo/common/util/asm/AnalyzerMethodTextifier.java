package com.welbezo.common.util.asm;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.Textifier;

/**
 * Textifier that also appends the identity string of each label.
 *
 */
public class AnalyzerMethodTextifier extends Textifier {

    public AnalyzerMethodTextifier() {
        super( Opcodes.ASM9 );
    }

    @Override
    protected void appendLabel( Label l ) {
        // Adds the Label's own toString so that labels which print alike can be told apart.
        super.appendLabel( l );
        stringBuilder.append( " - " );
        stringBuilder.append( l.toString() );
    }

}
