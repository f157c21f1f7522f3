package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hooks the constructors of a JDK file stream that take a File first, where FileOpenMV reports the
 * path before the stream is opened.
 */
class FileOpenCV extends ClassVisitor implements Opcodes {

	public FileOpenCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv != null && "<init>".equals(name) && desc.startsWith("(Ljava/io/File;"))
			return new FileOpenMV(access, desc, mv);
		return mv;
	}
}
