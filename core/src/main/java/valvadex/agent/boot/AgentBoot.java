/*
 * Runs the agent's one-time startup under a class lock, with a flag that turns any later call into
 * a no-op. The order matters. Configuration is loaded before the banner and the first log lines.
 * Module reads are granted before the transformer is registered, so the code it injects into
 * platform classes can link. Already loaded classes are redefined only after registration, so the
 * transformer sees them. Other services are then started through their getInstance or setup calls,
 * and the boot info pack is built, stored in AgentInfo and sent.
 */
package valvadex.agent.boot;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.agent.AdHocReqMapManager;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.stat.StatSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.util.CpuProfile;
import valvadex.agent.warning.ExceptionWarning;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.TextValue;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

/**
 * Starts the agent once (not at all with -Dvalvadex.disabled=true): settings, log and banner,
 * identity, the session to the collector, weaving plugins, the transformer (redefining the loaded
 * classes that the ASMs reserve), then the threads that nothing else starts and the boot info.
 */
public class AgentBoot {
	public static boolean agent_main;
	public static boolean pre_main;
	public static boolean can_redefine;
	private static boolean booted;

	public static synchronized void boot(String options) {
		// Because the method is synchronized and sets booted, a premain and an agentmain in the
		// same process start the agent only once.
		if (booted || "true".equals(System.getProperty("valvadex.disabled")))
			return;
		booted = true;
		try {
			String home = JarUtil.getJarLocation(AgentBoot.class);
			// An explicit -Dvalvadex.home takes precedence; otherwise the agent jar's location is
			// used when it can be found.
			if (System.getProperty("valvadex.home") == null && home != null)
				System.setProperty("valvadex.home", home);
			Configure conf = Configure.getInstance();
			conf.reload();
			Logo.print();
			Logger.info("INIT", (agent_main ? "agentmain" : "premain") + " home=" + System.getProperty("valvadex.home")
					+ " config=" + conf.getPropertyFile());
			SecurityMaster secu = SecurityMaster.getInstance();
			Logger.info("INIT", "oname=" + secu.ONAME + " oid=" + secu.OID);
			TcpRequestMgr.getInstance();
			WeaveMain.load();
			AgentTransformer transformer = AgentTransformer.getInstance();
			addReads();
			JavaAgent.instrumentation.addTransformer(transformer);
			// Reserved classes that are already loaded are redefined only when redefinition is
			// supported and the boot scan is enabled; otherwise they stay unhooked.
			if (can_redefine && conf._enable_boot_scan)
				redefineReserved(transformer, conf.boot_redefine_size);

			CounterExecutingManager.getInstance();
			CpuProfile.getInstance();
			ExceptionWarning.getInstance();
			AdHocReqMapManager.setActive();
			KubeUtil.loadContainerId();
			DataTextAgent.getInstance();
			StatSender.getInstance();

			AgentInfo.info = bootInfo(secu);
			DataPackSender.sendBoot(AgentInfo.info);
		} catch (Throwable t) {
			Logger.println("A300", 10, "boot failed", t);
		}
	}

	/**
	 * On Java 9+ the hooks put into java.base and java.sql classes call the agent's classes, which
	 * sit in the boot loader's unnamed module: those modules must read it, and java.base opens to it
	 * the package of the HttpURLConnection that ForHttpURLConnection reads by reflection, java.lang
	 * for AddNewClass's defineClass, and the package of the file stores whose mount point
	 * ThreadDiskUsage reads.
	 */
	private static void addReads() {
		if (!SystemUtil.IS_JAVA_OVER9())
			return;
		try {
			Method getModule = Class.class.getMethod("getModule");
			// Looked up by reflection, since Module and redefineModule exist only from Java 9 on.
			Method redefine = Instrumentation.class.getMethod("redefineModule", Class.forName("java.lang.Module"),
					Set.class, Map.class, Map.class, Set.class, Map.class);
			Set reads = Collections.singleton(getModule.invoke(AgentBoot.class));
			Map opens = new HashMap();
			opens.put("sun.net.www.protocol.http", reads);
			opens.put("java.lang", reads);
			opens.put("sun.nio.fs", reads);
			// Index 0 reaches java.base through Object and gets the opens as well; java.sql,
			// reached through DriverManager, gets only the read edge.
			Class[] in = { Object.class, ClassLoader.getSystemClassLoader().loadClass("java.sql.DriverManager") };
			for (int i = 0; i < in.length; i++)
				redefine.invoke(JavaAgent.instrumentation, getModule.invoke(in[i]), reads, Collections.emptyMap(),
						i == 0 ? opens : Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
		} catch (Throwable t) {
			Logger.println("A305", 10, "module reads " + t);
		}
	}

	private static void redefineReserved(AgentTransformer transformer, int batch) {
		ReservedSet reserved = new ReservedSet();
		// Each ASM adds the classes it needs redefined.
		for (int i = 0; i < transformer.asms.size(); i++)
			transformer.asms.get(i).reserved(reserved);
		Instrumentation inst = JavaAgent.instrumentation;
		List<ClassDefinition> defs = new ArrayList<ClassDefinition>();
		Class[] loaded = inst.getAllLoadedClasses();
		for (int i = 0; i < loaded.length; i++) {
			// Loaded class names are dotted, while ReservedSet holds slash names.
			String name = loaded[i].getName().replace('.', '/');
			if (!reserved.contains(name) || !inst.isModifiableClass(loaded[i]))
				continue;
			ClassLoader loader = loaded[i].getClassLoader();
			// Bootstrap classes have a null loader, so their bytes come from the system resource
			// lookup.
			InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(name + ".class")
					: loader.getResourceAsStream(name + ".class");
			try {
				defs.add(new ClassDefinition(loaded[i], FileUtil.readAll(in)));
			} catch (Throwable t) {
				Logger.println("A301", 10, "boot redefine read " + name + " " + t);
			} finally {
				FileUtil.close(in);
			}
			// Flushes a batch once it reaches the set size; Math.max turns a batch size of 0 or
			// less into one class per call.
			if (defs.size() >= Math.max(1, batch))
				redefine(defs);
		}
		// Redefines whatever is left from the last, partial batch.
		redefine(defs);
	}

	/** The transformer hooks the classes while they are redefined. */
	private static void redefine(List<ClassDefinition> defs) {
		if (defs.isEmpty())
			return;
		try {
			JavaAgent.instrumentation.redefineClasses(defs.toArray(new ClassDefinition[defs.size()]));
			Logger.info("INIT", "boot redefined " + defs.size() + " classes");
		} catch (Throwable t) {
			Logger.println("A302", 10, "boot redefine " + t);
		}
		// The list is cleared even when redefinition failed, so a failed batch is dropped rather
		// than carried into the next one.
		defs.clear();
	}

	private static ParamPack bootInfo(SecurityMaster secu) {
		ParamPack p = new ParamPack();
		p.param.put("oname", new TextValue(secu.ONAME));
		p.param.put("pid", new TextValue(Integer.toString(SysJMX.getProcessPID())));
		p.param.put("boot", new TextValue(agent_main ? "agentmain" : "premain"));
		String[] keys = { "java.version", "java.vendor", "os.name", "os.arch", "valvadex.home" };
		for (int i = 0; i < keys.length; i++)
			p.param.put(keys[i], new TextValue(System.getProperty(keys[i], "")));
		return p;
	}
}
