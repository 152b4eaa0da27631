package com.welbezo.common.util.asm;

import com.google.common.collect.Lists;
import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.asm.filters.StandardSkipFilter;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.IntPair;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.filter.Filter;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.OpcodeStrings;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceClassVisitor;
import org.objectweb.asm.util.TraceMethodVisitor;

/**
 * Utility class for working with the ASM library.
 *
 */
public class ASMUtil {

    /**
     * Sorts of the numeric primitive types, in the order they are added below. CHAR and BOOLEAN
     * are left out here, although isIntegerType counts them as integers.
     */
    public static final TIntList numericTypeSorts;

    static {
        numericTypeSorts = new TIntArrayList();
        numericTypeSorts.add( Type.BYTE );
        numericTypeSorts.add( Type.SHORT );
        numericTypeSorts.add( Type.INT );
        numericTypeSorts.add( Type.LONG );
        numericTypeSorts.add( Type.DOUBLE );
        numericTypeSorts.add( Type.FLOAT );
    }

    // Special type that represents the type of null
    public static Type NULL_TYPE = Type.getType( "LBTNULL;" );

    /**
     * Gets the opcode string from the index.
     *
     * @param index Index into the opcode array.
     * @return Opcode string.
     */
    public static String getOpcodeString( int index ) {
        // The index is used directly as an array index, so a value outside the table throws
        // ArrayIndexOutOfBoundsException.
        return OpcodeStrings.opcodeStrings[index];
    }

    /**
     * Visits the shortest instruction that pushes the given int constant.
     *
     * @param mv Method visitor
     * @param value Value to push
     */
    public static void visitIntConst( MethodVisitor mv, int value ) {
        // Values from -1 to 5 have their own one-byte ICONST opcodes, which are shorter than any
        // push with an operand.
        switch ( value ) {
            case -1:
                mv.visitInsn( Opcodes.ICONST_M1 );
                break;

            case 0:
                mv.visitInsn( Opcodes.ICONST_0 );
                break;

            case 1:
                mv.visitInsn( Opcodes.ICONST_1 );
                break;

            case 2:
                mv.visitInsn( Opcodes.ICONST_2 );
                break;

            case 3:
                mv.visitInsn( Opcodes.ICONST_3 );
                break;

            case 4:
                mv.visitInsn( Opcodes.ICONST_4 );
                break;

            case 5:
                mv.visitInsn( Opcodes.ICONST_5 );
                break;

            default:
                // Falls back through the ranges in order: -128 to 127 uses BIPUSH, -32768 to 32767
                // uses SIPUSH, and anything wider goes into the constant pool through LDC. For
                // example, 100 gives BIPUSH 100, 1000 gives SIPUSH 1000 and 40000 gives LDC 40000.
                if ( ( value >= Byte.MIN_VALUE ) && ( value <= Byte.MAX_VALUE ) ) {
                    mv.visitIntInsn( Opcodes.BIPUSH, value );
                } else if ( ( value >= Short.MIN_VALUE ) && ( value <= Short.MAX_VALUE ) ) {
                    mv.visitIntInsn( Opcodes.SIPUSH, value );
                } else {
                    mv.visitLdcInsn( value );
                }

                break;
        }
    }

