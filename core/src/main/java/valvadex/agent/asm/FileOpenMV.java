/*
 * Rewrites calls to open whose descriptor begins with a String parameter. For FileOutputStream it
 * first calls openWriteFile, and for FileInputStream openReadFile. Both hooks live on
 * TraceHttpcAsync when PLAY2_ENABLED is set, otherwise on TraceHttpc.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class FileOpenMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACEAPICALL = Configure.PLAY2_ENABLED
			? TraceHttpcAsync.class.getName().replace('.', '/')
			: TraceHttpc.class.getName().replace('.', '/');

	private static final String WRITE_METHOD = "openWriteFile";
	private static final String READ_METHOD = "openReadFile";
	private static final String SIGNATURE = "(Ljava/lang/Object;)V";

	public FileOpenMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

		if (name.equals("open") && desc.startsWith("(Ljava/lang/String;")) {
			if (owner.equals("java/io/FileOutputStream")) {

				// Loads local slot 1 of the enclosing method (its first argument if that method is
				// an instance method) and passes it as Object, matching SIGNATURE.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, WRITE_METHOD, SIGNATURE, false);

			} else if (owner.equals("java/io/FileInputStream")) {
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, READ_METHOD, SIGNATURE, false);
			}

		}

		// The original call is always emitted, after any hook, so the hook runs just before the
		// open.
		super.visitMethodInsn(opcode, owner, name, desc, itf);
	}

}
