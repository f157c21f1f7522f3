/*
 * Hooks java.net.Socket itself and reserves it, so the boot can redefine it if it is already
 * loaded. connect(SocketAddress, int) gets calls to the HTTP-client trace on entry and on every
 * exit. Every reference returned from getInputStream() is passed, together with the socket,
 * through getSocketInputStream, and the caller receives that call's result.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Traces java.net.Socket: connect(SocketAddress, int) becomes a socket step, and the stream that
 * getInputStream() returns is handed to the trace, which may wrap it.
 */
public class SocketASM extends IASM implements Opcodes {
	private static final String TARGET = "java/net/Socket";

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(TARGET);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_socket_enabled == false || !TARGET.equals(className))
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null)
					return mv;
				// Only the two-argument connect is hooked; the other overloads stay untouched.
				if ("connect".equals(name) && "(Ljava/net/SocketAddress;I)V".equals(desc))
					return new ConnectMV(access, desc, mv);
				if ("getInputStream".equals(name) && "()Ljava/io/InputStream;".equals(desc)) {
					return new MethodVisitor(API, mv) {
						@Override
						public void visitInsn(int opcode) {
							// ARETURN leaves the stream on the stack. Pushing this completes the
							// (InputStream, Socket) arguments, and the call's result replaces the
							// stream being returned.
							if (opcode == ARETURN) {
								mv.visitVarInsn(ALOAD, 0);
								mv.visitMethodInsn(INVOKESTATIC, HttpcASM.TRACEHTTPC, "getSocketInputStream",
										"(Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;", false);
							}
							super.visitInsn(opcode);
						}
					};
				}
				return mv;
			}
		};
	}

	static class ConnectMV extends AroundMV {
		ConnectMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv);
		}

		@Override
		protected void enter() {
			// Matching the connect descriptor, slot 0 is the socket, slot 1 the SocketAddress and
			// slot 2 the int timeout.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ILOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, HttpcASM.TRACEHTTPC, "startSocket",
					"(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;", false);
		}

		@Override
		protected void exit(int opcode) {
			mv.visitVarInsn(ALOAD, stat);
			// A normal return passes no Throwable.
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, HttpcASM.TRACEHTTPC, "endSocket", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
					false);
		}

		@Override
		protected void error() {
			loadStatAndError();
			mv.visitMethodInsn(INVOKESTATIC, HttpcASM.TRACEHTTPC, "endSocket", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
					false);
		}
	}
}
