/*
 * Reports JSP execution to TraceMain. The patterns always start with Jasper's
 * JspServlet.serviceJspFile, followed by hook_jsp_patterns. For each matching concrete method
 * other than constructors and initializers, the arguments are loaded as an Object[] at entry and
 * passed to TraceMain.jspServlet before the body runs.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Records the JSP served by Jasper's JspServlet.serviceJspFile and by the methods of
 * hook_jsp_patterns: their arguments go to TraceMain.jspServlet, which reads the third.
 */
public class JspServletASM extends IASM implements Opcodes {
	/**
	 * The fixed entry comes first, and the configured list is appended after a comma.
	 */
	private List<HookingSet> patterns = HookingSet
			.getHookingMethodSet("org.apache.jasper.servlet.JspServlet.serviceJspFile," + ConfHook.hook_jsp_patterns);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		final HookingSet mset = HookingSet.getMatch(patterns, className);
		if (mset == null)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(final int access, String name, final String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Names that start with < are <init> and <clinit>, so the injected call never runs
				// before a super constructor.
				if (mv == null || name.startsWith("<") || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0
						|| !mset.isA(name, desc))
					return mv;
				return new MethodVisitor(API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						// loadArgs builds the Object[] from the descriptor and the access flags
						// that were passed in.
						AsmUtil.loadArgs(mv, access, desc);
						mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceMain", "jspServlet",
								"([Ljava/lang/Object;)V", false);
					}
				};
			}
		};
	}
}