    /**
     * Visits a method body made of NOPs followed by an empty return, keeping line numbers and locals.
     * Abstract and native methods only get visitEnd.
     *
     * @param mv Method visitor
     * @param access Access flag
     * @param desc Descriptor
     * @param numOfInstructions Number of instructions
     * @param instructionsToLines Line numbers keyed by instruction index
     * @param locals Names and descriptors of the locals
     */
    public static void visitMethodAsNops( MethodVisitor mv, int access, String desc,
                                          int numOfInstructions, Map<Integer, Integer> instructionsToLines,
                                          List<Pair<String, String>> locals ) {
        // Abstract and native methods have no code, so they get no instructions, locals or maxs.
        // The masked value equals the flag itself: 1024 for ACC_ABSTRACT here and 256 for
        // ACC_NATIVE below.
        if ( ( access & Opcodes.ACC_ABSTRACT ) == 1024 ) {
            mv.visitEnd();
            return;
        }

        if ( ( access & Opcodes.ACC_NATIVE ) == 256 ) {
            mv.visitEnd();
            return;
        }

        //End and Start Labels
        Label start = new Label();
        // Every local is given the range from start to end, so each one covers all the NOPs but
        // not the return emitted later.
        Label end = new Label();

        //Visit the Start Label
        mv.visitLabel( start );

        //Emit a NOP for each instruction, with its line number where there is one
        for ( int i = 0; i < numOfInstructions - 1; i++ ) {
            // Only indices 0 to numOfInstructions - 2 become NOPs. The last index belongs to the
            // return emitted after the locals, and its line number is attached separately below.
            // Indices missing from the map get no line label.
            if ( instructionsToLines.containsKey( i ) ) {
                Label lineLabel = new Label();
                mv.visitLabel( lineLabel );
                mv.visitLineNumber( instructionsToLines.get( i ), lineLabel );
            }

            mv.visitInsn( Opcodes.NOP );
        }

        //Visit the End and visit the local variables with their names and descriptors.
        mv.visitLabel( end );

        int currentLocalNum = 0;

        for ( Pair<String, String> local : locals ) {
            mv.visitLocalVariable( local.getFirst(), local.getSecond(), null, start, end, currentLocalNum );
            currentLocalNum += primitiveDescSize( local.getSecond() );
        }

        //Visit the last line number
        if ( instructionsToLines.containsKey( numOfInstructions - 1 ) ) {
            // This label comes after the end label, so the last line number covers only the return
            // instruction.
            Label lineLabel = new Label();
            mv.visitLabel( lineLabel );
            mv.visitLineNumber( instructionsToLines.get( numOfInstructions - 1 ), lineLabel );
        }

        //find the correct return and add a stack size
        int stackSize = visitEmptyReturn( mv, desc );

        //Visit Max and End
        mv.visitMaxs( stackSize, currentLocalNum );
        mv.visitEnd();
    }

    /**
     * Returns the number of local slots a descriptor takes.
     *
     * @param desc Descriptor
     * @return 2 for double and long, 1 otherwise
     */
    public static int primitiveDescSize( String desc ) {
        // Only the exact descriptors D and J count as wide. Array descriptors such as [J and
        // object descriptors take one slot.
        if ( desc.equals( "D" ) || desc.equals( "J" ) ) {
            return 2;
        }

        return 1;
    }

    /**
     * Visits a return of the default value for the return type of the descriptor.
     *
     * @param mv Method visitor
     * @param desc Method descriptor
     * @return Stack size needed by the return
     */
    public static int visitEmptyReturn( MethodVisitor mv, String desc ) {
        // desc is read as a method descriptor. For example, (I)J makes this method emit LCONST_0
        // and LRETURN and return 2.
        Type retType = Type.getReturnType( desc );

        // The returned value is the operand stack depth the default value needs: 2 for long and
        // double, 1 for other non-void values and 0 for void. Any other sort reaches the default
        // branch and throws.
        switch ( retType.getSort() ) {
            case Type.VOID:
                mv.visitInsn( Opcodes.RETURN );
                return 0;

            case Type.INT:
            case Type.SHORT:
            case Type.BYTE:
            case Type.BOOLEAN:
            case Type.CHAR:
                mv.visitInsn( Opcodes.ICONST_0 );
                mv.visitInsn( Opcodes.IRETURN );
                return 1;

            case Type.FLOAT:
                mv.visitInsn( Opcodes.FCONST_0 );
                mv.visitInsn( Opcodes.FRETURN );
                return 1;

            case Type.LONG:
                mv.visitInsn( Opcodes.LCONST_0 );
                mv.visitInsn( Opcodes.LRETURN );
                return 2;

            case Type.DOUBLE:
                mv.visitInsn( Opcodes.DCONST_0 );
                mv.visitInsn( Opcodes.DRETURN );
                return 2;

            case Type.ARRAY:
            case Type.OBJECT:
                mv.visitInsn( Opcodes.ACONST_NULL );
                mv.visitInsn( Opcodes.ARETURN );
                return 1;

            default:
                throw new IllegalStateException( "Illegal Type " + retType );
        }
    }

