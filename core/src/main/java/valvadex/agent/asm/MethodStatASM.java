package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Place of the per-method statistics of ConfMethodStat (hook_method_stat_*). The agent holds no
 * collector, pack or trace entry for them, so no class is changed.
 */
public class MethodStatASM extends IASM {

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return cv;
	}
}
