package valvadex.agent.setup;

import java.util.List;

import valvadex.util.JarUtil;

/**
 * Run by AttachAgent with the attach API on its class path. With no arguments it lists the
 * running JVMs ("pid name"); with "pid" it loads this agent jar into that JVM.
 */
public class InternalMain {

	public static void main(String[] args) throws Exception {
		ClassLoader loader = InternalMain.class.getClassLoader();
		Class<?> vm = Class.forName("com.sun.tools.attach.VirtualMachine", true, loader);
		if (args.length == 0) {
			Class<?> vmd = Class.forName("com.sun.tools.attach.VirtualMachineDescriptor", true, loader);
			List<?> list = (List<?>) vm.getMethod("list").invoke(null);
			for (Object d : list) {
				System.out.println(vmd.getMethod("id").invoke(d) + " " + vmd.getMethod("displayName").invoke(d));
			}
			return;
		}
		Object m = vm.getMethod("attach", String.class).invoke(null, args[0]);
		try {
			vm.getMethod("loadAgent", String.class).invoke(m, JarUtil.getThisJarName(InternalMain.class));
		} finally {
			vm.getMethod("detach").invoke(m);
		}
	}
}
