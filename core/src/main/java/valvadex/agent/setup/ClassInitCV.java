/*
 * A class visitor that prints one class's outline to the console as ASM reads it. visit prints the
 * access flags and the dotted class name with an opening brace. visitMethod prints only methods
 * whose names start with '<', which are the constructors and the static initializer. visitEnd
 * closes the brace. Every method is still passed on to the class writer.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

/**
 * Prints the constructors and the static initializer of one class, in the outline form of
 * ClassPrintCV.
 */
class ClassInitCV extends ClassVisitor implements Opcodes {

	public ClassInitCV() {
		super(IASM.API, AgentTransformer.getClassWriter(ClassCV.classDesc));
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		System.out.println(AsmUtil.getClassAccessString(access) + AnsiPrint.yellow(ClassMV.c(name)) + " {");
	}

	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		if (name.startsWith("<")) {
			System.out.println("\t " + AsmUtil.getMethodAccessString(access, false) + AnsiPrint.cyan(name)
					+ AsmUtil.getArgString(desc));
		}
		return super.visitMethod(access, name, desc, signature, exceptions);
	}

	public void visitEnd() {
		System.out.println("}");
	}
}
