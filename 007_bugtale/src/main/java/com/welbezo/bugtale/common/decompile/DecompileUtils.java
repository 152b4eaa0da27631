package com.welbezo.bugtale.common.decompile;

import com.google.common.base.CharMatcher;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.filter.Filter;
import com.welbezo.common.util.string.StringUtil;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Collection;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * 反编译辅助工具
 */
public class DecompileUtils {
    // 整个类都反编译不出来的错误信息
    public static final String TOTAL_DECOMPILATION_INDICATION = "MelveLio could not decompile this class.";
    /**
     * Same message with a leading line-comment marker, so it can be written into generated source
     * text as a comment.
     */
    public static final String TOTAL_DECOMPILATION_COMMENT = "// " + TOTAL_DECOMPILATION_INDICATION;

    /**
     * 生成调用语句时，带空括号
     */
    public static final int WITH_BRACKETS = 1;
    /**
     * 生成调用语句时，不带括号
     */
    public static final int NO_BRACKETS = 2;
    /**
     * 生成调用语句时，只带左括号
     */
    public static final int OPEN_BRACKET = 3;


    public static final String RAW_BYTECODE_PREFIX = "R_";
    public static final String JAR_CLASS_NAME_SEPARATOR = "_";
    public static final String CLASS_PACKAGE = "PCK$$";
    public static final String BASE_CLASS = "BugtaleBase";
    public static final String IDENT_CLASS = "JP";
    // 以下是前缀和后缀
    public static final String CLASS_PREFIX = "CLS_";
    /**
     * Each pair wraps a decimal index in the matching getNew...Name method; index 7 with CLS_ and
     * _C gives CLS_7_C. Several suffixes repeat (_C, _D, _M, _J), so only the prefix tells the
     * kinds apart.
     */
    public static final String CLASS_SUFFIX = "_C";
    public static final String CTOR_PREFIX = "CTR_";
    public static final String CTOR_SUFFIX = "_C";
    public static final String LOCAL_PREFIX = "LOL_";
    public static final String LOCAL_SUFFIX = "_L";
    public static final String FIELD_PREFIX = "FLD_";
    public static final String FIELD_SUFFIX = "_F";
    public static final String DEREF_PREFIX = "DRF_";
    public static final String DEREF_SUFFIX = "_D";
    public static final String FIELD_DECL_PREFIX = "DCL_";
    public static final String FIELD_DECL_SUFFIX = "_D";
    public static final String ASSIGN_PREFIX = "ASG_";
    public static final String ASSIGN_SUFFIX = "_A";
    public static final String GEN_PREFIX = "GEN_";
    public static final String GEN_SUFFIX = "_G";
    public static final String CONST_PREFIX = "CNS_";
    public static final String CONST_SUFFIX = "_T";
    // 空操作名前缀
    public static final String NULL_METHOD = "NULL";

    // 异常捕获语句
    public static final String EXCEPTION_COLLECTION_PREFIX = "EXCOL_";
    public static final String EXCEPTION_COLLECTION_SUFFIX = "_C";
    // 调用方法
    public static final String METHOD_PREFIX = "MTD_";
    public static final String METHOD_SUFFIX = "_M";
    // 方法声明
    public static final String METHOD_PROTO_PREFIX = "PRT_";
    public static final String METHOD_PROTO_SUFFIX = "_M";

    public static final String BINARY_JUMP_PREFIX = "BJP_";
    public static final String BINARY_JUMP_SUFFIX = "_J";
    public static final String UNARY_JUMP_PREFIX = "UJP_";
    public static final String UNARY_JUMP_SUFFIX = "_J";
    public static final String BINARY_OP_PREFIX = "BOP_";
    public static final String BINARY_OP_SUFFIX = "_B";
    // 数值自增
    public static final String INC_OP_PREFIX = "INC_";
    public static final String INC_OP_SUFFIX = "_I";
    // 默认自增描述符
    public static final String DEFAULT_INC_SIG = "()I";
    // 设置行号
    public static final String LINE_NUM_METHOD_NAME = "LN";
    /**
     * JVM method descriptor for one int argument and a void return, as in a call like JP.LN(42).
     */
    public static final String LINE_NUM_METHOD_DESC = "(I)V";
    // 设置行号（异常）
    public static final String EX_LINE_NUM_METHOD_NAME = "LN_EX";
    /**
     * Same shape as LINE_NUM_METHOD_DESC: one int argument, void return.
     */
    public static final String EX_LINE_NUM_METHOD_DESC = "(I)V";
    // 方法开始
    public static final String METHOD_START_METHOD_NAME = "MST";
    /**
     * JVM descriptor for one String argument and a void return.
     */
    public static final String METHOD_START_METHOD_DESC = "(Ljava/lang/String;)V";