    /**
     * Creates a new ClassNode in the format of a byte array.
     *
     * @param classNode ASM ClassNode.
     * @return ClassNode in the for of a byte array.
     */
    public static byte[] classNodeToBytes( ClassNode classNode ) {
        // Flag 0 turns off COMPUTE_MAXS and COMPUTE_FRAMES, so the max stack, max locals and
        // frames already in the node are written unchanged and must be correct.
        ClassWriter classWriter = new ClassWriter( 0 );
        classNode.accept( classWriter );
        byte[] classBytes = classWriter.toByteArray();
        return classBytes;
    }

    /**
     * Creates a new ClassNode from the byte array.
     *
     * @param classBytes Byte array that represents an ASM ClassNode.
     * @return New ClassNode.
     */
    public static ClassNode classBytesToNode( byte[] classBytes ) {
        // Parsing flags 0 keep code, frames and debug information, so line numbers and local
        // variable tables are present in the node.
        ClassReader classReader = new ClassReader( classBytes );
        ClassNode classNode = new ClassNode( Opcodes.ASM9 );
        classReader.accept( classNode, 0 );
        return classNode;
    }

    /**
     * Gets an iterable instruction list.
     *
     * @param insnList ASM instruction list.
     * @return Instruction node as an iterable list.
     */
    public static List<AbstractInsnNode> getIterableInsnList( InsnList insnList ) {
        // Builds a new list of the same node references. Later insertions into or removals from
        // insnList are not reflected, but the nodes themselves are shared.
        List<AbstractInsnNode> result = Lists.newArrayList();

        for ( int i = 0; i < insnList.size(); i++ ) {
            result.add( insnList.get( i ) );
        }

        return result;
    }

    /**
     * Gets the nodes that are not skipped as an iterable list.  See {@link #isSkipNode} for what nodes are skipped.
     *
     * @param methodNode Method node.
     * @return Nodes that are not skipped.
     */
    public static List<AbstractInsnNode> getNonSkipInsns( MethodNode methodNode ) {
        // A node's position in this list is the instruction index used by getInsnNodeAt with line
        // numbers skipped and by getLocalVarsAtInsnIndex.
        List<AbstractInsnNode> result = Lists.newArrayList();

        for ( int i = 0; i < methodNode.instructions.size(); i++ ) {
            AbstractInsnNode insnNode = methodNode.instructions.get( i );

            if ( !isSkipNode( insnNode ) ) {
                result.add( insnNode );
            }
        }

        return result;
    }

    /**
     * Returns true if the node is a label, a frame or a line number node.
     *
     * @param insnNode Instruction node.
     * @return True if the node is a Label, line, or a Frame.
     */
    public static boolean isSkipNode( AbstractInsnNode insnNode ) {
        // Line number nodes are skipped by default.
        return isSkipNode( insnNode, true );
    }

    /**
     * Returns true if the opcode represents a label, a line number node, or a frame.
     *
     * @param insnNode Instruction node.
     * @param includeLineNumber Whether to skip line number nodes as well.
     * @return True if the instruction is a label, frame or line.
     */
    public static boolean isSkipNode( AbstractInsnNode insnNode, boolean includeLineNumber ) {
        // Labels, frames and line numbers produce no bytecode of their own, so skipping them
        // leaves indices counted over real instructions only.
        return insnNode instanceof LabelNode ||
                insnNode instanceof FrameNode ||
                ( includeLineNumber && insnNode instanceof LineNumberNode );
    }

    /**
     * Returns true if the instruction is a return instruction.
     *
     * @param instNode Instruction node.
     * @return True if the instruction is a return instruction.
     */
    public static boolean isReturnInst( AbstractInsnNode instNode ) {
        // Every return opcode is a zero-operand InsnNode, so any other node type is rejected
        // before its opcode is read.
        if ( !( instNode instanceof InsnNode ) ) {
            return false;
        }

        int opCode = instNode.getOpcode();

        switch ( opCode ) {
            case Opcodes.ARETURN:
            case Opcodes.IRETURN:
            case Opcodes.LRETURN:
            case Opcodes.FRETURN:
            case Opcodes.DRETURN:
            case Opcodes.RETURN:
                return true;
        }

        return false;
    }

