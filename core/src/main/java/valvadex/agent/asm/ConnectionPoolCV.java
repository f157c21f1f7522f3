/*
 * Wraps the constructors of a pool class so that each normal return first calls ConPool.put with
 * the key fixed when this visitor was created and the new object.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Registers each constructed pool object in ConPool under the pool key, before every return of
 * every constructor.
 */
class ConnectionPoolCV extends ClassVisitor implements Opcodes {
	private String key;

	public ConnectionPoolCV(ClassVisitor cv, String key) {
		super(IASM.API, cv);
		this.key = key;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only constructors are changed; all other methods pass through untouched.
		if (mv == null || !"<init>".equals(name))
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitInsn(int opcode) {
				// At RETURN this is initialized; a constructor that throws registers nothing.
				if (opcode == RETURN) {
					AsmUtil.PUSH(mv, key);
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/ConPool", "put",
							"(Ljava/lang/String;Ljava/lang/Object;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
