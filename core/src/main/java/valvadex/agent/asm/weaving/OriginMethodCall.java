/*
 * Builds a copy of a weave method in which the first call that WeaveUtil recognizes as an origin
 * call becomes a real call, on the weave class, to the method named "$$" plus the weave method's
 * name with the same descriptor. replace must run before isMerged and getMethodNode return
 * results. Two labels frame the new call, and the instructions that handled the origin call's
 * result are adjusted to the real return type.
 */
package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.InsnNode;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.TypeInsnNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

public class OriginMethodCall {
	private final String weaveClass;
	private final MethodNode weaveMethod;
	private MethodNode result;
	private boolean okMerge;
	private LabelNode startCallOrigin = null;
	private LabelNode endCallOrigin = null;

	public OriginMethodCall(String weaveClass, MethodNode weaveMethod) {
		this.weaveClass = weaveClass;
		this.weaveMethod = weaveMethod;
		return;
	}

	public OriginMethodCall replace() {
		MethodNode result = WeaveUtil.copy(this.weaveMethod);
		MethodInsnNode originCallInsn = findOriginMethodCall(result.instructions);

		// With no origin call, the copy is kept unchanged and isMerged reports false.
		if (originCallInsn == null) {
			okMerge = false;
			this.result = result;
			return this;
		}

		this.startCallOrigin = WeaveUtil.makeLabelNode();
		this.endCallOrigin = WeaveUtil.makeLabelNode();
		result.instructions.insertBefore(originCallInsn, this.startCallOrigin);

		boolean isStatic = (this.weaveMethod.access & Opcodes.ACC_STATIC) != 0;

		int index = 0;

		if (!isStatic) {
			result.instructions.insertBefore(originCallInsn, new VarInsnNode(Opcodes.ALOAD, index++));
		}

		// Arguments are reloaded from their local slots, where slot 0 holds this for instance
		// methods and long or double take two slots. For an instance method with descriptor
		// (JLjava/lang/String;)V this gives ALOAD 0, LLOAD 1, ALOAD 3.
		for (Type argType : Type.getArgumentTypes(result.desc)) {
			result.instructions
					.insertBefore(originCallInsn, new VarInsnNode(argType.getOpcode(Opcodes.ILOAD), index));
			index += argType.getSize();
		}

		int invokeOpcode = isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL;
		result.instructions.insertBefore(originCallInsn, new MethodInsnNode(invokeOpcode, this.weaveClass,
				"$$" + result.name, result.desc, false));

		Type returnType = Type.getReturnType(weaveMethod.desc);
		AbstractInsnNode nextInsn = originCallInsn.getNext();

		switch (returnType.getSort()) {
		case Type.VOID:
			if (nextInsn.getOpcode() != Opcodes.POP) {
				throw new RuntimeException("invalid op code for Void return op=" + nextInsn.getOpcode());
			}
			result.instructions.remove(nextInsn);
			result.instructions.insert(originCallInsn, this.endCallOrigin);
			break;

		case Type.BYTE:
		case Type.SHORT:
		case Type.INT:
		case Type.FLOAT:
		case Type.LONG:
		case Type.DOUBLE:
		case Type.CHAR:
		case Type.BOOLEAN:

			// A discarded long or double result needs POP2 instead of POP because it fills two
			// stack slots.
			if (nextInsn.getOpcode() == Opcodes.POP) {
				if (returnType.getSize() == 2) {
					result.instructions.remove(nextInsn);
					result.instructions.insert(originCallInsn, new InsnNode(Opcodes.POP2));
				}
				result.instructions.insert(originCallInsn, this.endCallOrigin);
			} else {
				// A cast here, with the virtual call after it, converts the origin call's result
				// to the primitive; the real call already returns the primitive, so both are
				// dropped.
				if (nextInsn.getOpcode() == Opcodes.CHECKCAST) {
					result.instructions.remove(nextInsn);

					AbstractInsnNode thirdInsn = originCallInsn.getNext();
					if (thirdInsn.getOpcode() == Opcodes.INVOKEVIRTUAL) {
						result.instructions.remove(thirdInsn);
					}
				}
				result.instructions.insert(originCallInsn, this.endCallOrigin);
			}
			break;

		case Type.ARRAY:
		case Type.OBJECT:
			// The end label goes after the cast, and the cast is removed only when it names
			// exactly the return type.
			if (nextInsn.getOpcode() == Opcodes.CHECKCAST) {
				result.instructions.insert(nextInsn, this.endCallOrigin);
				TypeInsnNode castInsn = (TypeInsnNode) nextInsn;
				Type castType = Type.getObjectType(castInsn.desc);
				if (castType.equals(returnType))
					result.instructions.remove(castInsn);
			} else {
				result.instructions.insert(originCallInsn, this.endCallOrigin);
			}
			break;

		default:
			throw new RuntimeException("invalid return type=" + returnType.getSort());
		}

		// The origin call is removed last because every insert above is placed relative to it; the
		// end label put right after it then follows the new call.
		result.instructions.remove(originCallInsn);

		this.okMerge = true;
		this.result = result;
		return this;
	}

	public static MethodInsnNode findOriginMethodCall(InsnList instructions) {
		int size = instructions.size();
		for (int i = 0; i < size; i++) {
			AbstractInsnNode insn = instructions.get(i);
			if (insn.getType() != AbstractInsnNode.METHOD_INSN) {
				continue;
			}

			MethodInsnNode minsn = (MethodInsnNode) insn;

			if (WeaveUtil.isOriginMethodInvocation(minsn.owner, minsn.name, minsn.desc)) {
				return minsn;
			}
		}
		return null;
	}

	public boolean isMerged() {
		return this.okMerge;
	}

	public MethodNode getMethodNode() {
		return this.result;
	}
}