    /**
     * Single-character operator; '+' is the same text getBinaryOpStr returns for the four add
     * opcodes.
     */
    public static final char DEFAULT_BIN_OP = '+';
    /**
     * Computed from BASE_CLASS through JavaUtil.toDescriptor and ASM's Type.getType, during class
     * initialization; BASE_TYPE_NAME below is read from it right after.
     */
    public static Type BASE_TYPE = Type.getType(JavaUtil.toDescriptor(BASE_CLASS));
    public static String BASE_TYPE_NAME = BASE_TYPE.getClassName();


    // JP类的调用语句前缀
    public static final String LINE_NUM_INSN = IDENT_CLASS + "." + LINE_NUM_METHOD_NAME + "(";
    /**
     * These end in an open bracket, so argument text can be appended or a generated call found by
     * prefix. LINE_NUM_INSN is "JP.LN(" and EX_LINE_NUM_INSN is "JP.LN_EX(", so a test for
     * "JP.LN(" does not match the exception variant.
     */
    public static final String EX_LINE_NUM_INSN = IDENT_CLASS + "." + EX_LINE_NUM_METHOD_NAME + "(";
    public static final String METHOD_START_INSN = IDENT_CLASS + "." + METHOD_START_METHOD_NAME + "(";


    // 异常标记
    public static final String EXCEPTION_MARKER = "exception_";
    // 自定义函数格式
    public static final String EXCEPTION_FUNCTION_NATIVE_DESC = "()V";
    /**
     * The bare argument list, without the trailing V return letter that
     * EXCEPTION_FUNCTION_NATIVE_DESC carries.
     */
    public static final String EXCEPTION_FUNCTION_DESC = "()";
    // catch结束标记
    public static final String END_CATCH_MARKER = "end_catch_";
    // 单个catch结束标记
    public static final String ONE_END_CATCH_MARKER = "one_end_catch_";
    // catch函数描述
    public static final String CATCH_FUNCTION_NATIVE_DESC = "()V";

    // 异常标记调用语句前缀
    public static final String EXCEPTION_INSN = IDENT_CLASS + "." + EXCEPTION_MARKER;
    /**
     * None of the three marker prefixes "JP.exception_", "JP.end_catch_" and "JP.one_end_catch_"
     * starts with another, so a startsWith test picks exactly one of them.
     */
    public static final String END_CATCH_INSN = IDENT_CLASS + "." + END_CATCH_MARKER;
    public static final String ONE_END_CATCH_INSN = IDENT_CLASS + "." + ONE_END_CATCH_MARKER;

    // 换行转义
    private static final StringBuilder LINE_BREAK_ESCAPE = new StringBuilder();
    // 换行匹配器
    private static final CharMatcher LINE_BREAK_MATCHER;
    /**
     * Two-character text, a backslash followed by t, that replaces a real tab in
     * toPresentableString.
     */
    private static final StringBuilder TAB_BREAK_ESCAPE;
    private static final CharMatcher TAB_BREAK_MATCHER;
    /**
     * Built by getIllegalSymbols in the static block; it only targets characters that are not
     * whitespace.
     */
    private static final CharMatcher ILLEGAL_SYMBOLS_MATCHER;


    /**
     * Boxed constants returned by getConstValue, so every call for a given constant opcode hands
     * back the same object.
     */
    private static Integer INT_MINUS_ONE;
    private static Integer INT_0;
    private static Integer INT_1;
    private static Integer INT_2;
    private static Integer INT_3;
    private static Integer INT_4;
    private static Integer INT_5;
    private static Long LONG_0;
    private static Long LONG_1;
    private static Float FLOAT_0;
    private static Float FLOAT_1;
    private static Float FLOAT_2;
    private static Double DOUBLE_0;
    private static Double DOUBLE_1;