    /**
     * Gets the instruction node at the given index.
     *
     * @param insnList List of instruction nodes that are iterable.
     * @param index Index to get the instruction from.
     * @param skipFilter Filter that handles the instruction nodes that we should skip.
     * @return Instruction node at the index.
     */
    public static AbstractInsnNode getInsnNodeAt( Iterable<AbstractInsnNode> insnList, int index,
                                                  Filter<AbstractInsnNode> skipFilter ) {
        // curIndex counts only nodes that the filter does not skip; passing the filter means being
        // skipped. For example, in Label, LineNumber, ILOAD, IRETURN with labels and lines
        // skipped, index 1 gives IRETURN.
        int curIndex = 0;

        for ( AbstractInsnNode insnNode : insnList ) {
            if ( skipFilter.passes( insnNode ) ) {
                continue;
            }

            if ( curIndex == index ) {
                return insnNode;
            }

            ++curIndex;
        }

        // Reached when index is negative or not less than the number of non-skipped nodes, and the
        // message reports that count.
        throw new IllegalStateException( "Instruction index not found: " + Integer.toString( index ) +
                ". non skipped insn count: " + Integer.toString( curIndex ) );
    }

    /**
     * Gets the instruction node at the given index.
     *
     * @param insnList List of instruction nodes that are iterable.
     * @param index Index to get the instruction from.
     * @param skipLineNumbers True if we should skip line numbers.
     * @return Instruction node at the index.
     */
    public static AbstractInsnNode getInsnNodeAt( Iterable<AbstractInsnNode> insnList, int index,
                                                  boolean skipLineNumbers ) {
        Filter<AbstractInsnNode> skipFilter = new StandardSkipFilter( skipLineNumbers );
        return getInsnNodeAt( insnList, index, skipFilter );
    }

    /**
     * Gets the instruction node at the given index.
     *
     * @param insnList List of instruction nodes
     * @param index Index of the instruction node in the instruction list.
     * @param skipLineNumbers True if we should skip line numbers.
     * @return Instruction node at the index.
     */
    public static AbstractInsnNode getInsnNodeAt( InsnList insnList, int index,
                                                  boolean skipLineNumbers ) {
        // The list is copied first, so each lookup costs time linear in the method size.
        return getInsnNodeAt( getIterableInsnList( insnList ), index, skipLineNumbers );
    }

    /**
     * Gets the instruction node at the given index.
     *
     * @param methodNode Method node from which the instruction node is gotten.
     * @param index Index of the instruction node in the instruction list.
     * @param skipLineNumbers True if we should skip line numbers.
     * @return Instruction node at the index.
     */
    public static AbstractInsnNode getInsnNodeAt( MethodNode methodNode, int index,
                                                  boolean skipLineNumbers ) {
        return getInsnNodeAt( methodNode.instructions, index, skipLineNumbers );
    }

    /**
     * Returns true if this is a binary operation.
     *
     * @param opcode Opcode to be checked if it is a binary operation.
     * @return True if this opcode is a binary operation.
     */
    public static boolean isBinaryOperation( int opcode ) {
        // Two opcode ranges. IADD to DREM covers add, sub, mul, div and rem for all four numeric
        // kinds, and ISHL to LXOR covers shifts and bitwise operations. The unary INEG to DNEG
        // opcodes lie between the two ranges and are excluded.
        return ( opcode >= Opcodes.IADD && opcode <= Opcodes.DREM ) ||
                ( opcode >= Opcodes.ISHL && opcode <= Opcodes.LXOR );
    }

    /**
     * Prints the method node information. This is supposed to be a debugging only utility.
     *
     * @param methodNode Method node which information is to be printed.
     */
    public static void printMethodNode( MethodNode methodNode ) {
        // AnalyzerMethodTextifier prints each label's identity as well, so distinct labels can be
        // told apart.
        Textifier textifier = new AnalyzerMethodTextifier();
        TraceMethodVisitor visitor = new TraceMethodVisitor( textifier );
        methodNode.accept( visitor );
        // The writer wraps System.out and is only flushed, never closed, so System.out stays
        // usable.
        PrintWriter writer = new PrintWriter( System.out );
        textifier.print( writer );
        writer.flush();
    }

    /**
     * Prints that class information.  This should be used for debugging only.
     *
     * @param classBytes Byte array of the class to print.
     */
    public static void printClass( byte[] classBytes ) {
        printClass( classBytes, System.out );
    }

