package com.welbezo.common.util.asm;

import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.collections.TroveUtil;

import gnu.trove.map.TObjectIntMap;

import java.util.Iterator;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Abstracts the processing of method instruction nodes into an iterator.
 * Also auto calculates what line the current instruction is for.
 *
 */
public class ExtendedMethodInstructionIterator implements Iterator<ExtendedMethodInstructionIterator.State> {

    private final MethodNode methodNode;
    private final TObjectIntMap<LabelNode> labelLineNumbers;

    private int currentLineNumber;
    private int currentInsnIndex;
    private int nextNodeIndex;

    /**
     * Current state of the iterator.
     */
    public static class State {

        private final AbstractInsnNode insnNode;
        private final int lineNumber;
        private final int insnIndex;

        /**
         * Creates a new state.
         *
         * @param insnNode Instruction that is being analyzed.
         * @param lineNumber Line number that the instruction is located at.
         * @param insnIndex Index of the instruction.
         */
        public State( AbstractInsnNode insnNode, int lineNumber, int insnIndex ) {
            this.insnNode = insnNode;
            this.lineNumber = lineNumber;
            this.insnIndex = insnIndex;
        }

        /**
         * Gets the current instruction node.
         *
         * @return Instruction node.
         */
        public AbstractInsnNode getInsnNode() {
            return insnNode;
        }

        /**
         * Gets the current line number.
         *
         * @return Current line number.
         */
        public int getLineNumber() {
            return lineNumber;
        }

        /**
         * Gets the instruction index.
         *
         * @return Instruction node index.
         */
        public int getInsnIndex() {
            return insnIndex;
        }

    }

    /**
     * Creates a new extended method instruction iterator.
     *
     * @param methodNode Method node that should be analyzed.
     */
    public ExtendedMethodInstructionIterator( MethodNode methodNode ) {
        Pair<Integer, TObjectIntMap<LabelNode>> lineNumPair = collectLabelLineNumbers( methodNode );
        int minLineNumber = lineNumPair.getFirst();
        TObjectIntMap<LabelNode> labelLineNumbers = lineNumPair.getSecond();

        this.methodNode = methodNode;
        this.labelLineNumbers = labelLineNumbers;

        // Instructions before the first label that carries a line get the method's smallest line
        // number, or -1 when the method has no line numbers.
        this.currentLineNumber = minLineNumber;
        // Starts at -1 so the first real instruction gets index 0. Labels, frames and line nodes
        // report the index of the last real instruction, or -1 before any has been reached.
        this.currentInsnIndex = -1;
        this.nextNodeIndex = 0;
    }

    @Override
    public boolean hasNext() {
        return nextNodeIndex < methodNode.instructions.size();
    }

    @Override
    public State next() {
        AbstractInsnNode insnNode = methodNode.instructions.get( nextNodeIndex++ );

        if ( ASMUtil.isSkipNode( insnNode ) ) {
            if ( insnNode instanceof LabelNode ) {
                // Only a label that starts a LineNumberNode changes the current line. Other labels
                // read -1 and keep the previous line.
                int nextLineNumber = labelLineNumbers.get( insnNode );

                if ( nextLineNumber != -1 ) {
                    currentLineNumber = nextLineNumber;
                }
            }
        } else {
            ++currentInsnIndex;
        }

        return new State( insnNode, currentLineNumber, currentInsnIndex );
    }

    @Override
    public void remove() {
        // Removal is not supported, so iterating never changes the method's instruction list.
        throw new UnsupportedOperationException();
    }

    /**
     * Collects the line number nodes and maps their labels to line numbers.
     *
     * @param methodNode Method node to be analyzed.
     * @return Pair containing line numbers information.  The first object is the min line number that this method reaches and an instance hash map with all the line numbers labels pointing to their actual lines.
     */
    private static Pair<Integer, TObjectIntMap<LabelNode>> collectLabelLineNumbers( MethodNode methodNode ) {
        int minLineNumber = -1;
        // The -1 passed here matches the value next() treats as a label with no line. A label that
        // starts several LineNumberNodes keeps the line of the last one.
        TObjectIntMap<LabelNode> labelLineNumbers = TroveUtil.createObjectIntHashMap( -1 );

        for ( int i = 0; i < methodNode.instructions.size(); i++ ) {
            AbstractInsnNode insnNode = methodNode.instructions.get( i );

            if ( insnNode instanceof LineNumberNode ) {
                LineNumberNode lineNumNode = (LineNumberNode)insnNode;
                labelLineNumbers.put( lineNumNode.start, lineNumNode.line );

                if ( ( minLineNumber == -1 ) ||
                        ( lineNumNode.line < minLineNumber ) ) {
                    minLineNumber = lineNumNode.line;
                }
            }
        }

        return Pair.of( minLineNumber, labelLineNumbers );
    }

}