    static {
        // The escape is the two characters backslash and n, so a real newline shows up as visible
        // \n text.
        LINE_BREAK_ESCAPE.append('\\');
        LINE_BREAK_ESCAPE.append('n');
        LINE_BREAK_MATCHER = CharMatcher.is('\n');

        TAB_BREAK_ESCAPE = new StringBuilder();
        TAB_BREAK_ESCAPE.append('\\');
        TAB_BREAK_ESCAPE.append('t');
        TAB_BREAK_MATCHER = CharMatcher.is('\t');
        ILLEGAL_SYMBOLS_MATCHER = getIllegalSymbols();

        // Each value is created once here. getConstValue never builds a new box.
        INT_MINUS_ONE = new Integer(-1);
        INT_0 = new Integer(0);
        INT_1 = new Integer(1);
        INT_2 = new Integer(2);
        INT_3 = new Integer(3);
        INT_4 = new Integer(4);
        INT_5 = new Integer(5);

        LONG_0 = new Long(0);
        LONG_1 = new Long(1);

        FLOAT_0 = new Float(0);
        FLOAT_1 = new Float(1);
        FLOAT_2 = new Float(2);

        DOUBLE_0 = new Double(0);
        DOUBLE_1 = new Double(1);
    }

    /**
     * The or-chain is built first and the trailing and() applies to all of it: a char matches if
     * it is an ISO control, invisible, or in U+FFF0–U+FFFF, and is also not whitespace. So U+0000
     * and U+FFFF match, while '\r' does not because it counts as whitespace.
     */
    private static CharMatcher getIllegalSymbols() {
        return CharMatcher.javaIsoControl()
                .or(CharMatcher.invisible())
                .or(CharMatcher.inRange((char) 0xFFF0, (char) 0xFFFF))
                .and(CharMatcher.whitespace().negate());
    }

    /**
     * true maps to WITH_BRACKETS and false to NO_BRACKETS; this overload never yields the
     * OPEN_BRACKET form.
     */
    public static String getDecompileMethod(String opType, boolean withArgs) {
        if (withArgs) {
            return getDecompileMethod(opType, WITH_BRACKETS);
        } else {
            return getDecompileMethod(opType, NO_BRACKETS);
        }
    }

    /**
     * Builds "JP." plus opType. WITH_BRACKETS adds "()", OPEN_BRACKET adds "(", and any other
     * value, NO_BRACKETS included, adds nothing. ("MST", OPEN_BRACKET) gives "JP.MST(", the same
     * text as METHOD_START_INSN.
     */
    public static String getDecompileMethod(String opType, int withArgs) {
        StringBuilder sb = new StringBuilder(IDENT_CLASS);
        sb.append(".");
        sb.append(opType);
        if (withArgs == WITH_BRACKETS) {
            sb.append("()");
        } else if (withArgs == OPEN_BRACKET) {
            sb.append("(");
        }
        return sb.toString();
    }


    /**
     * 是否为对象类型
     */
    public static boolean isObjectType(Type type) {
        boolean object = type.getSort() == Type.OBJECT;
        // getElementType returns the innermost element type of a multi-dimensional array, so
        // String[][] counts as an object type while int[][] does not.
        boolean objArray = type.getSort() == Type.ARRAY && type.getElementType().getSort() == Type.OBJECT;

        return object || objArray;
    }

    /**
     * 获取新的本地变量名
     *
     * @param localIndex 本地变量索引
     */
    public static String getNewLocalName(int localIndex) {
        // Index 3 gives "LOL_3_L".
        String localName = LOCAL_PREFIX + localIndex + LOCAL_SUFFIX;
        return localName;
    }


    /**
     * 转换成可阅读的字符串（跳过一些特殊字符）
     */
    public static String toPresentableString(String strValue) {
        // Newlines and then tabs become two-character escapes first. The illegal-symbol pass then
        // turns each remaining matching character into '?'. For input a, tab, b, U+0000 the result
        // is a\tb? with a literal backslash.
        String str = LINE_BREAK_MATCHER.replaceFrom(strValue, LINE_BREAK_ESCAPE);
        str = TAB_BREAK_MATCHER.replaceFrom(str, TAB_BREAK_ESCAPE);
        str = ILLEGAL_SYMBOLS_MATCHER.replaceFrom(str, '?');
        return str;
    }


