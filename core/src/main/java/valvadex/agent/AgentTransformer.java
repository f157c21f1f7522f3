/*
 * A singleton ClassFileTransformer that runs the enabled bytecode rewriters over each loaded
 * class. The constructor builds the rewriter list through reload, and re-runs reload whenever the
 * hook configuration signature changes. transform filters classes, hands selected boot classes to
 * AsyncRunner, and records the class header in a ClassDesc. It then applies optional weaving,
 * passes the bytes through each rewriter in list order, and can dump changed classes.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.HttpPlay2ASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.Play2ExceptionHandlerASM;
import valvadex.agent.asm.Play2RejectASM;
import valvadex.agent.asm.PlayWSRequestThrowableHandlerASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.AnnotationVisitor;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {

	/**
	 * Holds the loader of the class being transformed on this thread; transform clears it in
	 * finally.
	 */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();
	private static AgentTransformer instance;

	/**
	 * Lazy singleton; synchronized so concurrent first calls build only one transformer.
	 */
	public synchronized static AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	/**
	 * reload replaces this list as a whole, and transform works on a local copy of the reference,
	 * so a reload never changes the list partway through one class.
	 */
	public List<IASM> asms = new ArrayList<IASM>();
	/**
	 * Snapshot of ConfHook's signature, used to tell whether a config change touched hook
	 * settings.
	 */
	private int hook_signature;

	private AgentTransformer() {
		// Configure is initialised before reload reads the ConfHook flags.
		Configure.getInstance();
		reload();
		hook_signature = ConfHook.getHookSignature();

		// Rebuilds the rewriters only when the hook signature differs, then stores the new one.
		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				if (ConfHook.getHookSignature() != hook_signature) {
					reload();
				}
				hook_signature = ConfHook.getHookSignature();
			}
		});

		// boot class loader로 부터 분리시켜야 하는 class
		if (ConfHook._enable_asm_async) {
			// These classes are matched by the hash of their internal name, in both transform and
			// ignoreInstrument.
			asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
			asynchook.put("sun/net/www/http/HttpClient".hashCode());
			asynchook.put("java/net/Socket".hashCode());
			asynchook.put("java/io/FileInputStream".hashCode());
			asynchook.put("java/io/FileOutputStream".hashCode());
			asynchook.put("java/lang/Thread".hashCode());
			asynchook.put("java/sql/DriverManager".hashCode());
		}

	}

	/**
	 * Builds the list in a fresh local and assigns it at the end. The order of adds is the order
	 * in which transform applies the rewriters.
	 */
	public void reload() {
		List<IASM> temp = new ArrayList<IASM>();

		if (ConfHook._enable_asm_http) {
			temp.add(new HttpServiceASM());
			// Play2 rewriters are added only when HTTP hooking is on.
			if (Configure.PLAY2_ENABLED) {
				temp.add(new HttpPlay2ASM());
				temp.add(new Play2ExceptionHandlerASM());
				temp.add(new PlayWSRequestThrowableHandlerASM());
				temp.add(new Play2RejectASM());
			}

		}
		if (ConfHook._enable_asm_nonhttp)
			temp.add(new ServiceASM());
		if (ConfHook._enable_asm_jdbc) {
			temp.add(new JDBCCallableStatementASM());
			temp.add(new JDBCPreparedStatementASM());
			temp.add(new JDBCStatementASM());
			temp.add(new JDBCResultSetASM());
			temp.add(new JDBCConnectionOpenASM());
			temp.add(new ConnectionPoolASM());
			if (ConfHook.hook_drivermanager_enabled) {
				temp.add(new JDBCDriverManagerOpenASM());
			}
		}
		if (ConfHook._enable_asm_httpc) {
			temp.add(new HttpcASM());
			temp.add(new SocketASM());
		}
		if (ConfHook._enable_asm_method) {
			temp.add(new MethodLogASM());
			temp.add(new MethodASM());
			temp.add(new MethodStatASM());
			temp.add(new JspServletASM());
			temp.add(new CapArgsASM());
			temp.add(new CapReturnASM());
			temp.add(new CapThisASM());
			temp.add(new MethodErrorASM());
		}
		if (ConfHook._enable_asm_etc) {
			temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
			temp.add(new FileOpenASM());
			temp.add(new SpringExceptionHandlerASM());
			temp.add(new CustomLeakOpenASM());
			temp.add(new CustomLeakCloseASM());
		}
		if (ConfHook.trace_thread_start_enabled) {
			temp.add(new ThreadStartASM());
		}

		asms = temp;
	}

	/**
	 * The field initializer runs before the constructor body, so the set exists when the
	 * constructor fills it.
	 */
	private IntSet asynchook = new IntSet();

	/**
	 * The class currently handed to the rewriters; it is static, so it is shared by all threads.
	 */
	public static String hookingClass = null;

	public byte[] transform(final ClassLoader loader, final String className, final Class _classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		try {
			hookingCtx.set(loader);
			// A null return tells the JVM to keep the class bytes unchanged.
			if (className == null)
				return null;
			// First load, not a redefinition. Listed classes are queued with their bytes for
			// AsyncRunner and left unchanged now; other classes with no loader (boot classes) are
			// skipped.
			if (_classBeingRedefined == null) {
				// boot classloader
				// 분리가 필요한 class는 수집하여 처리하기로 함
				if (asynchook.contains(className.hashCode())) {
					AsyncRunner.getInstance().add(loader, className, classfileBuffer);
					return null;
				}

				if (loader == null) {
					return null;
				}
			}
			if (ignoreInstrument(className, loader == null)) {
				return null;
			}

			// On Java 9 and later, while the SQL tracer is still the java8 variant, the first load
			// of java/sql/Driver replaces it with one created for that loader.
			if (SystemUtil.IS_JAVA_OVER9() && TraceSQL.isql == SqlTraceFactory.java8
					&& "java/sql/Driver".equals(className)) {
				TraceSQL.isql = SqlTraceFactory.create(loader);
			}

			final ClassDesc classDesc = new ClassDesc();
			// This read pass only records the header into classDesc and registers
			// controller-annotated classes; nothing is written.
			ClassReader cr = new ClassReader(classfileBuffer);
			cr.accept(new ClassVisitor(IASM.API) {
				@Override
				public void visit(final int version, int access, final String name, final String signature,
						final String superName, final String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}

				@Override
				public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
					if (AdHocReqMapManager.isController(desc)) {
						AdHocReqMapManager.regist(classDesc.name, loader);
					}
					return super.visitAnnotation(desc, visible);
				}

			}, 0);

			classDesc.classBeingRedefined = _classBeingRedefined;
			// Interfaces are never rewritten.
			if (AsmUtil.isInterface(cr.getAccess())) {
				return null;
			}

			// Kept so the dump step can tell whether any rewriter or weaving changed the bytes.
			byte[] originClassfileBuffer = classfileBuffer;

			// Weaving runs first, so the rewriters see the woven bytes.
			if (WeaveMain.hasWeave()) {
				classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);
			}

			hookingClass = className;

			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			List<IASM> workAsms = asms;
			int max = workAsms.size();
			// A rewriter that ignores the class returns the writer itself. Otherwise the bytes are
			// fully re-read through its visitor, and a fresh writer starts the next step, so each
			// rewriter works on the previous one's output. With three rewriters where only the
			// second matches, exactly one rewrite pass runs.
			for (int i = 0; i < max; i++) {
				cv = workAsms.get(i).transform(cv, className, classDesc);
				if (cv != cw) {
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();
					cv = cw = getClassWriter(classDesc);
				}
			}

			// Only changed classes are dumped, and write errors are ignored so dumping never
			// blocks loading.
			if (ConfHook.hook_dump_enabled && classfileBuffer != null) {
				if (originClassfileBuffer != classfileBuffer) {
					try {
						File dumpFile = new File(ConfHook.getDumpBase(), className.replace('/', '.') + ".class");
						FileUtil.save(dumpFile, classfileBuffer);
					} catch (Throwable t) {
					}
				}
			}

			return classfileBuffer;
		} catch (STOP t) {
		} catch (Throwable t) {
			Logger.println("A222", 10, "Transformer " + className, t);
			return null;
		} finally {
			// Cleared on every exit, including the early returns.
			hookingCtx.set(null);
		}
		return null;
	}

	/**
	 * Skips the agent's own classes, reflection and proxy classes, org/hyperic, and configured
	 * ignores. Boot classes are skipped too, unless they are in the async set.
	 */
	public boolean ignoreInstrument(String className, boolean isBoot) {

		if (className.startsWith("valvadex/"))
			return true;
		if (className.startsWith("sun/reflect/"))
			return true;
		if (className.startsWith("com/sun/proxy/"))
			return true;
		if (className.startsWith("org/hyperic/"))
			return true;
		if (ConfHook.hook_ignore_classes.hasKey(className))
			return true;

		if (isBoot) {
			if (!asynchook.contains(className.hashCode()))
				return true;
		}
		return false;
	}

	/**
	 * Versions 45 through Java 6 get only COMPUTE_MAXS; newer class files also get COMPUTE_FRAMES,
	 * since the Java 7+ verifier requires stack map frames.
	 */
	public static ClassWriter getClassWriter(ClassDesc classDesc) {
		ClassWriter cw;
		switch (classDesc.version) {
		case 45:
		case valvadex.org.objectweb.asm.Opcodes.V1_2:
		case valvadex.org.objectweb.asm.Opcodes.V1_3:
		case valvadex.org.objectweb.asm.Opcodes.V1_4:
		case valvadex.org.objectweb.asm.Opcodes.V1_5:
		case valvadex.org.objectweb.asm.Opcodes.V1_6:
		case valvadex.org.objectweb.asm.Opcodes.V1_1:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
		}
		return cw;
	}

}
