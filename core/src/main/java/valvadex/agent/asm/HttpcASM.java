/*
 * Picks the methods to trace in order. First the built-in table keyed by exact internal class
 * name, then the method patterns (two fixed Netty client entries plus hook_httpc_patterns). With
 * no match there, SAP JCo function implementors or classes matched by the configured supers and
 * interfaces get all their public methods hooked. Each hooked method is wrapped in HttpcMV, which
 * calls startHttpc with a helper name, method name, descriptor, this and the arguments. It ends
 * with endHttpc on return or throw.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

/**
 * Traces outbound calls: the built-in HTTP and RPC clients that HttpcTraceHelper knows, the SAP
 * JCo functions (hook_httpc_sap3_enabled), and the methods of hook_httpc_patterns and of the
 * classes matched by hook_httpc_supers/_interfaces. The helper is chosen by the class name passed.
 */
public class HttpcASM extends IASM implements Opcodes {
	/**
	 * Evaluated once when the class initializes, so the async helper is chosen for the whole run.
	 */
	static final String TRACEHTTPC = Configure.PLAY2_ENABLED ? "valvadex/agent/trace/TraceHttpcAsync"
			: "valvadex/agent/trace/TraceHttpc";
	private static final String JCO = "com/sap/conn/jco/JCoFunction";
	private static final String URLCON = "sun/net/www/protocol/http/HttpURLConnection";

	private Map<String, HookingSet> target = new HashMap<String, HookingSet>();
	private List<HookingSet> patterns = HookingSet
			.getHookingMethodSet("com.netflix.ribbon.transport.netty.http.LoadBalancingHttpClient.submit,"
					+ "io.reactivex.netty.protocol.http.client.HttpClientImpl.submit," + ConfHook.hook_httpc_patterns);
	private List<StrMatch> supers = HookingSetUtil.getMatchList(ConfHook.hook_httpc_supers);
	private List<StrMatch> interfaces = HookingSetUtil.getMatchList(ConfHook.hook_httpc_interfaces);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(URLCON);
	}

	public HttpcASM() {
		AsmUtil.add(target, URLCON, "getInputStream()Ljava/io/InputStream;");
		AsmUtil.add(target, URLCON, "connect()V");
		AsmUtil.add(target, URLCON, "getOutputStream()Ljava/io/OutputStream;");
		AsmUtil.add(target, "org/apache/commons/httpclient/HttpClient",
				"executeMethod(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I");
		String http43 = "doExecute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
		AsmUtil.add(target, "org/apache/http/impl/client/InternalHttpClient", http43);
		AsmUtil.add(target, "org/apache/http/impl/client/MinimalHttpClient", http43);
		AsmUtil.add(target, "org/apache/http/impl/client/AbstractHttpClient", http43);
		AsmUtil.add(target, "org/apache/http/impl/client/AbstractHttpClient",
				"execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;");
		AsmUtil.add(target, "org/apache/soap/rpc/Call",
				"invoke(Ljava/net/URL;Ljava/lang/String;)Lorg/apache/soap/rpc/Response;");
		AsmUtil.add(target, "play/libs/ws/ning/NingWSRequest",
				"execute(Lcom/ning/http/client/Request;)Lplay/libs/F$Promise;");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The exact table wins; patterns are consulted only for classes not in it.
		HookingSet mset = target.get(className);
		if (mset == null)
			mset = HookingSet.getMatch(patterns, className);
		String helper = className;
		boolean all = false;
		if (mset == null) {
			// For a JCo function the helper name becomes the interface name, so the trace side
			// picks the JCo helper instead of one for the concrete class.
			if (ConfHook.hook_httpc_sap3_enabled && implement(classDesc, JCO)) {
				helper = JCO;
				all = true;
			} else {
				all = HookingSet.isSubOf(supers, interfaces, classDesc);
			}
			if (all == false)
				return cv;
		}
		final HookingSet methods = mset;
		final boolean allPublic = all;
		final String helperName = helper;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || name.startsWith("<") || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				// In all-public mode every public method with code is hooked, static ones
				// included, since only constructors, initializers, abstract and native methods are
				// filtered above.
				if (allPublic ? (access & ACC_PUBLIC) != 0 : methods.isA(name, desc))
					return new HttpcMV(access, helperName, name, desc, mv);
				return mv;
			}
		};
	}

	/**
	 * Checks only the interfaces listed in this class's own header, not those inherited from
	 * superclasses or superinterfaces.
	 */
	private static boolean implement(ClassDesc classDesc, String inf) {
		for (int i = 0; classDesc.interfaces != null && i < classDesc.interfaces.length; i++) {
			if (inf.equals(classDesc.interfaces[i]))
				return true;
		}
		return false;
	}

	static class HttpcMV extends AroundMV {
		private String className;
		private String name;

		HttpcMV(int access, String className, String name, String desc, MethodVisitor mv) {
			super(access, desc, mv);
			this.className = className;
			this.name = name;
		}

		@Override
		protected void enter() {
			// className here is the helper name chosen in transform, which for JCo functions is
			// the interface name.
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, name);
			AsmUtil.PUSH(mv, desc);
			AsmUtil.loadThis(mv, access);
			AsmUtil.loadArgs(mv, access, desc);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "startHttpc",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
					false);
		}

		@Override
		protected void exit(int opcode) {
			// Pushes the handle and a boxed copy of the return value, then a null Throwable, so
			// endHttpc(handle, value, null) runs while the original value stays below for the
			// return.
			loadStatAndReturn();
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "endHttpc",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}

		@Override
		protected void error() {
			loadStatAndError();
			mv.visitInsn(ACONST_NULL);
			// The stack goes Throwable, handle, Throwable, null and the swap gives Throwable,
			// handle, null, Throwable, matching (handle, no value, error) and leaving the
			// Throwable for ATHROW.
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "endHttpc",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
