/*
 * The constructor builds maps from exact internal class names to the servlet service and filter
 * doFilter signatures. transform also consults the woven httpTx set. A matched instance method is
 * wrapped in HttpServiceMV: at entry TraceMain.startHttpFilter or startHttpService gets the first
 * two arguments and returns a handle. Void methods may then leave at once when TraceMain.reject
 * says so. Every return calls endHttpService(handle, null), and a Throwable calls
 * endHttpService(handle, t) before AroundMV throws it again.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Turns servlet service calls, filter calls and the @Tracing(tx="http") weaving methods into HTTP
 * transactions. A request that the throttle rejects returns at once.
 */
public class HttpServiceASM extends IASM implements Opcodes {
	private static final String TRACEMAIN = "valvadex/agent/trace/TraceMain";
	private static final String SERVICE = "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String FILTER = "doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

	/**
	 * Lookup is by exact internal name, so only the named class itself is hooked, not its
	 * subclasses.
	 */
	private Map<String, HookingSet> servlets = new HashMap<String, HookingSet>();
	private Map<String, HookingSet> filters = new HashMap<String, HookingSet>();

	public HttpServiceASM() {
		if (ConfHook.hook_http_default_enabled) {
			AsmUtil.add(servlets, "javax/servlet/http/HttpServlet", SERVICE);
		}
		// Only the class names of the configured entries are used; every hooked servlet gets the
		// standard service signature.
		for (String c : HookingSet.getClassAndKey(ConfHook.hook_httpservlet_classes).keySet()) {
			AsmUtil.add(servlets, c, SERVICE);
		}
		for (String c : HookingSet.getClassAndKey(ConfHook.hook_http_filters).keySet()) {
			AsmUtil.add(filters, c, FILTER);
		}
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Read on each transform, so the switch affects classes loaded after it changes.
		if (ConfHook.hook_http_enabled == false)
			return cv;
		final HookingSet servlet = servlets.get(className);
		final HookingSet filter = filters.get(className);
		final HookingSet weave = WeavingHookSet.httpTx.get(className);
		if (servlet == null && filter == null && weave == null)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Static methods are skipped because the injected code reads the arguments from
				// slots 1 and 2, which hold the first two arguments only in an instance method.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
					return mv;
				// Filters are checked first, so a method matching both sets starts as a filter.
				if (filter != null && filter.isA(name, desc))
					return new HttpServiceMV(access, desc, mv, "startHttpFilter");
				if ((servlet != null && servlet.isA(name, desc)) || (weave != null && weave.isA(name, desc))) {
					Type[] args = Type.getArgumentTypes(desc);
					// Requiring two leading object arguments ensures slots 1 and 2 hold references
					// that ALOAD can read; a primitive argument there would fail verification.
					if (args.length >= 2 && args[0].getSort() == Type.OBJECT && args[1].getSort() == Type.OBJECT)
						return new HttpServiceMV(access, desc, mv, "startHttpService");
				}
				return mv;
			}
		};
	}

	static class HttpServiceMV extends AroundMV {
		private String start;

		HttpServiceMV(int access, String desc, MethodVisitor mv, String start) {
			super(access, desc, mv);
			this.start = start;
		}

		@Override
		protected void enter() {
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, start, "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
					false);
		}

		@Override
		protected void entered() {
			// A bare RETURN is valid only in a void method, so non-void methods are never rejected
			// early.
			if (returnType.getSort() != Type.VOID)
				return;
			Label go = new Label();
			mv.visitVarInsn(ALOAD, stat);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "reject",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			// reject returns null to let the request go on. Otherwise the method returns at once.
			// That RETURN goes straight to the next visitor before the guarded range starts, so it
			// gets neither endHttpService nor the catch-all handler.
			mv.visitJumpInsn(IFNULL, go);
			mv.visitInsn(RETURN);
			mv.visitLabel(go);
		}

		@Override
		protected void exit(int opcode) {
			// Runs before every return opcode with a null Throwable; the return value is not
			// passed.
			mv.visitVarInsn(ALOAD, stat);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
					false);
		}

		@Override
		protected void error() {
			// The stack goes from Throwable to Throwable, handle, Throwable; the call consumes the
			// last two and leaves the Throwable for ATHROW.
			loadStatAndError();
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
					false);
		}
	}
}