    /**
     * Prints that class information.  This should be used for debugging only.
     *
     * @param classBytes Byte array of the class to print.
     * @param os Output stream to write to.
     */
    public static void printClass( byte[] classBytes, OutputStream os ) {
        ClassReader reader = new ClassReader( classBytes );
        // The PrintWriter is not closed here, so os stays open for the caller.
        TraceClassVisitor tracer = new TraceClassVisitor( new PrintWriter( os ) );
        reader.accept( tracer, 0 );
    }

    /**
     * Returns the size of a descriptor.  Useful for checking the size on the stack the descriptor
     * takes up.
     *
     * @param desc Descriptor to check for the size.
     * @return Size that the descriptor takes on the stack.
     */
    public static int getSizeByDesc( String desc ) {
        return getSizeByType( Type.getType( desc ) );
    }

    /**
     * Returns the size of a type.  Useful for checking the size on the stack the type takes up.
     *
     * @param type Type to check for the size.
     * @return Size that the type takes on the stack.
     */
    public static int getSizeByType( Type type ) {
        return getSizeByTypeSort( type.getSort() );
    }

    /**
     * Returns the size of a sort of a type.
     *
     * @param typeSort Type Sort, see {@link Type#SHORT}
     * @return Size that the type takes on the stack.
     */
    private static int getSizeByTypeSort( int typeSort ) {
        // Only long and double take two slots. Every other sort, including VOID and OBJECT, gives
        // 1.
        return ( typeSort == Type.DOUBLE || typeSort == Type.LONG ) ? 2 : 1;
    }

    /**
     * Returns true if it is an Integer Type.
     *
     * @param type Type to check.
     * @return True if the type is an integer.
     */
    public static boolean isIntegerType( Type type ) {
        int sort = type.getSort();

        // BOOLEAN, CHAR, BYTE and SHORT count as integers because the JVM holds them as int values
        // on the operand stack and in locals.
        return sort == Type.BYTE || sort == Type.INT || sort == Type.BOOLEAN ||
                sort == Type.CHAR || sort == Type.SHORT;
    }

    /**
     * Returns true if the type is a Float Type.
     *
     * @param type Type to check.
     * @return True if the type is a float type.
     */
    public static boolean isFloatType( Type type ) {
        return type.getSort() == Type.FLOAT;
    }

    /**
     * Returns true if the type is a Long Type.
     *
     * @param type Type to check.
     * @return True if the type is a long type.
     */
    public static boolean isLongType( Type type ) {
        return type.getSort() == Type.LONG;
    }

    /**
     * Returns true if the type is a Double Type.
     *
     * @param type Type to check.
     * @return True if the type is a double type.
     */
    public static boolean isDoubleType( Type type ) {
        return type.getSort() == Type.DOUBLE;
    }

    /**
     * Gets the matching method node.
     *
     * @param classNode Class node to get the method node from.
     * @param name Name of the method.
     * @param desc Descriptor of the method.
     * @param mustExist If true, this method will throw an exception if the method does not exist.
     * @return Method node matching the name and descriptor.
     */
    public static MethodNode getMethodNode( ClassNode classNode, String name, String desc,
                                            boolean mustExist ) {
        return getMethodNode( classNode, name, desc, mustExist, LangUtil.naturalComparator() );
    }

    /**
     * Gets a method node.
     *
     * @param classNode Class node to get the method node from.
     * @param name Name of the method.
     * @param desc Method descriptor.
     * @param mustExist If true, throws an exception if a method is not found.
     * @param methodNameComparator Method name comparator.  Useful for an obfuscation package that does renaming.
     * @return Matching method node, or null if none is found and it need not exist.
     */
    public static MethodNode getMethodNode( ClassNode classNode, String name, String desc,
                                            boolean mustExist, Comparator<String> methodNameComparator ) {
        // Null arguments always throw. mustExist governs only the case where no method is found.
        if ( ( classNode == null ) || ( name == null ) || ( desc == null ) ) {
            throw new IllegalArgumentException();
        }

        for ( int i = 0; i < classNode.methods.size(); i++ ) {
            MethodNode methodNode = (MethodNode)classNode.methods.get( i );

            // Names are compared through the comparator, where 0 means a match, while descriptors
            // must be equal exactly. The first match in declaration order is returned.
            if ( ( methodNameComparator.compare( methodNode.name, name ) == 0 ) &&
                    ( methodNode.desc.equals( desc ) ) ) {
                return methodNode;
            }
        }

        if ( mustExist ) {
            throw new IllegalStateException(
                    "Method " + name + " " + desc + " not found in " + classNode.name );
        }

        return null;
    }