    /**
     * 获取新的方法（申明）名称
     */
    public static String getNewDeclarationName(int methodIndex) {
        // Index 5 gives "PRT_5_M".
        String newName = METHOD_PROTO_PREFIX + methodIndex + METHOD_PROTO_SUFFIX;
        return newName;
    }

    /**
     * 获取新的调用方法名
     *
     * @param methodIndex 方法索引
     * @param name        旧的方法名
     */
    public static String getNewInvokeName(int methodIndex, String name) {
        String newName;
        // The JVM names <init> and <clinit>, and the names .ctor and .cctor, keep their text
        // unchanged. Every other name becomes MTD_<index>_M, so methodIndex is used only on that
        // branch; (4, "run") gives "MTD_4_M".
        if (name.equals("<init>")) {
            newName = "<init>";
        } else if (name.equals("<clinit>")) {
            newName = "<clinit>";
        } else if (name.equals(".ctor")) {
            newName = ".ctor";
        } else if (name.equals(".cctor")) {
            newName = ".cctor";
        } else {
            newName = METHOD_PREFIX + methodIndex + METHOD_SUFFIX;
        }
        return newName;
    }


    /**
     * 将FF生成的临时变量名（var1000、var100、var10、var1）统一替换为local
     */
    public static String replaceFFGeneratedVars(String source) {
        StringBuilder builder = new StringBuilder(source);

        // Replacements run longest first. If var1 ran first it would match the start of var10,
        // var100 and var1000 and leave their trailing digits, turning var1000 into local000.
        StringUtil.replace(builder, "var1000", "local");
        StringUtil.replace(builder, "var100", "local");
        StringUtil.replace(builder, "var10", "local");
        StringUtil.replace(builder, "var1", "local");

        String result = builder.toString();
        return result;
    }

    /**
     * 获取方法代码起始行
     */
    public static int getMethodMinNewLineNumber(Collection<DecompileProto.PRawSourceInfoMethodStart> methodStart, Filter<DecompileProto.PRawSourceInfoMethodStart> methodFilter) {
        // Returns the new line of the first entry, in the collection's iteration order, that
        // passes the filter. It does not search for the smallest value.
        for (DecompileProto.PRawSourceInfoMethodStart start : methodStart) {
            if (methodFilter.passes(start)) {
                int newLineNumber = start.getNewLineNumber();
                return newLineNumber;
            }
        }
        // Reached on an empty collection or when no entry passes. A threshold of 0 then lets
        // fillOffsetsMap keep every entry with a non-negative new line.
        return 0;
    }

    /**
     * 构建原始行号到新行号的映射
     */
    public static TIntIntMap buildOffsetsMap(Collection<DecompileProto.PRawSourceInfoOffset> offsets, int methodMinNewLineNumber) {
        TIntIntMap int2IntMap = new TIntIntHashMap();
        fillOffsetsMap(int2IntMap, offsets, methodMinNewLineNumber);
        return int2IntMap;
    }

    /**
     * 填充原始行号到新行号的映射（同一原始行取最小的新行号）
     */
    public static void fillOffsetsMap(TIntIntMap int2IntMap, Collection<DecompileProto.PRawSourceInfoOffset> offsets, int methodMinNewLineNumber) {
        for (DecompileProto.PRawSourceInfoOffset offset : offsets) {
            int newLineNumber = offset.getNewLineNumber();

            if (newLineNumber < methodMinNewLineNumber) {
                continue;
            }

            int originalLineNumber = offset.getOriginalLineNumber();
            // When one original line appears several times, the smallest new line wins. Original
            // 15 seen first with 130 and then with 125 ends up mapped to 125.
            if (!int2IntMap.containsKey(originalLineNumber)) {
                int2IntMap.put(originalLineNumber, newLineNumber);
            } else {
                int existingNewLineNumber = int2IntMap.get(originalLineNumber);
                int minNewLineNumber = Math.min(newLineNumber, existingNewLineNumber);
                int2IntMap.put(originalLineNumber, minNewLineNumber);
            }
        }
    }

