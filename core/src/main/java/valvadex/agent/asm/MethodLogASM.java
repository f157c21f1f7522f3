/*
 * Logs the entry of each selected method through TraceMain.log, using the dotted class name, the
 * method name and the argument string. The class filter works like MethodErrorASM's. A super or
 * interface match takes every method MethodASM.isTarget accepts; otherwise only the methods in the
 * class's hook_mlog_patterns set are logged, and a class with neither is left untouched.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

/**
 * Writes a log line (TraceMain.log) at the entry of each method of hook_mlog_patterns, or of a
 * class under hook_mlog_supers/_interfaces.
 */
public class MethodLogASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_mlog_patterns);
	private List<StrMatch> supers = HookingSetUtil.getMatchList(ConfHook.hook_mlog_supers);
	private List<StrMatch> interfaces = HookingSetUtil.getMatchList(ConfHook.hook_mlog_interfaces);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.getMatch(target, className);
		if (HookingSet.isSubOf(supers, interfaces, classDesc)) {
			// A null mset makes isTarget accept every method that has a body.
			mset = null;
		} else if (mset == null) {
			return cv;
		}
		final HookingSet methods = mset;
		final String cname = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || MethodASM.isTarget(methods, access, name, desc) == false)
					return mv;
				// The text is built once per method, at weave time, so each call logs a constant.
				final String fullname = cname + "." + name + AsmUtil.getArgString(desc);
				return new MethodVisitor(API, mv) {
					@Override
					public void visitCode() {
						// The call goes after super.visitCode, ahead of the first original
						// instruction; constructors never get here, because isTarget rejects them.
						super.visitCode();
						AsmUtil.PUSH(mv, fullname);
						mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceMain", "log", "(Ljava/lang/String;)V",
								false);
					}
				};
			}
		};
	}
}
