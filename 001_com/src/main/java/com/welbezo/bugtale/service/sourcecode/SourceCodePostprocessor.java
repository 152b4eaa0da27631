/*
 * Rewrites a class's generated source text by swapping placeholder symbols for readable names,
 * literals and operators, and records where methods, field accesses and locals end up in the
 * rewritten text. The collect pass only feeds every class, method, field, type and generic name
 * through the name converter and keeps no results. execute fills symbolSourceItemsMap with one
 * SymbolProcessor per placeholder, then rebuildSourceCode splices the replacements into
 * outputSource and lets each processor record its position or patch nearby operators. The
 * per-method item lists filled during that splice are then cleaned up by processVarAssignments and
 * packed into the output message. execute appends to outputSource, so each instance is meant for
 * one run.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.google.common.collect.Sets;
import com.welbezo.bugtale.common.decompile.DecompileUtils;
import com.welbezo.common.messages.DecompileProto.PBinOpType;
import com.welbezo.common.messages.DecompileProto.PBinaryOp;
import com.welbezo.common.messages.DecompileProto.PBytecodePreprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PConstData;
import com.welbezo.common.messages.DecompileProto.PConstPoolItem;
import com.welbezo.common.messages.DecompileProto.PConstType;
import com.welbezo.common.messages.DecompileProto.PDeclaredMethod;
import com.welbezo.common.messages.DecompileProto.PDerefType;
import com.welbezo.common.messages.DecompileProto.PFieldItem;
import com.welbezo.common.messages.DecompileProto.PGenericParamKey;
import com.welbezo.common.messages.DecompileProto.PIncOp;
import com.welbezo.common.messages.DecompileProto.PInvokedMethod;
import com.welbezo.common.messages.DecompileProto.PJumpRef;
import com.welbezo.common.messages.DecompileProto.PLocalData;
import com.welbezo.common.messages.DecompileProto.PMemberKey;
import com.welbezo.common.messages.DecompileProto.PMethodType;
import com.welbezo.common.messages.DecompileProto.PSourceCodeItem;
import com.welbezo.common.messages.DecompileProto.PSourceCodeItemType;
import com.welbezo.common.messages.DecompileProto.PSourceCodeLocal;
import com.welbezo.common.messages.DecompileProto.PSourceCodeMethod;
import com.welbezo.common.messages.DecompileProto.PSourceCodePostprocessorClassOutput;
import com.welbezo.common.messages.DecompileProto.PSymbolPosition;
import com.welbezo.common.messages.DecompileProto.PTypeKey;
import com.welbezo.common.messages.DecompileProto.PVarDeref;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.asm.ASMUtil;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.string.StringUtil;

import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceCodePostprocessor {
	private static final Logger logger = LoggerFactory.getLogger(SourceCodePostprocessor.class);

	/**
	 * The first import after the package name gets this prefix and every later one gets
	 * IMPORT_PREFIX. Package "a.b" with imports "x.Y" and "z.W" yields "a.b;\n\nimport
	 * x.Y;\nimport z.W", with the import order following the HashSet.
	 */
	private static final String NEWLINE_IMPORT_PREFIX = ";\n\nimport ";
	private static final String IMPORT_PREFIX = ";\nimport ";
	/**
	 * Written in place of any placeholder that has no registered processor, including placeholders
	 * of methods that getMethodNode could not match.
	 */
	private static final String UNKNOWN_SYMBOL = "_______";
	/**
	 * Types under this prefix are never added to importedPackagesSet.
	 */
	private static final String JAVA_LANG_IMPORT = "java.lang.";

	private final PBytecodePreprocessorClassOutput classInput;
	private final ClassNode classNode;
	private final String jarName, compiledFromExtension, compiledFromFileName, classVersion, decompilerInUse,
			attachedSymbols;
	private final String sourceCode;

	/**
	 * Filled only by rebuildSourceCode. Processors also edit it in place while it is being built,
	 * through replace and append.
	 */
	protected final StringBuilder outputSource;

	/**
	 * Each key is a method's output builder and each value is that method's item list.
	 * RecordLocalSymbolProcessor appends to these lists during rebuildSourceCode, and
	 * processVarAssignments prunes them afterwards.
	 */
	private final Map<PSourceCodeMethod.Builder, List<PSourceCodeItem.Builder>> sourceItemsMap;
	/**
	 * Keys are the placeholder text exactly as it appears in sourceCode. A later put with the same
	 * key replaces the earlier processor, which processImports relies on.
	 */
	private final Map<String, SymbolProcessor> symbolSourceItemsMap;
	/**
	 * A set, so repeated types add one import each. Its HashSet iteration order decides the import
	 * order.
	 */
	private final Set<String> importedPackagesSet;

	/**
	 * Null until collect or execute sets it. Only getConstPoolDescriptor checks for null, so every
	 * other name getter needs it set first.
	 */
	private SimpleStringConverter converter;

	/**
	 * Set by processHeader and read by processMethod for constructor names, so processHeader must
	 * run before processMethods.
	 */
	private String sourceClassName;

	/**
	 * Replaced with a fresh list for each method in processMethod. Processors created for that
	 * method keep a reference to the list current at their creation.
	 */
	private List<PSourceCodeItem.Builder> currMethodItems;
	/**
	 * Positions into the current method's consts, jumps, binary ops and inc ops, advanced in
	 * instruction order. processMethodInstructions resets the first three at the start of each
	 * method.
	 */
	private int methodConstsIndex, methodJumpsIndex, methodBinOpsIndex, methodIncOpsIndex;

	
	
	public SourceCodePostprocessor(final PBytecodePreprocessorClassOutput classInput,
			final ClassNode classNode, final String jarName, final String compiledFromExtension,
			final String compiledFromFileName, final String classVersion, final String attachedSymbols) {
		super();
		this.classInput = classInput;
		this.classNode = classNode;
		this.jarName = jarName;
		this.compiledFromExtension = compiledFromExtension;
		this.compiledFromFileName = compiledFromFileName;
		this.classVersion = classVersion;
		this.decompilerInUse = classInput.getDecompilerInUse();
		this.attachedSymbols = attachedSymbols;
		this.sourceCode = classInput.getSourceCode();
		// Initial capacity of twice the input length only sizes the buffer. Replacements can make
		// the output longer or shorter than the input.
		this.outputSource = new StringBuilder(sourceCode.length() * 2);
		this.sourceItemsMap = new HashMap<>();
		this.symbolSourceItemsMap = new HashMap<>();
		this.importedPackagesSet = new HashSet<>();
		this.currMethodItems = new ArrayList<>();
		this.methodConstsIndex = 0;
		this.methodJumpsIndex = 0;
		this.methodBinOpsIndex = 0;
		this.methodIncOpsIndex = 0;
	}

	
	
	/**
	 * Results are discarded; the calls only pass each declared method's name and descriptor
	 * through the converter.
	 */
	private void collectMethodDeclarations() {
		for (int i = 0; i < classInput.getDeclaredMethodsCount(); i++) {
			final PDeclaredMethod method = classInput.getDeclaredMethods(i);

			final PMemberKey sourceKey = method.getSourceKey();
			getConstPoolMethodName(sourceKey.getNameIndex());
			getConstPoolDescriptor(sourceKey.getDescIndex());
		}
	}

	/**
	 * Every step here only hands names to the converter and builds no processors. The field derefs
	 * of each declared method are fed last.
	 */
	public void collect(final SimpleStringConverter converter) {
		this.converter = converter;
		
		collectHeader();
		collectFields();
		collectGenericTypes();
		collectInvocations();
		collectMethodDeclarations();
		collectTypes();
		
		for (int i = 0; i < classInput.getDeclaredMethodsCount(); i++) {
			final PDeclaredMethod method = classInput.getDeclaredMethods(i);
			collectMethodDerefs(method);
		}
	}
	
	/**
	 * A declared method is processed only if classNode has a method with the converted name and
	 * descriptor. Unmatched methods register no processors, so their placeholders later become
	 * UNKNOWN_SYMBOL.
	 */
	private void processMethods() {
		for (int i = 0; i < classInput.getDeclaredMethodsCount(); i++) {
			final PDeclaredMethod method = classInput.getDeclaredMethods(i);

			// Get original name and descriptor.
			final PMemberKey sourceKey = method.getSourceKey();
			final String methodName = getConstPoolMethodName(sourceKey.getNameIndex());
			final String methodDesc = getConstPoolDescriptor(sourceKey.getDescIndex());
			
			final MethodNode methodNode = getMethodNode(methodName, methodDesc);
			if (methodNode != null) {
				processMethod(method, methodNode, i);
			}
		}
	}

	/**
	 * Order matters here. processHeader sets sourceClassName for processMethods, and processTypes
	 * fills the import set before processImports builds the package entry. Every processor must be
	 * registered before rebuildSourceCode, and processVarAssignments needs the positions that the
	 * rebuild records.
	 */
	public PSourceCodePostprocessorClassOutput execute(final SimpleStringConverter converter) {
		logger.info("Postprocessing decompiled source-code for {} (module ID: {}).", classNode.name, jarName);

		this.converter = converter;
		
		processHeader();
		processTypes();
		processGenericTypes();
		processFields();
		processMethods();
		processInvocations();
		processImports();
		try {
			rebuildSourceCode();
		} catch (final Exception e) {
			logger.error("Error rebuilding decompiled source-code for class {} after postprocessing.",
					classNode.name, e);
			throw new IllegalStateException(e);
		}

		// Runs after the rebuild because LOCAL_DEREF items and assignment positions exist only
		// once processors have seen their place in outputSource.
		processVarAssignments();

		final PSourceCodePostprocessorClassOutput.Builder resultBuilder = PSourceCodePostprocessorClassOutput.newBuilder();

		// Collect method outputs.
		for (final Map.Entry<PSourceCodeMethod.Builder, List<PSourceCodeItem.Builder>> entry : sourceItemsMap.entrySet()) {
			final PSourceCodeMethod.Builder methodOutput = entry.getKey();
			final List<PSourceCodeItem.Builder> methodItems = entry.getValue();
			// Items are added after the rebuild, so the positions they carry are final.
			for (final PSourceCodeItem.Builder item : methodItems) {
				methodOutput.addItems(item);
			}
			
			resultBuilder.addMethods(methodOutput);
		}

		// Attach class metadata.
		resultBuilder.setClassName(classNode.name);
		resultBuilder.setJarName(jarName);
		resultBuilder.setSourceCode(outputSource.toString());
		resultBuilder.setSanitizedClassName(classInput.getClassName());
		resultBuilder.setClassChecksum(classInput.getClassChecksum());
		resultBuilder.setSourceFileExtension(".java");
		resultBuilder.setCompiledFromExtension(compiledFromExtension);
		resultBuilder.setCompiledFromFileName(compiledFromFileName);
		resultBuilder.setClassVersion(classVersion);
		resultBuilder.setDecompilerInUse(decompilerInUse);

		// Attached symbols, if any.
		resultBuilder.setIsAttached(false);
		resultBuilder.setAttachedSymbols(attachedSymbols);

		final PSourceCodePostprocessorClassOutput result = resultBuilder.build();

		return result;
	}

	
	
	/**
	 * Accepts the JVM conditional branch range IFEQ through IF_ACMPNE (153 to 166) plus IFNULL and
	 * IFNONNULL (198, 199). GOTO, JSR and switch opcodes therefore return false.
	 */
	private static boolean isCompareInsn(final JumpInsnNode jumpInsn) {
		final boolean isCompare = jumpInsn.getOpcode() >= Opcodes.IFEQ && jumpInsn.getOpcode() <= Opcodes.IF_ACMPNE;
		final boolean isNullCheck = jumpInsn.getOpcode() >= Opcodes.IFNULL && jumpInsn.getOpcode() <= Opcodes.IFNONNULL;

		return isCompare || isNullCheck;
	}

	/**
	 * Text appended right after a patched comparison operator. Types 1 and 4 add nothing, type 2
	 * adds "false" for a boolean jump and "0" otherwise, and type 3 adds "null". Any other type
	 * number throws.
	 */
	protected static String getJumpValue(final PJumpRef jump) {
		final String jumpValue;
		switch (jump.getType().getNumber()) {
			case 1:
			case 4:
				jumpValue = "";
				break;
			case 2:
				if (jump.getIsBool()) {
					jumpValue = "false";
				} else {
					jumpValue = "0";
				}
				
				break;
			case 3:
				jumpValue = "null";
				break;
			default:
				throw new IllegalStateException(jump.toString());
		}
		return jumpValue;
	}

	/**
	 * Linear scan that returns the first method whose name and descriptor both match. It returns
	 * null when none does.
	 */
	private MethodNode getMethodNode(final String name, final String desc) {
		for (int i = 0; i < classNode.methods.size(); i++) {
			final MethodNode method = (MethodNode) classNode.methods.get(i);
			if (LangUtil.equals(method.name, name) && LangUtil.equals(method.desc, desc)) {
				return method;
			}
		}

		return null;
	}

	
	
	/**
	 * Index and length are absolute in outputSource. When newStr has a different length, all text
	 * after index shifts, so positions recorded beyond index would no longer match.
	 */
	protected void replace(final String newStr, final int index, final int oldSize) {
		outputSource.replace(index, index + oldSize, newStr);
	}
	
	/**
	 * Pairs each local-variable-table entry with the local data for the same slot, in order of
	 * occurrence. For example, if slot 2 appears twice in the table, the first entry pairs with
	 * occurrence 0 and the second with occurrence 1. The per-slot counter below tracks which
	 * occurrence comes next.
	 */
	private void processMethodLocals(final PDeclaredMethod method, final MethodNode methodNode) {
		if (methodNode.localVariables == null) {
			return;
		}
		
		// Maps between original index, and expected occurrence count.
		final TIntIntHashMap map = new TIntIntHashMap();

		for (int i = 0; i < methodNode.localVariables.size(); i++) {
			final LocalVariableNode localVar = (LocalVariableNode) methodNode.localVariables.get(i);

			// Search in data for a match.
			for (int j = 0; j < method.getLocalsCount(); j++) {
				final PLocalData localData = method.getLocals(j);
				// A slot match alone is not enough; the inner loop keeps scanning until the
				// occurrence also matches.
				if (localData.getVarIndex() == localVar.index) { // Match - ensure that same occurence as well.
					int lastOccurrence;
					if (map.containsKey(localVar.index)) {
						lastOccurrence = map.get(localVar.index);
					} else {
						lastOccurrence = 0;
					}

					final int occurrence = localData.getOccurrence();
					if (occurrence == lastOccurrence) {
						// Map the replacement name to the local's source name.
						final String sourceName = localVar.name;
						final String keyName = DecompileUtils.getNewLocalName(localData.getIndexID());
						final RecordLocalSymbolProcessor recordedLocal = new RecordLocalSymbolProcessor(sourceName,
								localVar.index, occurrence, currMethodItems);
						// The placeholder name for this local is replaced by its table name, and
						// each appearance records a LOCAL_DEREF item in the current method's list.
						symbolSourceItemsMap.put(keyName, recordedLocal);

						// Update to next occurrence.
						map.put(localVar.index, ++lastOccurrence);
						break;
					}
				}
			}
		}
	}

	/**
	 * Types 1 and 4 use the binary jump name without brackets, type 2 uses the same name with
	 * brackets, and type 3 uses the null-op name with brackets. Any other type throws.
	 */
	private void processJump(final JumpInsnNode jumpNode, final PJumpRef jump) {
		final int opcode = jumpNode.getOpcode();

		final boolean brackets;
		final String methodName;

		switch (jump.getType().getNumber()) {
			case 1:
			case 4:
				methodName = DecompileUtils.getBinaryJumpName(jump.getJumpID());
				brackets = false;
				break;
			case 2:
				brackets = true;
				methodName = DecompileUtils.getBinaryJumpName(jump.getJumpID());
				break;
			case 3:
				methodName = DecompileUtils.getNullOpName(jump.getJumpID());
				brackets = true;
				break;
			default:
				throw new IllegalStateException(jump.toString());
		}

		final String jumpName = DecompileUtils.getDecompileMethod(methodName, brackets);
		// The empty replacement removes the placeholder from the text. The processor then rewrites
		// the comparison operator before it and appends the jump value.
		symbolSourceItemsMap.put(jumpName, new JumpSymbolProcessor("", jump, opcode));
	}

	/**
	 * Claims only conditional compare jumps. A true result stops processMethodInstructions from
	 * trying binary and inc ops on the same instruction.
	 */
	private boolean processMethodJump(final PDeclaredMethod method, final AbstractInsnNode insnNode,
			final boolean isSkipping) {
		if (!(insnNode instanceof JumpInsnNode)) {
			return false;
		}

		final JumpInsnNode jumpNode = (JumpInsnNode) insnNode;
		if (!isCompareInsn(jumpNode)) {
			return false;
		}

		// Retrieve corresponding jump object from data.
		PJumpRef jump = null;
		// Looks for the jump whose jumpIndex equals the running counter.
		for (int j = 0; j < method.getJumpsCount(); j++) {
			jump = method.getJumps(j);
			if (jump.getJumpIndex() == methodJumpsIndex) {
				break;
			}
		}

		// jump stays null only when the method has no jumps at all.
		if (jump == null) {
			throw new IllegalStateException("Could not find jump " + methodJumpsIndex);
		}

		// Skipped instructions claim the instruction but neither register a processor nor advance
		// the jump counter.
		if (!isSkipping) {
			processJump(jumpNode, jump);
			methodJumpsIndex++;
		}

		return true;
	}

	/**
	 * Claims any opcode that the helper maps to a binary op type. Unlike jumps and constants, the
	 * counter advances here even for skipped instructions.
	 */
	private boolean processMethodBinOp(final PDeclaredMethod method, final AbstractInsnNode insnNode,
			final boolean isSkipping) {
		final PBinOpType opType = DecompileUtils.getBinaryOpType(insnNode.getOpcode());
		if (opType == null) {
			return false;
		}

		// Retrieve corresponding binary operator object from data.
		PBinaryOp op = null;
		// Looks for the op whose opIndex equals the running counter.
		for (int j = 0; j < method.getBinOpsCount(); j++) {
			op = method.getBinOps(j);
			if (op.getOpIndex() == methodBinOpsIndex) {
				break;
			}
		}

		if (!isSkipping) {
			if (op == null) {
				throw new IllegalStateException("Could not find binary op " + methodBinOpsIndex);
			}

			final String binOpName = DecompileUtils.getDecompileMethod(DecompileUtils.getBinaryOpName(op.getOpID()), false);
			symbolSourceItemsMap.put(binOpName, new BinOpSymbolProcessor("", op, insnNode));
		}

		methodBinOpsIndex++;

		return true;
	}

	/**
	 * Claims IINC instructions. Its data entry must match both the instruction's local slot and
	 * the running counter as op id.
	 */
	private boolean processMethodIncOp(final PDeclaredMethod method, final AbstractInsnNode insnNode,
			final boolean isSkipping) {
		if (insnNode.getOpcode() != Opcodes.IINC) {
			return false;
		}

		final IincInsnNode iincNode = (IincInsnNode) insnNode;

		// Retrieve corresponding increment operator object from data.
		PIncOp op = null;
		for (int j = 0; j < method.getIncOpsCount(); j++) {
			op = method.getIncOps(j);
			if (op.getLocalVarIndex() == iincNode.var && op.getOpId() == methodIncOpsIndex) {
				break;
			}
		}

		if (op == null) {
			throw new IllegalStateException("Could not find iinc op " + methodIncOpsIndex);
		}

		if (!isSkipping) {
			final String incOpName = DecompileUtils.getDecompileMethod(DecompileUtils.getIncOpName(op.getOpId()),
					true);
			// The replacement is the increment amount from the instruction. For example, an IINC
			// of -1 on a slot yields the text "-1".
			symbolSourceItemsMap.put(incOpName, new SymbolProcessor(String.valueOf(iincNode.incr)));
		}

		methodIncOpsIndex++;

		return true;
	}

	/**
	 * Returns the string of a constant-pool entry. It throws IllegalArgumentException when the
	 * index is outside the pool or the entry is not of type STRING.
	 */
	private String internalGetStr(final int index) {
		// Test to ensure index is valid and contains a string of chars.
		if (index >= 0 && index < classInput.getConstPoolCount()) {
			final PConstPoolItem item = classInput.getConstPool(index);
			if (!item.getType().equals(PConstType.STRING)) {
				throw new IllegalArgumentException(index + " is a" + item.toString());
			}

			final String result = item.getStringValue();

			return result;
		}

		throw new IllegalArgumentException(index + " out of bounds");
	}
	
	/**
	 * Object and array types have their class name passed through the converter, then get rebuilt
	 * as a type. Primitive types are returned unchanged.
	 */
	private Type getOriginalType(final Type type) {
		final Type result;
		
		if (DecompileUtils.isObjectType(type)) { // Convert obfuscated class name into source class name.
			final String typeClassName;
			
			if (type.getSort() == Type.ARRAY) {
				typeClassName = type.getElementType().getClassName();
			} else {
				typeClassName = type.getClassName();
			}
			
			final String internalClassName = JavaUtil.toInternalClassName(typeClassName);
			final String originalClassName = converter.convertClassName(internalClassName);
			String className = JavaUtil.toQualifiedClassName(originalClassName);
			className = JavaUtil.toDescriptor(className);
			
			// Handle array objects.
			if (type.getSort() == Type.ARRAY) { // Add as many brackets to depth level.
				// Re-adds one '[' per dimension. A two-dimensional array of a converted class
				// becomes "[[" followed by the class descriptor.
				for (int i = 0; i < type.getDimensions(); i++) {
					className = "[" + className;
				}
			}
			
			result = Type.getType(className);
		} else { // Untouched type (pointing to either a primitive or 3rd party object).
			result = type;
		}
		
		return result;
	}
	
	/**
	 * Converts every class in a method descriptor, both return and parameters. For example,
	 * "(La;I)La;" has both "a" types converted while "I" stays as it is.
	 */
	private String getConstPoolDescriptor(final int index) {
		if (converter == null) { // Fast return without conversion.
			return internalGetStr(index);
		}
		
		final String methodDesc = internalGetStr(index);

		// Obtain original return type.
		final Type returnType = Type.getReturnType(methodDesc);
		final Type newReturnType = getOriginalType(returnType);
		
		// Obtain original parameter types.
		final Type[] params = Type.getArgumentTypes(methodDesc);
		final Type[] newParams = new Type[params.length];
		for (int i = 0; i < params.length; i++) {
			final Type param = params[i];
			final Type newParam = getOriginalType(param);
			newParams[i] = newParam;
		}

		final String result = Type.getMethodDescriptor(newReturnType, newParams);

		return result;
	}

	/**
	 * One reserved name skips the converter and is returned as its internal form.
	 */
	private String getConstPoolClassName(final int index) {
		// Obtain encoded class name.
		final String qualifiedClassName = internalGetStr(index);
		final String internalClassName = JavaUtil.toInternalClassName(qualifiedClassName);

		if (internalClassName.equals("BugtaleBase")) {
			return internalClassName;
		}

		// Convert obfuscated name to orignal.
		final String originalClassName = converter.convertClassName(internalClassName);

		return originalClassName;
	}

	private String getConstPoolMethodName(final int index) {
		final String methodName = internalGetStr(index);
		final String originalMethodName = converter.convertMethodName(methodName);
		
		return originalMethodName;
	}

	private String getConstPoolFieldName(final int index) {
		final String fieldName = internalGetStr(index);
		final String originalFieldName = converter.convertFieldName(fieldName);
		return originalFieldName;
	}

	private String getConstPoolGenericName(final int index) {
		final String typeName = internalGetStr(index);
		final String originalTypeName = converter.convertClassName(typeName);
		return originalTypeName;
	}

	
	
	/**
	 * Records a LOCAL_ASSIGN item whose position and name are still empty. The
	 * DerefSymbolProcessor fills in the position during the rebuild, and processVarAssignments
	 * later copies in the span, name and occurrence of the nearest local read.
	 */
	private void processMethodAssignment(final PVarDeref assign) {
		final int assignIndex = assign.getDerefID();

		final PSourceCodeItem.Builder sourceItem = PSourceCodeItem.newBuilder();

		final String assignName = DecompileUtils.getDecompileMethod(DecompileUtils.getNewAssignName(assignIndex), 3);
		symbolSourceItemsMap.put(assignName, new DerefSymbolProcessor("", sourceItem));

		sourceItem.setType(PSourceCodeItemType.LOCAL_ASSIGN);
		sourceItem.setVarIndex(assign.getVarIndex());

		// Placeholder start, overwritten once the assignment placeholder is met in the text.
		sourceItem.setExpStart(0);
		currMethodItems.add(sourceItem);
	}

	/**
	 * Converter feeding only; local stores are skipped because they carry no field key.
	 */
	private void collectMethodDerefs(final PDeclaredMethod method) {
		for (int i = 0; i < method.getVarDerefCount(); i++) {
			final PVarDeref deref = method.getVarDeref(i);

			if (deref.getType() != PDerefType.LOCAL_SET) {
				final PMemberKey sourceField = deref.getSourceField();
				getConstPoolFieldName(sourceField.getNameIndex());
				getConstPoolClassName(sourceField.getOwnerIndex());
				getConstPoolFieldName(sourceField.getNameIndex());
			}
		}
	}

	/**
	 * Three-way result: true when the instruction at incDecIndex is an add, false when it is a
	 * subtract, and null when there is no index, no instruction or another opcode.
	 */
	private Boolean isIncDeref(final MethodNode methodNode, final PVarDeref deref) {
		if (!deref.hasIncDecIndex()) {
			return null;
		}

		final AbstractInsnNode insn = ASMUtil.getInsnNodeAt(methodNode, deref.getIncDecIndex(), true);
		if (insn == null) {
			return null;
		}

		if (insn.getOpcode() == Opcodes.IADD || insn.getOpcode() == Opcodes.LADD
				|| insn.getOpcode() == Opcodes.DADD || insn.getOpcode() == Opcodes.FADD) {
			return true;
		} else if (insn.getOpcode() == Opcodes.ISUB || insn.getOpcode() == Opcodes.LSUB
				|| insn.getOpcode() == Opcodes.DSUB || insn.getOpcode() == Opcodes.FSUB) {
			return false;
		} else {
			return null;
		}
	}

	/**
	 * Registers the field's converted name under the deref placeholder. An add or subtract at
	 * incDecIndex turns the replacement into "name++" or "name--".
	 */
	private PSourceCodeItem.Builder processFieldDeref(final MethodNode methodNode, final PVarDeref deref) {
		final PMemberKey sourceField = deref.getSourceField();

		// Use deref ID as lookup in DecompileUtils.
		final int derefIndex = deref.getDerefID();
		final String newDerefName = DecompileUtils.getNewDerefName(derefIndex);

		final PSourceCodeItem.Builder sourceItem = PSourceCodeItem.newBuilder();

		final String fieldName = getConstPoolFieldName(sourceField.getNameIndex());
		final Boolean isIncOp = isIncDeref(methodNode, deref);

		final DerefSymbolProcessor processor;
		if (isIncOp != null) {
			processor = new FieldIncDecSymbolProcessor(fieldName, sourceItem, isIncOp);
		} else {
			processor = new DerefSymbolProcessor(fieldName, sourceItem);
		}

		symbolSourceItemsMap.put(newDerefName, processor);
		
		return sourceItem;
	}
	
	/**
	 * FIELD_GET becomes FIELD_DEREF, and every other non-local deref type becomes FIELD_ASSIGN.
	 * The start is a placeholder that the registered processor overwrites.
	 */
	private void addFieldOutputItem(final PVarDeref deref, final PSourceCodeItem.Builder sourceItem) {
		final PMemberKey sourceField = deref.getSourceField();

		// Record new item into output format.
		if (deref.getType() == PDerefType.FIELD_GET) {
			sourceItem.setType(PSourceCodeItemType.FIELD_DEREF);
		} else {
			sourceItem.setType(PSourceCodeItemType.FIELD_ASSIGN);
		}

		sourceItem.setVarIndex(deref.getVarIndex());

		sourceItem.setFieldName(getConstPoolFieldName(sourceField.getNameIndex()));
		sourceItem.setClassName(getConstPoolClassName(sourceField.getOwnerIndex()));

		sourceItem.setExpStart(0);

		currMethodItems.add(sourceItem);
	}
	
	/**
	 * INC_DEC derefs still get a processor and a builder, but the builder is never added to the
	 * method's items.
	 */
	private void processMethodDerefs(final PDeclaredMethod method, final MethodNode methodNode) {
		for (int i = 0; i < method.getVarDerefCount(); i++) {
			final PVarDeref deref = method.getVarDeref(i);

			if (deref.getType() == PDerefType.LOCAL_SET) {
				processMethodAssignment(deref);
			} else { // Field get/set
				final PSourceCodeItem.Builder sourceItem = processFieldDeref(methodNode, deref);
				
				if (deref.getType() != PDerefType.INC_DEC) {
					addFieldOutputItem(deref, sourceItem);
				}
			}
		}
	}
	
	/**
	 * insnIndex counts only instructions that ASMUtil.isSkipNode rejects, so it lines up with the
	 * indexes in skipInsnsList. Each instruction is offered to the const, jump, binary-op and
	 * inc-op handlers in turn, and the first handler that claims it ends the chain.
	 */
	private void processMethodInstructions(final PDeclaredMethod method, final MethodNode methodNode) {
		methodConstsIndex = 0;
		methodJumpsIndex = 0;
		methodBinOpsIndex = 0;

		int insnIndex = 0;

		// Iterate over instructions to replace string constants with data, as well as marking them as
		// invocations.
		for (int i = 0; i < methodNode.instructions.size(); i++) {
			final AbstractInsnNode insn = methodNode.instructions.get(i);

			// Expected index of instruction based on counting method.
			boolean isSkipping = false;
			if (!ASMUtil.isSkipNode(insn)) { // Don't add skipped nodes into equation.
				if (method.getSkipInsnsList().contains(insnIndex)) { // Current node should be skipped, thus
					// cancel result of execution.
					isSkipping = true;
				}

				insnIndex++;
			}

			if (!processMethodConst(method, insn, isSkipping)) { // If non-const, try jump.
				if (!processMethodJump(method, insn, isSkipping)) { // If non-jump, try binary op.
					if (!processMethodBinOp(method, insn, isSkipping)) { // If non-binary op, try inc/dec operator.
						processMethodIncOp(method, insn, isSkipping); // If all fail, should analyze next insn.
					}
				}
			}
		}
	}

	/**
	 * Returns true when the instruction is a constant. String constants get the bare placeholder
	 * name, while every other constant uses the bracketed call form of the name.
	 */
	private boolean processMethodConst(final PDeclaredMethod method,
			final AbstractInsnNode insn, final boolean isSkipping) {
		Object constValue = null;
		final boolean isMethod;

		if (insn instanceof LdcInsnNode) { // Ldc constants, may need to reference.
			final LdcInsnNode cstInsn = (LdcInsnNode) insn;
			if (cstInsn.cst instanceof String) { // Strings are intact.
				isMethod = false;
				final String strValue = (String) cstInsn.cst;
				constValue = DecompileUtils.toPresentableString(strValue);
			} else if (cstInsn.cst instanceof Type) {
				// Class literals become the type's class name followed by ".class", for example
				// "a.b.C.class".
				constValue = ((Type) cstInsn.cst).getClassName() + ".class";
				isMethod = true;
			} else { // Other ldc constants are presented as methods.
				isMethod = true;
				constValue = cstInsn.cst.toString();
			}
		} else if (insn instanceof IntInsnNode) { // Small ints/shorts.
			isMethod = true;

			// Only BIPUSH and SIPUSH give a value. Other IntInsnNodes such as NEWARRAY leave
			// constValue null and fall through to the other handlers.
			if (insn.getOpcode() == Opcodes.BIPUSH || insn.getOpcode() == Opcodes.SIPUSH) {
				constValue = ((IntInsnNode) insn).operand;
			}
		} else { // Common opcode constants are presented as methods.
			isMethod = true;
			// Opcodes that are not constants leave constValue null, so the method returns false.
			constValue = DecompileUtils.getConstValue(insn.getOpcode());
		}

		// Record (and mark accordingly) constant instruction.
		if (constValue != null) {
			if (!isSkipping) {
				// Constants are taken by list position, not by id, so this depends on the data
				// listing them in instruction order without skipped ones.
				final PConstData cstData = method.getConsts(methodConstsIndex);
				final String constName;
				
				if (isMethod) {
					constName = DecompileUtils.getDecompileMethod(DecompileUtils.getNewConstName(cstData.getConstID()),
							false);
				} else {
					constName = DecompileUtils.getNewConstName(cstData.getConstID());
				}

				symbolSourceItemsMap.put(constName, new SymbolProcessor(constValue.toString()));

				methodConstsIndex++;
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Registers the method's declaration placeholder and starts a fresh item list for it. It then
	 * handles derefs, locals and instructions, in that order, so all their processors attach to
	 * this method's list.
	 */
	private void processMethod(final PDeclaredMethod method, final MethodNode methodNode, final int index) {
		final PMemberKey sourceKey = method.getSourceKey();

		final String newMethodName = DecompileUtils.getNewDeclarationName(method.getNameIndex());

		final String sourceMethodName = getConstPoolMethodName(method.getSourceKey().getNameIndex());

		// Record new item into output format.
		final PSourceCodeMethod.Builder methodOutput = PSourceCodeMethod.newBuilder();
		
		// Add method name as definition.
		final String methodName;
		// Constructors are shown with the class's qualified name and the static initializer as
		// "static"; methodOutput still stores the converted member name.
		if ((method.getType() == PMethodType.INIT)) {
			methodName = sourceClassName;
		} else if ((method.getType() == PMethodType.CLINIT)) {
			methodName = "static";
		} else { // Declared method.
			methodName = sourceMethodName;
		}
		
		final MethodSymbolProcessor methodSymbolProcessor = new MethodSymbolProcessor(methodName, methodOutput);

		symbolSourceItemsMap.put(newMethodName, methodSymbolProcessor);

		currMethodItems = new ArrayList<>();
		sourceItemsMap.put(methodOutput, currMethodItems);

		methodOutput.setName(sourceMethodName);
		methodOutput.setDesc(getConstPoolDescriptor(sourceKey.getDescIndex()));
		// Placeholder position; MethodSymbolProcessor sets the real one when the declaration is
		// rebuilt.
		methodOutput.setSourcePos(0);
		methodOutput.setPreprocessIndex(index);
		methodOutput.setSanitizedName(method.getSanitizedName());
		methodOutput.setSanitizedDesc(method.getSanitizedDesc());

		processMethodDerefs(method, methodNode);
		processMethodLocals(method, methodNode);
		processMethodInstructions(method, methodNode);

		// Abstract methods and methods without a local variable table get no local entries.
		final boolean isAbstractMethod = (methodNode.access & Opcodes.ACC_ABSTRACT) != 0;
		if (!isAbstractMethod && methodNode.localVariables != null) {
			// Take care of local variable declarations here.
			try {
				final List<AbstractInsnNode> labelAndLineNumberNodes =
						ASMUtil.collectLabelsAndLineNumberNodes(methodNode);

				for (final LocalVariableNode localNode : methodNode.localVariables) {
					methodOutput.addLocals(processLocal(localNode, labelAndLineNumberNodes));
				}
			} catch (final Exception e) {
				logger.error(
						"Error building decompiled source-code local variable table (method: {}; desc: {}).",
						method.getSanitizedName(), method.getSanitizedDesc(), e);
			}
		}
	}

	/**
	 * Builds one local entry with slot, name, optional generic signature and a line range. The
	 * range comes from ASMUtil.getLocalVariableScope using the method's label and line-number
	 * nodes.
	 */
	private PSourceCodeLocal processLocal(final LocalVariableNode localNode,
			final List<AbstractInsnNode> labelAndLineNumberNodes) {
		final PSourceCodeLocal.Builder localBuilder = PSourceCodeLocal.newBuilder();

		localBuilder.setLocalIndex(localNode.index);
		localBuilder.setLocalName(localNode.name);

		if (localNode.signature != null) {
			localBuilder.setLocalSig(localNode.signature);
		}

		// Calculate local start and end line based on its label nodes.
		final Pair<Integer, Integer> localVariableScope =
				ASMUtil.getLocalVariableScope(labelAndLineNumberNodes, localNode.start, localNode.end);
		localBuilder.setStartLine(localVariableScope.getFirst());
		localBuilder.setEndLine(localVariableScope.getSecond());
		
		return localBuilder.build();
	}

	/**
	 * Among LOCAL_DEREF items for the same slot that start at or before the assignment, picks the
	 * one with the smallest gap. For an assignment at 120 with reads at 100 and 115, the read at
	 * 115 is chosen. On a tie the first item in the list wins.
	 */
	private PSourceCodeItem.Builder getClosestDeref(final List<PSourceCodeItem.Builder> methodItems,
			final PSourceCodeItem.Builder assign) {
		// Find the closest dereference item that has the same index as the specified assignment.
		int minDistance = Integer.MAX_VALUE;
		PSourceCodeItem.Builder result = null;

		for (final PSourceCodeItem.Builder item : methodItems) {
			if (item.getExpStart() <= assign.getExpStart()
					&& item.getType() == PSourceCodeItemType.LOCAL_DEREF
					&& item.getVarIndex() == assign.getVarIndex()) {
				final int distance = assign.getExpStart() - item.getExpStart();
				if (distance < minDistance) {
					result = item;
					minDistance = distance;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Turns each assignment into a span over the local read nearest before it. That read is then
	 * dropped, so the text position is reported once as an assignment rather than also as a read.
	 */
	private void processVarAssignments() {
		// Linear search for local assignments in all method sources.
		for (final Map.Entry<PSourceCodeMethod.Builder, List<PSourceCodeItem.Builder>> entry : sourceItemsMap
				.entrySet()) {
			final List<PSourceCodeItem.Builder> methodItems = entry.getValue();
			
			// Save derefs that are obselete (declaration derefs that turned into assignments).
			final List<PSourceCodeItem.Builder> obsoleteDerefs = new ArrayList<>();
			// Removal is deferred to the second loop because removing from methodItems while
			// iterating it would fail.
			for (final PSourceCodeItem.Builder item : methodItems) {
				if (item.getType() != PSourceCodeItemType.LOCAL_ASSIGN) {
					continue; // We are only interested in assignments.
				}
				
				// Find the closest dereference item that has the same index as the specified assignment.
				final PSourceCodeItem.Builder closest = getClosestDeref(methodItems, item);
				// An assignment with no matching read keeps the start and length its own processor
				// recorded.
				if (closest != null) {
					// Connect assignment with deref.
					item.setExpLength(closest.getExpLength());
					item.setExpStart(closest.getExpStart());
					item.setVarName(closest.getVarName());
					item.setVarOccurance(closest.getVarOccurance());

					// Mark as obsolete.
					obsoleteDerefs.add(closest);
				}
			}

			// Remove obsolete derefs.
			for (final PSourceCodeItem.Builder item : obsoleteDerefs) {
				methodItems.remove(item);
			}
		}
	}

	private void collectFields() {
		for (int i = 0; i < classInput.getFieldsMapCount(); i++) {
			final PFieldItem fieldItem = classInput.getFieldsMap(i);
			getConstPoolFieldName(fieldItem.getSourceKey().getNameIndex());
		}
	}
	
	/**
	 * Registers two kinds of keys. Field-reference placeholders map to converted names, while
	 * declaration placeholders, numbered by position in classNode.fields, map to
	 * FieldSymbolProcessor.
	 */
	private void processFields() {
		for (int i = 0; i < classInput.getFieldsMapCount(); i++) {
			final PFieldItem fieldItem = classInput.getFieldsMap(i);
			final String newName = DecompileUtils.getNewFieldName(fieldItem.getFieldIndex());

			final String sourceName = getConstPoolFieldName(fieldItem.getSourceKey().getNameIndex());
			symbolSourceItemsMap.put(newName, new SymbolProcessor(sourceName));
		}

		int index = 0;
		for (final FieldNode fieldNode : classNode.fields) {
			final String newName = DecompileUtils.getNewFieldDeclName(index);
			symbolSourceItemsMap.put(newName, new FieldSymbolProcessor(fieldNode));
			
			index++;
		}
	}
	
	private void collectInvocations() {
		for (int i = 0; i < classInput.getInvokedMethodsCount(); i++) {
			final PInvokedMethod methodItem = classInput.getInvokedMethods(i);
			getConstPoolMethodName(methodItem.getNameIndex());
		}
	}

	/**
	 * Maps each invocation placeholder to the converted method name. For constructor calls the key
	 * gains a leading "." and the replacement is empty, so the dot before the placeholder is
	 * removed together with it.
	 */
	private void processInvocations() {
		for (int i = 0; i < classInput.getInvokedMethodsCount(); i++) {
			final PInvokedMethod methodItem = classInput.getInvokedMethods(i);
			String sourceName = getConstPoolMethodName(methodItem.getNameIndex());
			// A null converted name registers nothing, so that placeholder becomes UNKNOWN_SYMBOL.
			if (sourceName != null) {
				String newName = DecompileUtils.getNewInvokeName(methodItem.getIndex(), sourceName);
				if (sourceName.equals("<init>")) { // Super/this/constructor call.
					newName = "." + newName;
					sourceName = "";
				}
				symbolSourceItemsMap.put(newName, new SymbolProcessor(sourceName));
			}
		}
	}

	/**
	 * Derives the package from the qualified converted class name and maps both the "PCK$$" key
	 * and the internal package form to it. A class with no dot registers neither.
	 */
	private void processHeader() {
		// Self (particular class) declaration name.
		final String internalClassName = classInput.getClassName();
		final String originalClassName = converter.convertClassName(internalClassName);
		sourceClassName = JavaUtil.toQualifiedClassName(originalClassName);
		int pos = sourceClassName.lastIndexOf('.');
		if (pos >= 0) {
			String packageName = sourceClassName.substring(0, pos);

			// Add package declaration to source.
			symbolSourceItemsMap.put("PCK$$", new SymbolProcessor(packageName));
			symbolSourceItemsMap.put(JavaUtil.toPackageName(internalClassName),
					new SymbolProcessor(packageName));
		}

		// Super (base) package, if available.
		String internalSourceSuperName = classInput.getBaseClass();
		final String originalSourceSuperName = converter.convertClassName(internalSourceSuperName);
		String sourceSuperName = JavaUtil.toQualifiedClassName(originalSourceSuperName);
		symbolSourceItemsMap.put(DecompileUtils.BASE_TYPE_NAME, new SymbolProcessor(sourceSuperName));
	}

	private void collectHeader() {
		converter.convertClassName(classInput.getClassName());
	}

	private void collectTypes() {
		for (int i = 0; i < classInput.getTypesMapCount(); i++) {
			final PTypeKey typeKey = classInput.getTypesMap(i);
			getConstPoolClassName(typeKey.getNameIndex());
		}
	}

	/**
	 * The class itself is replaced by its short name. Any other type is replaced by its short form
	 * with '$' turned into '.', after its import has been recorded.
	 */
	private void processType(final String className, final String newClassName,
			final String sourceClassName) {
		String replaceStr;

		if (sourceClassName.equals(className)) { // Base class (different type, though same declaration).
			replaceStr = DecompileUtils.getShortName(sourceClassName);
		} else { // Different type.
			replaceStr = sourceClassName;
			
			// Collect imports.
			final int internalClassIndex = sourceClassName.indexOf('$');
			// For an inner class, the enclosing class is imported instead, unless it is the class
			// being processed. For example, "a.b.Outer$Inner" adds the import "a.b.Outer".
			if (internalClassIndex != -1) { // Inner class, import only if different than particular class.
				final String enclosingClass = sourceClassName.substring(0, internalClassIndex);
				if (!enclosingClass.equals(className)) {
					importedPackagesSet.add(enclosingClass);
				}
			} else if (!sourceClassName.startsWith(JAVA_LANG_IMPORT)) { // Normal class.
				importedPackagesSet.add(sourceClassName);
			}
			
			// Convert to short name to prevent imports.
			String shortSourceClassName = DecompileUtils.getShortName(sourceClassName);
			shortSourceClassName = shortSourceClassName.replace('$', '.');
			replaceStr = shortSourceClassName;
		}

		// Add type declaration to source.
		symbolSourceItemsMap.put(newClassName, new SymbolProcessor(replaceStr));
	}

	/**
	 * Registers the class itself under its simple internal name, then each type-map entry under
	 * its generated type placeholder. All of them go through processType, which also gathers
	 * imports.
	 */
	private void processTypes() {
		// Self (particular class) declaration name.
		final String internalClassName = classInput.getClassName();
		final String originalClassName = converter.convertClassName(internalClassName);
		final String className = JavaUtil.toQualifiedClassName(originalClassName);
		final String simpleClassName = JavaUtil.toSimpleClassName(internalClassName);
		processType(className, simpleClassName, className);

		for (int i = 0; i < classInput.getTypesMapCount(); i++) {
			final PTypeKey typeKey = classInput.getTypesMap(i);

			String newClassName = DecompileUtils.getNewTypeName(typeKey.getTypeIndex());
			final String sourceClassName =
					JavaUtil.toQualifiedClassName(getConstPoolClassName(typeKey.getNameIndex()));

			processType(className, newClassName, sourceClassName);
		}

		// No need to import super class (already appears by default).
		importedPackagesSet.remove(DecompileUtils.BASE_TYPE_NAME);
	}

	private void collectGenericTypes() {
		for (int i = 0; i < classInput.getGenericParamsCount(); i++) {
			final PGenericParamKey genKey = classInput.getGenericParams(i);
			getConstPoolGenericName(genKey.getNameIndex());
		}
	}

	/**
	 * Maps each generic parameter placeholder to its converted type name.
	 */
	private void processGenericTypes() {
		for (int i = 0; i < classInput.getGenericParamsCount(); i++) {
			final PGenericParamKey genKey = classInput.getGenericParams(i);
			final String newName = DecompileUtils.getNewGenParamName(genKey.getParamIndex());

			final String sourceName = getConstPoolGenericName(genKey.getNameIndex());
			symbolSourceItemsMap.put(newName, new SymbolProcessor(sourceName));
		}
	}
	
	/**
	 * Rebuilds the "PCK$$" entry as the package name followed by all imports, overwriting the
	 * processor from processHeader. Without a package, the text starts with IMPORT_PREFIX; with
	 * neither a package nor imports it is empty.
	 */
	private void processImports() {
		final StringBuilder importsString = new StringBuilder((importedPackagesSet.size() + 1) * 100);
		
		final SymbolProcessor classPackageProcessor = symbolSourceItemsMap.get("PCK$$");
		boolean firstRunPastPackage;
		if (classPackageProcessor != null) {
			final String packageName = classPackageProcessor.getReplaceString();
			importsString.append(packageName);
			firstRunPastPackage = true;
		} else {
			firstRunPastPackage = false;
		}
		
		for (final String importedPackage : importedPackagesSet) {
			if (firstRunPastPackage) {
				importsString.append(NEWLINE_IMPORT_PREFIX);
				firstRunPastPackage = false;
			} else {
				importsString.append(IMPORT_PREFIX);
			}

			importsString.append(importedPackage);
		}
		
		symbolSourceItemsMap.put("PCK$$", new SymbolProcessor(importsString.toString()));
	}
	
	/**
	 * Walks the symbol positions in order, copying the plain text between symbols and appending
	 * each symbol's replacement. Positions must ascend. A symbol that starts before the previous
	 * one ends is skipped and logged, and prevPos still moves to its end.
	 */
	private void rebuildSourceCode() {
		final List<PSymbolPosition> symbolsPositions = classInput.getSymbolsPositionsList();
		final String className = classInput.getClassName();
		final Set<Integer> badPositions = Sets.newTreeSet();
		final Set<String> badSymbols = Sets.newHashSet();
		Exception badSymbolsExceptionSample = null;
		
		// Loop over back-traced symbols of orignal, decompiled source-code.
		int prevPos = 0;
		for (final PSymbolPosition symbolPosition : symbolsPositions) {
			final int currentSymbolPos = symbolPosition.getPosition();
			final int currentSymbolLen = symbolPosition.getNameLength();

			String symbolName = null;

			try {
				// May throw for a position past the end of sourceCode. That lands in the catch
				// below, which records the symbol and keeps going.
				symbolName = sourceCode.substring(currentSymbolPos, currentSymbolPos + currentSymbolLen);

				final String replaceStr;
				if (prevPos <= currentSymbolPos) {
					// Append symbol-free, original source chunk.
					outputSource.append(sourceCode.substring(prevPos, currentSymbolPos));

					// Append symbol processor's replacement string. Let it know about its position and size on code.
					final SymbolProcessor processor = symbolSourceItemsMap.get(symbolName);
					if (processor != null) {
						replaceStr = processor.getReplaceString();
						
						// Called before the replacement is appended, so the start passed is
						// exactly where the replacement will begin. Jump and binary-op processors
						// edit outputSource at this point, ahead of the empty replacement.
						processor.processSourceCode(outputSource.length(), replaceStr.length());
					} else {
						replaceStr = UNKNOWN_SYMBOL;
					}

					outputSource.append(replaceStr);
				} else {
					// Overlapping symbol: nothing is appended for it, and the previous end is
					// logged as a bad position.
					badPositions.add(prevPos);
				}
			} catch (Exception e) {
				badSymbols.add(symbolName);
				badSymbolsExceptionSample = e;
			}
			
			// Updated even after a failure or an overlap, so the next chunk starts after this
			// symbol's span.
			prevPos = currentSymbolPos + currentSymbolLen; // For next iteration.
		}
		
		// Append tail-end, symbol-free source chunk.
		if (prevPos < sourceCode.length()) {
			outputSource.append(sourceCode.substring(prevPos));
		}
		
		// Report on bad data.
		if (!badPositions.isEmpty()) {
			logger.warn("Encountered {} in {}: {}.",
					StringUtil.formatCountable(badPositions.size(), "illegal symbol position"), className,
					CollectionUtil.toLimitedString(badPositions, 25));
		}
		if (!badSymbols.isEmpty()) {
			logger.error("Error executing symbol processor for {}: {} (sample exception provided).",
					StringUtil.formatCountable(badSymbols.size(), "symbol"),
					CollectionUtil.toLimitedString(badSymbols, 25), badSymbolsExceptionSample);
		}
	}
	
	
	
	/**
	 * Replacement text for one placeholder. The base processSourceCode does nothing, and a null
	 * replacement is rejected at construction.
	 */
	private static class SymbolProcessor {
		private final String replaceString;

		public SymbolProcessor(final String replaceString) {
			if (replaceString == null) {
				throw new IllegalArgumentException();
			}

			this.replaceString = replaceString;
		}
		
		public String getReplaceString() {
			return replaceString;
		}
		
		public void processSourceCode(final int expStartPos, final int expLength) { }
		
		public String toString() {
			return replaceString;
		}
	}
	
	/**
	 * Field declaration replacement. A field with a constant value becomes "name = value", with
	 * String values wrapped in double quotes; for example "MAX = 10" or "NAME = \"x\"".
	 */
	private class FieldSymbolProcessor extends SymbolProcessor {
		private final FieldNode fieldNode;

		public FieldSymbolProcessor(final FieldNode fieldNode) {
			super(fieldNode.name);
			this.fieldNode = fieldNode;
		}

		public String getReplaceString() {
			if (fieldNode.value != null) {
				final StringBuilder result = new StringBuilder();
				
				result.append(super.getReplaceString());
				result.append(" = ");

				if (fieldNode.value instanceof String) {
					result.append("\"");
				}

				result.append(fieldNode.value.toString());

				if (fieldNode.value instanceof String) {
					result.append("\"");
				}
				
				return result.toString();
			}
			
			return super.getReplaceString();
		}
	}
	
	/**
	 * Rewrites the comparison before a jump placeholder. It searches back from just before the
	 * placeholder for "==" or "!=", replaces the pair with the operator the opcode gives, flipped
	 * for "!=", and appends the jump value at the end of the text.
	 */
	private class JumpSymbolProcessor extends SymbolProcessor {
		private final PJumpRef jump;
		private final int opcode;

		public JumpSymbolProcessor(final String replaceString, final PJumpRef jump, final int opcode) {
			super(replaceString);
			this.jump = jump;
			this.opcode = opcode;
		}
		
		public void processSourceCode(final int expStartPos, final int expLength) {
			if (expStartPos == -1) {
				throw new IllegalStateException("Jump " + getReplaceString() + " not found");
			}

			// Search for binary operator (could be "==" or "!=") within jump statement to replace with
			// jump opcode.
			
			int pos = expStartPos - 1; // Prevent finding name at position directly.
			boolean found = false;
			while (!found) {
				// The scan reads pos and pos - 1, so it stops at 1 and throws if no operator was
				// found.
				if (pos <= 1) {
					throw new IllegalStateException("Jump " + jump.toString() + " operator not found");
				}

				final char currChar = outputSource.charAt(pos);
				final char prevChar = outputSource.charAt(pos - 1);
				
				if (currChar == '=' && (prevChar == '=' || prevChar == '!')) { // Found operator.
					final boolean flip = (prevChar == '!');
					final String operand = DecompileUtils.getCompareOpStr(opcode, flip);
					
					// Add jump value after op char.
					final String jumpValue = getJumpValue(jump);
					// Appended before the operator is replaced. outputSource ends at the
					// placeholder's spot, so the value lands right after the comparison.
					outputSource.append(jumpValue);
					
					replace(operand, pos - 1, 2);
					found = true;
				}

				pos--;
			}
		}
	}
	
	/**
	 * Replaces the nearest '+' before the placeholder with the operator that the instruction's
	 * opcode maps to. For example, a '+' in "a + " becomes the operator for a multiply opcode.
	 */
	private class BinOpSymbolProcessor extends SymbolProcessor {
		private final PBinaryOp binOp;
		private final AbstractInsnNode insn;

		public BinOpSymbolProcessor(final String replaceString, final PBinaryOp binOp,
				final AbstractInsnNode insn) {
			super(replaceString);
			this.binOp = binOp;
			this.insn = insn;
		}
		
		public void processSourceCode(final int expStartPos, final int expLength) {
			// Search for binary operator (could occur only on "+") to replace with the result operator.
			int pos = expStartPos - 1;
			boolean found = false;
			while (!found) {
				// Throws once the scan reaches index 0 without finding '+'; the catch in
				// rebuildSourceCode logs it under this symbol.
				if (pos <= 0) {
					throw new IllegalStateException("Binary op " + binOp.toString() + " not found");
				}

				final char currChar = outputSource.charAt(pos);
				if (currChar == '+') { // Found operator.
					final String operand = DecompileUtils.getBinaryOpStr(insn.getOpcode());
					replace(operand, pos, 1);
					found = true;
				}

				pos--;
			}
		}
	}
	
	/**
	 * Writes the placeholder's final start and replacement length into the item builder it shares
	 * with the method's item list.
	 */
	private static class DerefSymbolProcessor extends SymbolProcessor {
		private final PSourceCodeItem.Builder sourceItem;

		public DerefSymbolProcessor(final String replaceString,
				final PSourceCodeItem.Builder sourceItem) {
			super(replaceString);
			this.sourceItem = sourceItem;
		}
		
		public void processSourceCode(final int expStartPos, final int expLength) {
			sourceItem.setExpStart(expStartPos);
			sourceItem.setExpLength(expLength);
		}
	}
	
	/**
	 * Appends "++" or "--" to the field name. Because the recorded length is taken from this
	 * string, the item's span includes the suffix.
	 */
	private static class FieldIncDecSymbolProcessor extends DerefSymbolProcessor {
		private final boolean inc;

		public FieldIncDecSymbolProcessor(final String replaceString,
				final PSourceCodeItem.Builder sourceItem, final boolean inc) {
			super(replaceString, sourceItem);
			this.inc = inc;
		}
		
		public String getReplaceString() {
			final StringBuilder result = new StringBuilder();
			
			result.append(super.getReplaceString());
			
			if (inc) {
				result.append("++");
			} else {
				result.append("--");
			}
			
			return result.toString();
		}
	}
	
	/**
	 * Adds a new LOCAL_DEREF item each time its placeholder appears, so a local read three times
	 * yields three items with the same slot and occurrence.
	 */
	private static class RecordLocalSymbolProcessor extends SymbolProcessor {
		private final int varIndex, varOccurance;
		private final List<PSourceCodeItem.Builder> methodLocalItems;

		public RecordLocalSymbolProcessor(final String varName, final int varIndex, final int varOccurance,
				final List<PSourceCodeItem.Builder> methodLocalItems) {
			super(varName);
			this.varIndex = varIndex;
			this.methodLocalItems = methodLocalItems;
			this.varOccurance = varOccurance;
		}
		
		public void processSourceCode(final int expStartPos, final int expLength) {
			final PSourceCodeItem.Builder localItem = PSourceCodeItem.newBuilder();
			
			localItem.setType(PSourceCodeItemType.LOCAL_DEREF);
			localItem.setVarIndex(varIndex);
			localItem.setVarName(getReplaceString());
			localItem.setExpStart(expStartPos);
			localItem.setExpLength(expLength);
			localItem.setVarOccurance(varOccurance);

			methodLocalItems.add(localItem);
		}
	}
	
	/**
	 * Records where the method's name starts in the rebuilt text.
	 */
	private static class MethodSymbolProcessor extends SymbolProcessor {
		private final PSourceCodeMethod.Builder methodOutput;

		public MethodSymbolProcessor(final String replaceString,
				final PSourceCodeMethod.Builder methodOutput) {
			super(replaceString);
			this.methodOutput = methodOutput;
		}
		
		public void processSourceCode(final int expStartPos, final int expLength) {
			methodOutput.setSourcePos(expStartPos);
		}
	}
}
