package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps a whole method body: enter() leaves a handle that is kept in a new local, exit() runs
 * before each return with the return value on the stack, and error() runs in a catch-all handler
 * with the Throwable on the stack, which is thrown again after it.
 */
abstract class AroundMV extends LocalVariablesSorter implements Opcodes {
	protected final int access;
	protected final String desc;
	protected final Type returnType;
	protected int stat;
	private Label start = new Label();
	private Label handler = new Label();

	AroundMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.access = access;
		this.desc = desc;
		this.returnType = Type.getReturnType(desc);
	}

	protected abstract void enter();

	protected abstract void exit(int opcode);

	protected abstract void error();

	/**
	 * Runs after the handle is stored and before the guarded body starts.
	 */
	protected void entered() {
	}

	@Override
	public void visitCode() {
		super.visitCode();
		enter();
		stat = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, stat);
		entered();
		mv.visitLabel(start);
	}

	@Override
	public void visitInsn(int opcode) {
		if (AsmUtil.isReturn(opcode)) {
			exit(opcode);
		}
		super.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		mv.visitTryCatchBlock(start, handler, handler, null);
		mv.visitLabel(handler);
		error();
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * Pushes the handle, then a boxed copy of the returned value (null for void).
	 */
	protected void loadStatAndReturn() {
		AsmUtil.dupReturn(mv, returnType);
		mv.visitVarInsn(ALOAD, stat);
		mv.visitInsn(SWAP);
	}

	/**
	 * With the Throwable on the stack: keeps it and pushes the handle and the Throwable.
	 */
	protected void loadStatAndError() {
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, stat);
		mv.visitInsn(SWAP);
	}
}
