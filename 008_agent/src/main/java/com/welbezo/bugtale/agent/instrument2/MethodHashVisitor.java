package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.instrument.OpcodeHash;
import com.welbezo.bugtale.agent.instrument.ParseResult;
import com.welbezo.bugtale.agent.instrument.RtClassParser;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;


/**
 * The visitor behind RtClassParser.parse. In the method named methodName with methodDesc it finds
 * the instruction an OpcodeHash describes: the hash's numOccurrences-th instruction (counting
 * from 1) with its opcode whose operands start with its packed string and primitive params, in
 * operand order. The primary hash is tried first, then the secondary and the tertiary; the first
 * found gives result.originalInsnIndex (0-based over the method's instructions), otherwise it
 * stays MLPU_INVALID_INSTRUCTION_INDEX. When hashes are collected, result.methodsHashes gets one
 * Long per method of the class, in class order: a hash of its opcode sequence. This is the
 * plainest form the callers support; the hashes' size and the request's instruction index are
 * taken but nothing in the agent shows how they take part, so they don't.
 */
public final class MethodHashVisitor extends ClassVisitor
{
	private final String methodName;
	private final String methodDesc;
	private final OpcodeHash[] hashes;
	private final boolean collectHashes;
	private final ParseResult result;

	public MethodHashVisitor(String methodName, String methodDesc, OpcodeHash primaryHash,
			OpcodeHash secondaryHash, int insnIndex, OpcodeHash tertiaryHash, boolean collectHashes,
			ParseResult result)
	{
		super(Opcodes.ASM9);
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.hashes = new OpcodeHash[] { primaryHash, secondaryHash, tertiaryHash };
		this.collectHashes = collectHashes;
		this.result = result;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions)
	{
		boolean isTarget = name.equals(methodName) && desc.equals(methodDesc);
		if (!isTarget && !collectHashes)
		{
			return null;
		}
		return new InsnVisitor(isTarget);
	}

	private final class InsnVisitor extends MethodVisitor
	{
		private final boolean isTarget;
		private final int[] seen = new int[hashes.length];
		private final int[] found = { -1, -1, -1 };
		private int index;
		private long opcodeHash;

		InsnVisitor(boolean isTarget)
		{
			super(Opcodes.ASM9);
			this.isTarget = isTarget;
		}

		private void insn(int opcode, String[] strings, long[] longs)
		{
			opcodeHash = 31 * opcodeHash + opcode;
			if (isTarget)
			{
				for (int i = 0; i < hashes.length; i++)
				{
					OpcodeHash hash = hashes[i];
					if (hash != null && found[i] == -1 && matches(hash, opcode, strings, longs)
							&& ++seen[i] == hash.numOccurrences())
					{
						found[i] = index;
					}
				}
			}
			index++;
		}

		@Override
		public void visitEnd()
		{
			if (isTarget)
			{
				result.originalInsnIndex = RtClassParser.MLPU_INVALID_INSTRUCTION_INDEX;
				for (int i = found.length - 1; i >= 0; i--)
				{
					if (found[i] != -1)
					{
						result.originalInsnIndex = found[i];
					}
				}
			}
			if (collectHashes && result.methodsHashes != null)
			{
				result.methodsHashes.add(opcodeHash);
			}
		}

		@Override
		public void visitInsn(int opcode)
		{
			insn(opcode, new String[0], new long[0]);
		}

		@Override
		public void visitIntInsn(int opcode, int operand)
		{
			insn(opcode, new String[0], new long[] { operand });
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			insn(opcode, new String[0], new long[] { var });
		}

		@Override
		public void visitTypeInsn(int opcode, String type)
		{
			insn(opcode, new String[] { type }, new long[0]);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc)
		{
			insn(opcode, new String[] { owner, name, desc }, new long[0]);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
		{
			insn(opcode, new String[] { owner, name, desc }, new long[0]);
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
		{
			insn(Opcodes.INVOKEDYNAMIC, new String[] { name, desc }, new long[0]);
		}

		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			insn(opcode, new String[0], new long[0]);
		}

		@Override
		public void visitLdcInsn(Object value)
		{
			if (value instanceof Number && !(value instanceof Float || value instanceof Double))
			{
				insn(Opcodes.LDC, new String[0], new long[] { ((Number) value).longValue() });
			}
			else
			{
				insn(Opcodes.LDC, new String[] { String.valueOf(value) }, new long[0]);
			}
		}

		@Override
		public void visitIincInsn(int var, int increment)
		{
			insn(Opcodes.IINC, new String[0], new long[] { var, increment });
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels)
		{
			insn(Opcodes.TABLESWITCH, new String[0], new long[] { min, max });
		}

		@Override
		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
		{
			long[] longs = new long[keys.length];
			for (int i = 0; i < keys.length; i++)
			{
				longs[i] = keys[i];
			}
			insn(Opcodes.LOOKUPSWITCH, new String[0], longs);
		}

		@Override
		public void visitMultiANewArrayInsn(String desc, int dims)
		{
			insn(Opcodes.MULTIANEWARRAY, new String[] { desc }, new long[] { dims });
		}
	}

	private static boolean matches(OpcodeHash hash, int opcode, String[] strings, long[] longs)
	{
		String[] wantStrings = hash.stringParamsArray();
		long[] wantLongs = hash.primitiveParamsArray();
		if (hash.opcode() != opcode || wantStrings.length > strings.length || wantLongs.length > longs.length)
		{
			return false;
		}
		for (int i = 0; i < wantStrings.length; i++)
		{
			if (!wantStrings[i].equals(strings[i]))
			{
				return false;
			}
		}
		for (int i = 0; i < wantLongs.length; i++)
		{
			if (wantLongs[i] != longs[i])
			{
				return false;
			}
		}
		return true;
	}
}