    /**
     * Returns a pair object.  The first value is the smallest line number and the second value is the largest line number.
     *
     * @param methodNode Method node to evaluate the line numbers of.
     * @return Pair representing the start and end line numbers, -1 where there are none.
     */
    public static IntPair findMinMaxLineNumbers( MethodNode methodNode ) {
        // These starting values are replaced by any real line number. When the method has no
        // LineNumberNode, both stay unchanged and are turned into -1 below.
        int minLineNumber = Integer.MAX_VALUE;
        int maxLineNumber = Integer.MIN_VALUE;

        for ( int i = 0; i < methodNode.instructions.size(); i++ ) {
            AbstractInsnNode insnNode = methodNode.instructions.get( i );

            if ( insnNode instanceof LineNumberNode ) {
                int lineNumber = ( (LineNumberNode)insnNode ).line;
                minLineNumber = Math.min( minLineNumber, lineNumber );
                maxLineNumber = Math.max( maxLineNumber, lineNumber );
            }
        }

        if ( minLineNumber == Integer.MAX_VALUE ) {
            minLineNumber = -1;
        }

        if ( maxLineNumber == Integer.MIN_VALUE ) {
            maxLineNumber = -1;
        }

        return IntPair.of( minLineNumber, maxLineNumber );
    }

    /**
     * Gets the first local that is not an argument.
     *
     * @param methodNode Method node to get the first non argument local index from.
     * @return Index of the first non argument local.
     */
    public static int getFirstNonArgIndex( MethodNode methodNode ) {
        // Slots are counted as in the local variable table: an instance method's receiver takes
        // slot 0, and long or double arguments take two. For example, an instance method (JD)V
        // uses slots 0, 1-2 and 3-4, giving 5; as a static method it would give 4.
        int result = 0;

        Type[] argumentTypes = Type.getArgumentTypes( methodNode.desc );

        for ( int i = 0; i < argumentTypes.length; i++ ) {
            Type argument = argumentTypes[ i ];
            result += getSizeByType( argument );
        }

        if ( ( methodNode.access & Opcodes.ACC_STATIC ) == 0 ) {
            ++result;
        }

        return result;
    }

    /**
     * Gets the local variables located at an instruction index.
     *
     * @param methodNode Method node that contains the local variables.
     * @param insnIndex Index of the instruction.
     * @return List of local variable nodes.
     */
    public static List<LocalVariableNode> getLocalVarsAtInsnIndex( MethodNode methodNode,
                                                                   int insnIndex ) {
        return getLocalVarsAtInsnIndex( methodNode, insnIndex, true );
    }

    /**
     * Gets the local variables located at an instruction index.
     *
     * @param methodNode    Method node that contains the local variables.
     * @param insnIndex     Index of the instruction.
     * @param includeArguments  If true, the result will include the arguments of the method as well.
     * @return List of local variable nodes.
     */
    public static List<LocalVariableNode> getLocalVarsAtInsnIndex( MethodNode methodNode,
                                                                   int insnIndex,
                                                                   boolean includeArguments ) {
        // The filter works on slot numbers, so with includeArguments false the receiver and
        // argument slots are left out.
        int minLocalIndex;

        if ( includeArguments ) {
            minLocalIndex = 0;
        } else {
            minLocalIndex = getFirstNonArgIndex( methodNode );
        }

        return doGetLocalVarsAtInsnIndex( methodNode, insnIndex, minLocalIndex );
    }

