package valvadex.agent.asm;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Makes a Play 2 action call a transaction: TracePlay2.start(context or request) at the entry;
 * before the return TracePlay2.end(stat, result, null), whose value (the result, or one that ends
 * the transaction when the asynchronous result completes) is returned instead; a Throwable ends it
 * too. The trace side tells a Java context from a Scala request by its type.
 */
class HttpPlay2MV extends AroundMV {
	private static final String TRACE = "valvadex/agent/trace/TracePlay2";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/Object;";

	public HttpPlay2MV(int access, String desc, MethodVisitor mv, boolean javaContext) {
		super(access, desc, mv);
	}

	@Override
	protected void enter() {
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKESTATIC, TRACE, "start", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
	}

	@Override
	protected void exit(int opcode) {
		if (opcode != ARETURN)
			return;
		mv.visitVarInsn(ALOAD, stat);
		mv.visitInsn(SWAP);
		mv.visitInsn(ACONST_NULL);
		mv.visitMethodInsn(INVOKESTATIC, TRACE, "end", END_SIGNATURE, false);
		mv.visitTypeInsn(CHECKCAST, returnType.getInternalName());
	}

	@Override
	protected void error() {
		loadStatAndError();
		mv.visitInsn(ACONST_NULL);
		mv.visitInsn(SWAP);
		mv.visitMethodInsn(INVOKESTATIC, TRACE, "end", END_SIGNATURE, false);
		mv.visitInsn(POP);
	}
}
