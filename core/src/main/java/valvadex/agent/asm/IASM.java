package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * One instrumentation of the transformer: transform returns the given visitor when the class is
 * not its target. reserved names the classes that may already be loaded before the agent starts,
 * so that the boot redefines them.
 */
public abstract class IASM {
	public static final int API = Opcodes.ASM9;

	public void reserved(ReservedSet classSet) {
	}

	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);
}