    /**
     * Gets the local variables located at an instruction index
     *
     * @param methodNode Method node.
     * @param insnIndex Index of the instruction node to get the local vars from.
     * @param minLocalIndexToReturn Minimum index at which this code will check for the local variables' start and end positions.
     * @return List of local variable nodes.
     */
    private static List<LocalVariableNode> doGetLocalVarsAtInsnIndex( MethodNode methodNode,
                                                                      int insnIndex,
                                                                      final int minLocalIndexToReturn ) {
        // Without a local variable table, no variable can match.
        if ( methodNode.localVariables == null ) {
            return Collections.emptyList();
        }

        List<LocalVariableNode> result = Lists.newArrayList();

        int index = 0;
        int nonSkipIndex = 0;

        // Finds the raw position of the insnIndex-th real instruction. If insnIndex is out of
        // range, index ends at instructions.size(), no variable passes the end check below, and
        // the result is empty.
        for ( index = 0; index < methodNode.instructions.size(); index++ ) {
            AbstractInsnNode insnNode = methodNode.instructions.get( index );

            if ( !isSkipNode( insnNode ) ) {
                if ( insnIndex == nonSkipIndex ) {
                    break;
                }

                ++nonSkipIndex;
            }
        }

        // Maps each label to its raw position in the list. The range checks below compare raw
        // positions, not instruction indices.
        final TObjectIntHashMap<LabelNode> labelIndices = new TObjectIntHashMap<LabelNode>();

        for ( int i = 0; i < methodNode.instructions.size(); i++ ) {
            AbstractInsnNode insnNode = methodNode.instructions.get( i );

            if ( insnNode instanceof LabelNode ) {
                labelIndices.put( (LabelNode)insnNode, i );
            }
        }

        for ( LocalVariableNode localVar : methodNode.localVariables ) {
            // Slots below the minimum are dropped; this is how arguments are excluded.
            if ( localVar.index < minLocalIndexToReturn ) {
                continue;
            }

            // A missing key gives the map's no-entry value instead of failing, so presence is
            // checked before positions are read.
            if ( !labelIndices.contains( localVar.start ) || !labelIndices.contains( localVar.end ) ) {
                continue;
            }

            int startIndex = labelIndices.get( localVar.start );

            // The scope test includes both ends: the start label must be at or before the
            // instruction and the end label at or after it.
            if ( startIndex > index ) {
                continue;
            }

            int endIndex = labelIndices.get( localVar.end );

            if ( endIndex < index ) {
                continue;
            }

            result.add( localVar );
        }

        return result;
    }

    /**
     * Whether an instruction is fallthrough.
     *
     * @param insnNode Instruction node.
     * @return True if the instruction is a fall through node.
     */
    public static boolean isFallthroughInsn( AbstractInsnNode insnNode ) {
        // Only gotos, returns, throws, RET and switches stop the flow. Conditional jumps count as
        // falling through, and so do labels, frames and line numbers, whose opcode is -1.
        switch ( insnNode.getOpcode() ) {
            case Opcodes.GOTO:
            case Opcodes.ARETURN:
            case Opcodes.IRETURN:
            case Opcodes.LRETURN:
            case Opcodes.FRETURN:
            case Opcodes.DRETURN:
            case Opcodes.RETURN:
            case Opcodes.ATHROW:
            case Opcodes.RET:
            case Opcodes.LOOKUPSWITCH:
            case Opcodes.TABLESWITCH:
                return false;
        }

        return true;
    }

    /**
     * Gets the outer class name.
     *
     * @param classNode Class node.
     * @return Outer class name.
     */
    public static String getOuterClassName( ClassNode classNode ) {
        // The outerClass attribute, which local and anonymous classes carry, takes precedence.
        // Otherwise the InnerClasses entry for this class itself gives the outer name, which may
        // be null. A class with neither gets null.
        if ( classNode.outerClass != null ) {
            return classNode.outerClass;
        }

        if ( classNode.innerClasses != null ) {
            for ( InnerClassNode innerClassNode : classNode.innerClasses ) {
                if ( innerClassNode.name.equals( classNode.name ) ) {
                    return innerClassNode.outerName;
                }
            }
        }

        return null;
    }

    /**
     * Gets the inner classes' name.
     *
     * @param classNode Class node.
     * @return Returns a collection of the inner classes.
     */
    public static Collection<String> getInnerClassesNames( ClassNode classNode ) {
        Collection<String> result = Lists.newArrayList();

        if ( classNode.innerClasses != null ) {
            for ( InnerClassNode innerClassNode : classNode.innerClasses ) {
                // Entries naming another outer class are skipped. Entries with no outerName, such
                // as anonymous or local classes, are kept whichever class they belong to.
                if ( innerClassNode.outerName != null ) {
                    if ( !innerClassNode.outerName.equals( classNode.name ) ) {
                        continue;
                    }
                }

                result.add( innerClassNode.name );
            }
        }

        return result;
    }

