/*
 * Renders ASM tree instructions as readable text, mapping each JVM opcode number to its mnemonic
 * through a table filled once when the class is initialized. toString(InsnList) walks an
 * instruction list and prints one numbered line per real instruction, using each node's own
 * toString. It drops frame nodes and holds labels and line numbers until the next real
 * instruction, then appends them to that line. toString(AbstractInsnNode) formats a single node
 * from the table, adding the operands of method, field, variable and type instructions, and falls
 * back to the class name when the opcode is outside the table.
 */
package org.objectweb.asm;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class OpcodeStrings
{
   
   /**
    * Indexed directly by opcode value, so the 202 slots cover opcodes 0 through 201. Any opcode at
    * or past the length is rejected by the range check in toString(AbstractInsnNode) rather than
    * read.
    */
   public static final String[] opcodeStrings = new String[202];
   
   /**
    * Runs once at class initialization, so the table is fully populated before either toString
    * method can read it.
    */
   static
   {
      // Each index must equal the opcode's numeric value, because lookups use the opcode itself as
      // the index. Moving one assignment to another index would give the wrong mnemonic to every
      // instruction with that opcode.
      opcodeStrings[0]="NOP";
      opcodeStrings[1]="ACONST_NULL";
      opcodeStrings[2]="ICONST_M1";
      opcodeStrings[3]="ICONST_0";
      opcodeStrings[4]="ICONST_1";
      opcodeStrings[5]="ICONST_2";
      opcodeStrings[6]="ICONST_3";
      opcodeStrings[7]="ICONST_4";
      opcodeStrings[8]="ICONST_5";
      opcodeStrings[9]="LCONST_0";
      opcodeStrings[10]="LCONST_1";
      opcodeStrings[11]="FCONST_0";
      opcodeStrings[12]="FCONST_1";
      opcodeStrings[13]="FCONST_2";
      opcodeStrings[14]="DCONST_0";
      opcodeStrings[15]="DCONST_1";
      opcodeStrings[16]="BIPUSH";
      opcodeStrings[17]="SIPUSH";
      opcodeStrings[18]="LDC";
      opcodeStrings[19]="LDC_W";
      opcodeStrings[20]="LDC2_W";
      opcodeStrings[21]="ILOAD";
      opcodeStrings[22]="LLOAD";
      opcodeStrings[23]="FLOAD";
      opcodeStrings[24]="DLOAD";
      opcodeStrings[25]="ALOAD";
      opcodeStrings[26]="ILOAD_0";
      opcodeStrings[27]="ILOAD_1";
      opcodeStrings[28]="ILOAD_2";
      opcodeStrings[29]="ILOAD_3";
      opcodeStrings[30]="LLOAD_0";
      opcodeStrings[31]="LLOAD_1";
      opcodeStrings[32]="LLOAD_2";
      opcodeStrings[33]="LLOAD_3";
      opcodeStrings[34]="FLOAD_0";
      opcodeStrings[35]="FLOAD_1";
      opcodeStrings[36]="FLOAD_2";
      opcodeStrings[37]="FLOAD_3";
      opcodeStrings[38]="DLOAD_0";
      opcodeStrings[39]="DLOAD_1";
      opcodeStrings[40]="DLOAD_2";
      opcodeStrings[41]="DLOAD_3";
      opcodeStrings[42]="ALOAD_0";
      opcodeStrings[43]="ALOAD_1";
      opcodeStrings[44]="ALOAD_2";
      opcodeStrings[45]="ALOAD_3";
      opcodeStrings[46]="IALOAD";
      opcodeStrings[47]="LALOAD";
      opcodeStrings[48]="FALOAD";
      opcodeStrings[49]="DALOAD";
      opcodeStrings[50]="AALOAD";
      opcodeStrings[51]="BALOAD";
      opcodeStrings[52]="CALOAD";
      opcodeStrings[53]="SALOAD";
      opcodeStrings[54]="ISTORE";
      opcodeStrings[55]="LSTORE";
      opcodeStrings[56]="FSTORE";
      opcodeStrings[57]="DSTORE";
      opcodeStrings[58]="ASTORE";
      opcodeStrings[59]="ISTORE_0";
      opcodeStrings[60]="ISTORE_1";
      opcodeStrings[61]="ISTORE_2";
      opcodeStrings[62]="ISTORE_3";
      opcodeStrings[63]="LSTORE_0";
      opcodeStrings[64]="LSTORE_1";
      opcodeStrings[65]="LSTORE_2";
      opcodeStrings[66]="LSTORE_3";
      opcodeStrings[67]="FSTORE_0";
      opcodeStrings[68]="FSTORE_1";
      opcodeStrings[69]="FSTORE_2";
      opcodeStrings[70]="FSTORE_3";
      opcodeStrings[71]="DSTORE_0";
      opcodeStrings[72]="DSTORE_1";
      opcodeStrings[73]="DSTORE_2";
      opcodeStrings[74]="DSTORE_3";
      opcodeStrings[75]="ASTORE_0";
      opcodeStrings[76]="ASTORE_1";
      opcodeStrings[77]="ASTORE_2";
      opcodeStrings[78]="ASTORE_3";
      opcodeStrings[79]="IASTORE";
      opcodeStrings[80]="LASTORE";
      opcodeStrings[81]="FASTORE";
      opcodeStrings[82]="DASTORE";
      opcodeStrings[83]="AASTORE";
      opcodeStrings[84]="BASTORE";
      opcodeStrings[85]="CASTORE";
      opcodeStrings[86]="SASTORE";
      opcodeStrings[87]="POP";
      opcodeStrings[88]="POP2";
      opcodeStrings[89]="DUP";
      opcodeStrings[90]="DUP_X1";
      opcodeStrings[91]="DUP_X2";
      opcodeStrings[92]="DUP2";
      opcodeStrings[93]="DUP2_X1";
      opcodeStrings[94]="DUP2_X2";
      opcodeStrings[95]="SWAP";
      opcodeStrings[96]="IADD";
      opcodeStrings[97]="LADD";
      opcodeStrings[98]="FADD";
      opcodeStrings[99]="DADD";
      opcodeStrings[100]="ISUB";
      opcodeStrings[101]="LSUB";
      opcodeStrings[102]="FSUB";
      opcodeStrings[103]="DSUB";
      opcodeStrings[104]="IMUL";
      opcodeStrings[105]="LMUL";
      opcodeStrings[106]="FMUL";
      opcodeStrings[107]="DMUL";
      opcodeStrings[108]="IDIV";
      opcodeStrings[109]="LDIV";
      opcodeStrings[110]="FDIV";
      opcodeStrings[111]="DDIV";
      opcodeStrings[112]="IREM";
      opcodeStrings[113]="LREM";
      opcodeStrings[114]="FREM";
      opcodeStrings[115]="DREM";
      opcodeStrings[116]="INEG";
      opcodeStrings[117]="LNEG";
      opcodeStrings[118]="FNEG";
      opcodeStrings[119]="DNEG";
      opcodeStrings[120]="ISHL";
      opcodeStrings[121]="LSHL";
      opcodeStrings[122]="ISHR";
      opcodeStrings[123]="LSHR";
      opcodeStrings[124]="IUSHR";
      opcodeStrings[125]="LUSHR";
      opcodeStrings[126]="IAND";
      opcodeStrings[127]="LAND";
      opcodeStrings[128]="IOR";
      opcodeStrings[129]="LOR";
      opcodeStrings[130]="IXOR";
      opcodeStrings[131]="LXOR";
      opcodeStrings[132]="IINC";
      opcodeStrings[133]="I2L";
      opcodeStrings[134]="I2F";
      opcodeStrings[135]="I2D";
      opcodeStrings[136]="L2I";
      opcodeStrings[137]="L2F";
      opcodeStrings[138]="L2D";
      opcodeStrings[139]="F2I";
      opcodeStrings[140]="F2L";
      opcodeStrings[141]="F2D";
      opcodeStrings[142]="D2I";
      opcodeStrings[143]="D2L";
      opcodeStrings[144]="D2F";
      opcodeStrings[145]="I2B";
      opcodeStrings[146]="I2C";
      opcodeStrings[147]="I2S";
      opcodeStrings[148]="LCMP";
      opcodeStrings[149]="FCMPL";
      opcodeStrings[150]="FCMPG";
      opcodeStrings[151]="DCMPL";
      opcodeStrings[152]="DCMPG";
      opcodeStrings[153]="IFEQ";
      opcodeStrings[154]="IFNE";
      opcodeStrings[155]="IFLT";
      opcodeStrings[156]="IFGE";
      opcodeStrings[157]="IFGT";
      opcodeStrings[158]="IFLE";
      opcodeStrings[159]="IF_ICMPEQ";
      opcodeStrings[160]="IF_ICMPNE";
      opcodeStrings[161]="IF_ICMPLT";
      opcodeStrings[162]="IF_ICMPGE";
      opcodeStrings[163]="IF_ICMPGT";
      opcodeStrings[164]="IF_ICMPLE";
      opcodeStrings[165]="IF_ACMPEQ";
      opcodeStrings[166]="IF_ACMPNE";
      opcodeStrings[167]="GOTO";
      opcodeStrings[168]="JSR";
      opcodeStrings[169]="RET";
      opcodeStrings[170]="TABLESWITCH";
      opcodeStrings[171]="LOOKUPSWITCH";
      opcodeStrings[172]="IRETURN";
      opcodeStrings[173]="LRETURN";
      opcodeStrings[174]="FRETURN";
      opcodeStrings[175]="DRETURN";
      opcodeStrings[176]="ARETURN";
      opcodeStrings[177]="RETURN";
      opcodeStrings[178]="GETSTATIC";
      opcodeStrings[179]="PUTSTATIC";
      opcodeStrings[180]="GETFIELD";
      opcodeStrings[181]="PUTFIELD";
      opcodeStrings[182]="INVOKEVIRTUAL";
      opcodeStrings[183]="INVOKESPECIAL";
      opcodeStrings[184]="INVOKESTATIC";
      opcodeStrings[185]="INVOKEINTERFACE";
      opcodeStrings[186]="INVOKEDYNAMIC";
      opcodeStrings[187]="NEW";
      opcodeStrings[188]="NEWARRAY";
      opcodeStrings[189]="ANEWARRAY";
      opcodeStrings[190]="ARRAYLENGTH";
      opcodeStrings[191]="ATHROW";
      opcodeStrings[192]="CHECKCAST";
      opcodeStrings[193]="INSTANCEOF";
      opcodeStrings[194]="MONITORENTER";
      opcodeStrings[195]="MONITOREXIT";
      opcodeStrings[196]="WIDE";
      opcodeStrings[197]="MULTIANEWARRAY";
      opcodeStrings[198]="IFNULL";
      opcodeStrings[199]="IFNONNULL";
      opcodeStrings[200]="GOTO_W";
      opcodeStrings[201]="JSR_W";   
   }
   
   /**
    * Builds a listing with one line per real instruction, each shaped as "index: text", optionally
    * followed by " line : N" and then the pending labels. Lines are joined by '\n'.
    */
   public static String toString( InsnList insns )
   {
      StringBuilder result = new StringBuilder();
      // Counts only printed instructions, so it drifts from i once nodes are skipped. For example,
      // the list [LabelNode, LineNumberNode, ALOAD] prints ALOAD as "0: ..." while i is 2.
      int index = 0;
      // Holds the most recent line-number node seen since the last printed instruction. If two
      // arrive in a row, the later one overwrites the earlier.
      LineNumberNode lineNumber = null;
      // Unlike the line number, every label seen since the last printed instruction is kept, and
      // all of them are appended in order.
      List<LabelNode> currLabels = new ArrayList<LabelNode>();
      for ( int i = 0 ; i < insns.size() ; ++i )
      {
         AbstractInsnNode insn = insns.get( i );
         
         // Frames are neither printed nor counted in index.
         if ( insn instanceof FrameNode )
         {
            continue;
         }
         
         // labels and line numbers are printed with the next real instruction
         if ( insn instanceof LabelNode )
         {
            // Labels are held back rather than printed on their own line, so they do not consume
            // an index.
            currLabels.add( (LabelNode)insn );
            continue;
         }
         
         if ( insn instanceof LineNumberNode )
         {
            lineNumber = (LineNumberNode)insn;
            continue;
         }
         
         String s = null;
         // A node whose toString throws still gets a numbered line, naming its class, so one bad
         // node does not abort the whole listing.
         try
         {
            s = insn.toString();
         }
         catch ( Exception e )
         {
            s = "Error parsing " + insn.getClass().toString();
         }
         
         result.append( index );
         result.append( ": " );
         result.append( s );
         
         if ( lineNumber != null )
         {
            // Cleared right after use so the line number attaches only to the first real
            // instruction that follows it.
            result.append( " line : " + lineNumber.line );
            lineNumber = null;
         }
            
         if ( currLabels.size() > 0 )
         {
            result.append( "  " );
            for ( LabelNode label : currLabels )
            {
               result.append( label.toString() );
               result.append( " " );
            }
            // Cleared so the same labels are not repeated on later instructions. Labels or a line
            // number that come after the last real instruction are never appended.
            currLabels.clear();
         }
                  
         // Compares the raw position i, not index. A list whose final nodes are labels, frames or
         // line numbers therefore leaves a trailing '\n' after the last printed instruction.
         if ( i < insns.size() - 1 )
         {
            result.append( '\n' );
         }
         
         ++index;
      }
      
      return result.toString();
   }
   
   /**
    * Formats one instruction as its mnemonic followed by the operands for its node type, separated
    * by single spaces.
    */
   public static String toString( AbstractInsnNode insn )
   {
      // ASM gives pseudo-instructions such as labels, frames and line numbers an opcode of -1.
      // That value, and anything at or past 202, would index outside the table, so the node's
      // fully qualified class name is returned instead.
      if ( insn.getOpcode() < 0 || insn.getOpcode() >= opcodeStrings.length )
      {
         return insn.getClass().getName();
      }
      String opcodeStr = opcodeStrings[insn.getOpcode()];
      
      String result;
      if ( insn instanceof MethodInsnNode )
      {
         MethodInsnNode methodInsnNode = (MethodInsnNode)insn;
         
         // Owner internal name, method name and descriptor. For example, a call to println(String)
         // on PrintStream prints "INVOKEVIRTUAL java/io/PrintStream println
         // (Ljava/lang/String;)V".
         result = opcodeStr + " " + methodInsnNode.owner + " " + methodInsnNode.name + " " + methodInsnNode.desc;
         
      }
      else if ( insn instanceof FieldInsnNode )
      {
         FieldInsnNode fieldInsnNode = (FieldInsnNode)insn;
         
         // Same layout as method calls. For example, GETSTATIC on System.out prints "GETSTATIC
         // java/lang/System out Ljava/io/PrintStream;".
         result = opcodeStr + " " + fieldInsnNode.owner + " " + fieldInsnNode.name + " " + fieldInsnNode.desc;
      }
      else if ( insn instanceof VarInsnNode )
      {
         VarInsnNode varInsnNode = (VarInsnNode)insn;
         
         // var is the local-variable slot, so loading slot 0 with opcode 25 prints "ALOAD 0".
         result = opcodeStr + " " + varInsnNode.var;
      }
      else if ( insn instanceof TypeInsnNode )
      {
         TypeInsnNode typeInsnNode = (TypeInsnNode)insn;
         
         // desc holds the internal type name. For example, NEW with StringBuilder prints "NEW
         // java/lang/StringBuilder".
         result = opcodeStr + " " + typeInsnNode.desc;
      }
      else
      {
         // All other node kinds, such as jumps, constants, switches and increments, print the
         // mnemonic alone without their operands.
         result = opcodeStr;
      }
      
      return result;
   }
}