    /**
     * 修复方法节点的行号（没有映射的行号节点会被移除）
     */
    public static void fixMethodNodeLineNumbers(final MethodNode mn, TIntIntMap map) {
        // The index advances only when a node is kept. After a removal the next node moves into
        // slot i, and incrementing there would skip it.
        for (int i = 0; i < mn.instructions.size(); ) {
            final AbstractInsnNode insn = mn.instructions.get(i);
            if (!(insn instanceof LineNumberNode)) {
                i++;
                continue;
            }

            LineNumberNode lnn = (LineNumberNode) insn;
            int lineNumber = lnn.line;
            int newLineNumber = map.get(lineNumber);
            if (newLineNumber > 0) {
                // 替换为新的行号
                lnn.line = newLineNumber;
                i++;
            } else {
                mn.instructions.remove(insn);
            }
        }
    }

    /**
     * 获取双目运算操作类型
     */
    public static DecompileProto.PBinOpType getBinaryOpType(int opcode) {
        // Groups arithmetic, bitwise and shift opcodes by operand type. Long shifts get their own
        // kind because the JVM pops an int shift count with a long value for them. Float and
        // double have no bitwise or shift opcodes, and any other opcode returns null.
        switch (opcode) {
            case Opcodes.IADD:
            case Opcodes.ISUB:
            case Opcodes.IMUL:
            case Opcodes.IDIV:
            case Opcodes.IREM:
            case Opcodes.ISHL:
            case Opcodes.IAND:
            case Opcodes.IOR:
            case Opcodes.IXOR:
            case Opcodes.ISHR:
            case Opcodes.IUSHR:
                return DecompileProto.PBinOpType.OP_INT;

            case Opcodes.LADD:
            case Opcodes.LSUB:
            case Opcodes.LMUL:
            case Opcodes.LDIV:
            case Opcodes.LREM:
            case Opcodes.LAND:
            case Opcodes.LOR:
            case Opcodes.LXOR:
                return DecompileProto.PBinOpType.OP_LONG;

            case Opcodes.FADD:
            case Opcodes.FSUB:
            case Opcodes.FMUL:
            case Opcodes.FDIV:
            case Opcodes.FREM:
                return DecompileProto.PBinOpType.OP_FLOAT;

            case Opcodes.DADD:
            case Opcodes.DSUB:
            case Opcodes.DMUL:
            case Opcodes.DDIV:
            case Opcodes.DREM:
                return DecompileProto.PBinOpType.OP_DOUBLE;

            case Opcodes.LSHL:
            case Opcodes.LSHR:
            case Opcodes.LUSHR:
                return DecompileProto.PBinOpType.OP_LONG_SHIFT;

            default:
                return null;
        }
    }

    /**
     * 获取比较操作
     */
    public static String getCompareOpStr(int opCode, boolean negate) {
        String opStr = null;

        // Only the 16 conditional jump opcodes reach handleCondition. Any other opcode, GOTO for
        // example, throws with its numeric value as the message.
        switch (opCode) {
            case Opcodes.IFEQ:
            case Opcodes.IFNE:
            case Opcodes.IFLT:
            case Opcodes.IFGE:
            case Opcodes.IFGT:
            case Opcodes.IFLE:

            case Opcodes.IF_ICMPEQ:
            case Opcodes.IF_ICMPNE:
            case Opcodes.IF_ICMPLT:
            case Opcodes.IF_ICMPGE:
            case Opcodes.IF_ICMPGT:
            case Opcodes.IF_ICMPLE:

            case Opcodes.IF_ACMPEQ:
            case Opcodes.IF_ACMPNE:

            case Opcodes.IFNULL:
            case Opcodes.IFNONNULL:
                opStr = handleCondition(opCode, negate);
                break;
            default:
                throw new IllegalStateException(String.valueOf(opCode));
        }

        return opStr;
    }