    /**
     * Gets all of the labels and line numbers in a method in this method.
     *
     * @param methodNode Method that should be checked for labels and line numbers.
     * @return List of instruction nodes.
     */
    public static List<AbstractInsnNode> collectLabelsAndLineNumberNodes( MethodNode methodNode ) {
        // Keeps instruction order, which getLocalVariableScope relies on when it slices between a
        // variable's start and end labels. A method with null instructions gives an empty list.
        List<AbstractInsnNode> labelsAndLineNumberNodes = Lists.newArrayList();

        if ( methodNode.instructions != null ) {
            for ( int i = 0; i < methodNode.instructions.size(); i++ ) {
                AbstractInsnNode insnNode = methodNode.instructions.get( i );

                if ( ( insnNode instanceof LineNumberNode ) || ( insnNode instanceof LabelNode ) ) {
                    labelsAndLineNumberNodes.add( insnNode );
                }
            }
        }

        return labelsAndLineNumberNodes;
    }

    /**
     * Gets the line number nodes.
     *
     * @param list List of instructions that should be checked.
     * @return Line number nodes.
     */
    private static List<LineNumberNode> cullLineNumbersNodes( List<AbstractInsnNode> list ) {
        List<LineNumberNode> lineNumberNodes = Lists.newArrayList();

        for ( AbstractInsnNode insnNode : list ) {
            if ( insnNode instanceof LineNumberNode ) {
                lineNumberNodes.add( (LineNumberNode)insnNode );
            }
        }

        return lineNumberNodes;
    }

    /**
     * Gets the start and end line number of a local variable.  Uses best guesses to accurately return the best start and end lines.
     *
     * @param labelAndLineNumberNodes All of the labels and the line numbers of the method that the local variable is being requested from.
     * @param startLabelNode Start label of the local variable.
     * @param endLabelNode End label of the local variable.
     * @return A pair of integers that contain the start and end line numbers.
     */
    public static Pair<Integer, Integer> getLocalVariableScope( List<AbstractInsnNode> labelAndLineNumberNodes,
                                                                LabelNode startLabelNode,
                                                                LabelNode endLabelNode ) {
        // Returns (0, 0) when there are no nodes at all.
        if ( CollectionUtil.safeIsEmpty( labelAndLineNumberNodes ) ) {
            return Pair.of( 0, 0 );
        }

        // These defaults apply when a label is not in the list. A missing start label means the
        // slice begins at the first node, and a missing end label means it stops before the last
        // node.
        int fromIndex = 0;
        int toIndex = labelAndLineNumberNodes.size() - 1;

        for ( int i = 0; i < labelAndLineNumberNodes.size(); i++ ) {
            AbstractInsnNode insnNode = labelAndLineNumberNodes.get( i );

            if ( insnNode instanceof LabelNode ) {
                // Labels are matched by identity, so the list and the labels must come from the
                // same MethodNode.
                if ( insnNode == startLabelNode ) {
                    fromIndex = i;
                }

                if ( insnNode == endLabelNode ) {
                    toIndex = i;
                }
            }
        }

        // subList excludes toIndex, so line numbers recorded after the end label fall outside the
        // scope. For example, [L0, line 10, L1, line 12, L2] with start L0 and end L2 gives lines
        // 10 to 12.
        List<AbstractInsnNode> localLabelsAndLines = labelAndLineNumberNodes.subList( fromIndex, toIndex );
        List<LineNumberNode> localLines = cullLineNumbersNodes( localLabelsAndLines );

        // A scope that holds no line number nodes also gives (0, 0).
        if ( CollectionUtil.safeIsEmpty( localLines ) ) {
            return Pair.of( 0, 0 );
        }

        final Comparator<LineNumberNode> lineNumberNodeComparator = new Comparator<LineNumberNode>() {
            @Override
            public int compare( LineNumberNode l1, LineNumberNode l2 ) {
                return Integer.valueOf( l1.line ).compareTo( l2.line );
            }
        };

        // Minimum and maximum are taken by line value, not position, so lines that go backwards
        // within the scope still give the widest range.
        LineNumberNode startLineNumberNode = Collections.min( localLines, lineNumberNodeComparator );
        LineNumberNode endLineNumberNode = Collections.max( localLines, lineNumberNodeComparator );

        return Pair.of( startLineNumberNode.line, endLineNumberNode.line );
    }

}
