/*
 * Stateless helpers for rewriting bytecode. Some test access flags or build readable strings from
 * flags and descriptors. Others are emitters that push constants, this, boxed arguments or a boxed
 * copy of a return value. The emitters write straight to the given MethodVisitor and assume the
 * operand stack is in the state each one describes. loadThis, loadArgs and dupReturn build the
 * arguments of the hooks' TraceMain calls.
 */
package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Static helpers of the ASMs: access tests, readable names of classes and descriptors, and the
 * small emitters the hooks share.
 */
public class AsmUtil implements Opcodes {

	/**
	 * Creates the set for a class on first use, so the map holds one HookingSet per class name.
	 */
	public static void add(Map<String, HookingSet> target, String className, String nameAndDesc) {
		HookingSet hs = target.get(className);
		if (hs == null) {
			hs = new HookingSet();
			target.put(className, hs);
		}
		hs.add(nameAndDesc);
	}

	public static boolean isAbstract(int access) {
		return (access & ACC_ABSTRACT) != 0;
	}

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	public static boolean isStatic(int access) {
		return (access & ACC_STATIC) != 0;
	}

	/**
	 * The access flags set for the method among public, protected, private and package access.
	 */
	public static boolean isAccess(int access, boolean pub, boolean pro, boolean pri, boolean none) {
		// Flags are checked in the order public, protected, private. A method with none of the
		// three has package access and gets the none flag.
		if ((access & ACC_PUBLIC) != 0)
			return pub;
		if ((access & ACC_PROTECTED) != 0)
			return pro;
		if ((access & ACC_PRIVATE) != 0)
			return pri;
		return none;
	}

	public static String getClassAccessString(int access) {
		StringBuilder sb = new StringBuilder();
		if ((access & ACC_PUBLIC) != 0)
			sb.append("public ");
		if ((access & ACC_FINAL) != 0)
			sb.append("final ");
		// Interfaces return early, so abstract is never printed for them.
		if (isInterface(access))
			return sb.append("interface ").toString();
		if (isAbstract(access))
			sb.append("abstract ");
		return sb.append("class ").toString();
	}

	public static String getMethodAccessString(int access, boolean inInterface) {
		StringBuilder sb = new StringBuilder();
		if ((access & ACC_PUBLIC) != 0)
			sb.append("public ");
		if ((access & ACC_PROTECTED) != 0)
			sb.append("protected ");
		if ((access & ACC_PRIVATE) != 0)
			sb.append("private ");
		if (isStatic(access))
			sb.append("static ");
		if ((access & ACC_FINAL) != 0)
			sb.append("final ");
		if ((access & ACC_SYNCHRONIZED) != 0)
			sb.append("synchronized ");
		if ((access & ACC_NATIVE) != 0)
			sb.append("native ");
		// Interface methods are implicitly abstract, so the word is left out for them.
		if (isAbstract(access) && !inInterface)
			sb.append("abstract ");
		return sb.toString();
	}

	/**
	 * For example, (ILjava/lang/String;)V gives (int,java.lang.String).
	 */
	public static String getArgString(String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(args[i].getClassName());
		}
		return sb.append(')').toString();
	}

	public static String getReturnString(String desc) {
		return Type.getReturnType(desc).getClassName();
	}

	public static String infToString(String[] interfaces) {
		StringBuilder sb = new StringBuilder();
		// A null array yields an empty string.
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(interfaces[i]);
		}
		return sb.toString();
	}

	public static void PUSH(MethodVisitor mv, String value) {
		if (value == null) {
			mv.visitInsn(ACONST_NULL);
		} else {
			mv.visitLdcInsn(value);
		}
	}

	public static void PUSH(MethodVisitor mv, int value) {
		// Picks the shortest form. For example, -1 becomes ICONST_M1 (ICONST_0 minus one), 100
		// uses BIPUSH, 1000 uses SIPUSH and 40000 an LDC constant.
		if (value >= -1 && value <= 5) {
			mv.visitInsn(ICONST_0 + value);
		} else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			mv.visitIntInsn(BIPUSH, value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			mv.visitIntInsn(SIPUSH, value);
		} else {
			mv.visitLdcInsn(Integer.valueOf(value));
		}
	}

	/**
	 * Pushes this, or null in a static method.
	 */
	public static void loadThis(MethodVisitor mv, int access) {
		if (isStatic(access)) {
			mv.visitInsn(ACONST_NULL);
		} else {
			mv.visitVarInsn(ALOAD, 0);
		}
	}

	/**
	 * Pushes an Object[] holding the method's arguments, primitives boxed.
	 */
	public static void loadArgs(MethodVisitor mv, int access, String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		PUSH(mv, args.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		// Starting at slot 1 skips this in instance methods. Long and double arguments take two
		// slots; for example, in (JI) the int sits at slot 3.
		int slot = isStatic(access) ? 0 : 1;
		for (int i = 0; i < args.length; i++) {
			// Each element store consumes the array reference, so it is duplicated before the
			// index and value are pushed.
			mv.visitInsn(DUP);
			PUSH(mv, i);
			mv.visitVarInsn(args[i].getOpcode(ILOAD), slot);
			box(mv, args[i]);
			mv.visitInsn(AASTORE);
			slot += args[i].getSize();
		}
	}

	/**
	 * Boxes the primitive value of the given type on the top of the stack.
	 */
	public static void box(MethodVisitor mv, Type type) {
		String owner;
		switch (type.getSort()) {
		case Type.BOOLEAN:
			owner = "java/lang/Boolean";
			break;
		case Type.CHAR:
			owner = "java/lang/Character";
			break;
		case Type.BYTE:
			owner = "java/lang/Byte";
			break;
		case Type.SHORT:
			owner = "java/lang/Short";
			break;
		case Type.INT:
			owner = "java/lang/Integer";
			break;
		case Type.FLOAT:
			owner = "java/lang/Float";
			break;
		case Type.LONG:
			owner = "java/lang/Long";
			break;
		case Type.DOUBLE:
			owner = "java/lang/Double";
			break;
		// Objects and arrays are already references and are left unchanged.
		default:
			return;
		}
		mv.visitMethodInsn(INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false);
	}

	/**
	 * Before an xRETURN: pushes a boxed copy of the value being returned, or null for void.
	 */
	public static void dupReturn(MethodVisitor mv, Type returnType) {
		// Size 0 means void and size 1 covers most types. Size 2 is long or double, which DUP2
		// copies as one value before boxing.
		switch (returnType.getSize()) {
		case 0:
			mv.visitInsn(ACONST_NULL);
			return;
		case 1:
			mv.visitInsn(DUP);
			break;
		default:
			mv.visitInsn(DUP2);
		}
		box(mv, returnType);
	}

	public static boolean isReturn(int opcode) {
		return opcode >= IRETURN && opcode <= RETURN;
	}
}