    /**
     * 获取比较操作代表的字符串
     */
    private static String handleCondition(final int opCode, final boolean negate) {
        String opStr = null;
        // negate returns the complementary operator: == and != swap, < swaps with >=, and > swaps
        // with <=. IF_ICMPLT with negate gives ">=". IFNULL and IFNONNULL share the equality
        // cases, and the single-operand IFxx forms compare against zero under JVM rules, so the
        // other operand is supplied elsewhere.
        switch (opCode) {
            case Opcodes.IFEQ:
            case Opcodes.IF_ICMPEQ:
            case Opcodes.IF_ACMPEQ:
            case Opcodes.IFNULL:
                if (negate) {
                    opStr = "!=";
                } else {
                    opStr = "==";
                }
                break;

            case Opcodes.IFNE:
            case Opcodes.IF_ICMPNE:
            case Opcodes.IF_ACMPNE:
            case Opcodes.IFNONNULL:
                if (negate) {
                    opStr = "==";
                } else {
                    opStr = "!=";
                }
                break;

            case Opcodes.IFLT:
            case Opcodes.IF_ICMPLT:
                if (negate) {
                    opStr = ">=";
                } else {
                    opStr = "<";
                }
                break;


            case Opcodes.IFGE:
            case Opcodes.IF_ICMPGE:
                if (negate) {
                    opStr = "<";
                } else {
                    opStr = ">=";
                }
                break;


            case Opcodes.IFGT:
            case Opcodes.IF_ICMPGT:
                if (negate) {
                    opStr = "<=";
                } else {
                    opStr = ">";
                }
                break;


            case Opcodes.IFLE:
            case Opcodes.IF_ICMPLE:
                if (negate) {
                    opStr = ">";
                } else {
                    opStr = "<=";
                }
                break;
        }

        return opStr;
    }


    /**
     * 获取操作字符串描述
     */
    public static String getBinaryOpStr(int opcode) {
        // The symbol is the same for all operand types, and long shifts share their int symbols.
        // Any opcode outside these groups throws with its numeric value, unlike getBinaryOpType,
        // which returns null.
        switch (opcode) {
            case Opcodes.IADD:
            case Opcodes.LADD:
            case Opcodes.FADD:
            case Opcodes.DADD:
                return "+";
            case Opcodes.ISUB:
            case Opcodes.LSUB:
            case Opcodes.FSUB:
            case Opcodes.DSUB:
                return "-";
            case Opcodes.IMUL:
            case Opcodes.LMUL:
            case Opcodes.FMUL:
            case Opcodes.DMUL:
                return "*";
            case Opcodes.IDIV:
            case Opcodes.LDIV:
            case Opcodes.FDIV:
            case Opcodes.DDIV:
                return "/";
            case Opcodes.IREM:
            case Opcodes.LREM:
            case Opcodes.FREM:
            case Opcodes.DREM:
                return "%";
            case Opcodes.ISHL:
            case Opcodes.LSHL:
                return "<<";
            case Opcodes.ISHR:
            case Opcodes.LSHR:
                return ">>";
            case Opcodes.IUSHR:
            case Opcodes.LUSHR:
                return ">>>";
            case Opcodes.IAND:
            case Opcodes.LAND:
                return "&";
            case Opcodes.IOR:
            case Opcodes.LOR:
                return "|";
            case Opcodes.IXOR:
            case Opcodes.LXOR:
                return "^";
            default:
                throw new IllegalStateException(String.valueOf(opcode));
        }
    }

    /**
     * 获取常量描述
     */
    public static String getConstDesc(Object cst) {
        String desc = null;

        // JVM descriptor letters for the four numeric boxes, J being long. Any other object, a
        // String or null among them, yields null.
        if (cst instanceof Integer) {
            desc = "I";
        } else if (cst instanceof Double) {
            desc = "D";
        } else if (cst instanceof Float) {
            desc = "F";
        } else if (cst instanceof Long) {
            desc = "J";
        }

        return desc;
    }

    /**
     * 获取常量值
     */
    public static Object getConstValue(int opCode) {
        Object val = null;

        // Covers only the ICONST, LCONST, FCONST and DCONST opcodes; BIPUSH, LDC and all others
        // give null. Paired with getConstDesc, ICONST_3 gives INT_3 and then "I".
        switch (opCode) {
            case Opcodes.ICONST_M1:
                val = INT_MINUS_ONE;
                break;
            case Opcodes.ICONST_0:
                val = INT_0;
                break;
            case Opcodes.ICONST_1:
                val = INT_1;
                break;
            case Opcodes.ICONST_2:
                val = INT_2;
                break;
            case Opcodes.ICONST_3:
                val = INT_3;
                break;
            case Opcodes.ICONST_4:
                val = INT_4;
                break;
            case Opcodes.ICONST_5:
                val = INT_5;
                break;
            case Opcodes.LCONST_0:
                val = LONG_0;
                break;
            case Opcodes.LCONST_1:
                val = LONG_1;
                break;
            case Opcodes.FCONST_0:
                val = FLOAT_0;
                break;
            case Opcodes.FCONST_1:
                val = FLOAT_1;
                break;
            case Opcodes.FCONST_2:
                val = FLOAT_2;
                break;
            case Opcodes.DCONST_0:
                val = DOUBLE_0;
                break;
            case Opcodes.DCONST_1:
                val = DOUBLE_1;
                break;
            default: {
                val = null;
            }
        }
        return val;
    }


    /**
     * 获取新的属性名
     */
    public static String getNewFieldName(int fieldIndex) {
        // Index 2 gives "FLD_2_F". The getNew...Name methods below follow the same prefix + index
        // + suffix shape.
        String newName = FIELD_PREFIX + String.valueOf(fieldIndex) + FIELD_SUFFIX;
        return newName;
    }

    /**
     * 获取新的常量名
     */
    public static String getNewConstName(int constIndex) {
        String newName = CONST_PREFIX + String.valueOf(constIndex) + CONST_SUFFIX;
        return newName;
    }

    /**
     * 获取赋值语句名
     */
    public static String getNewAssignName(int assignIndex) {
        String newName = ASSIGN_PREFIX + String.valueOf(assignIndex) + ASSIGN_SUFFIX;
        return newName;
    }

    /**
     * 获取构造函数名
     */
    public static String getNewCtorName(int ctorIndex) {
        String newName = CTOR_PREFIX + String.valueOf(ctorIndex) + CTOR_SUFFIX;
        return newName;
    }

    /**
     * 获取反引用名
     */
    public static String getNewDerefName(int derefIndex) {
        String newName = DEREF_PREFIX + String.valueOf(derefIndex) + DEREF_SUFFIX;
        return newName;
    }

    /**
     * 获取声明语句名
     */
    public static String getNewFieldDeclName(int declIndex) {
        String newName = FIELD_DECL_PREFIX + String.valueOf(declIndex) + FIELD_DECL_SUFFIX;
        return newName;
    }

    /**
     * Index 2 gives "GEN_2_G".
     */
    public static String getNewGenParamName(int genIndex) {
        String newName = GEN_PREFIX + String.valueOf(genIndex) + GEN_SUFFIX;
        return newName;
    }

    public static String getNewTypeName(int classIndex) {
        String newName = CLASS_PREFIX + classIndex + CLASS_SUFFIX;
        return newName;
    }

    /**
     * The parameter is only used as the numeric part, for example 1 gives "EXCOL_1_C".
     */
    public static String getNewExceptionCollectionName(int classIndex) {
        String newName = EXCEPTION_COLLECTION_PREFIX + classIndex + EXCEPTION_COLLECTION_SUFFIX;
        return newName;
    }

    /**
     * Index 0 gives "BJP_0_J".
     */
    public static String getBinaryJumpName(int index) {
        String name = BINARY_JUMP_PREFIX + String.valueOf(index) + BINARY_JUMP_SUFFIX;
        return name;
    }

    public static String getBinaryOpName(int index) {
        String name = BINARY_OP_PREFIX + String.valueOf(index) + BINARY_OP_SUFFIX;
        return name;
    }

    public static String getIncOpName(int index) {
        String name = INC_OP_PREFIX + String.valueOf(index) + INC_OP_SUFFIX;
        return name;
    }

    public static String getNullOpName(int index) {
        // Unlike the other builders there is no suffix: index 3 gives "NULL3".
        String name = NULL_METHOD + String.valueOf(index);
        return name;
    }

    public static String getShortName(String fullName) {
        // lastIndexOf gives -1 when there is no dot, so substring(0) returns the whole name.
        // "java.lang.String" gives "String", and "a.b.Outer$Inner" gives "Outer$Inner".
        int dotIndex = fullName.lastIndexOf('.');
        String name = fullName.substring(dotIndex + 1);
        return name;
    }

}
