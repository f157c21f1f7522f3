package valvadex.agent.asm;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;

/**
 * Class writer that finds common super classes by reading the class files through the loader of
 * the class being transformed, so that no class is loaded while frames are computed.
 */
public class ValvaDexClassWriter extends ClassWriter {
	private static final String OBJECT = "java/lang/Object";

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		if (type1.equals(type2))
			return type1;
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		Set<String> supers = new HashSet<String>();
		for (String t = type1; t != null; t = getSuperName(loader, t)) {
			supers.add(t);
		}
		for (String t = type2; t != null; t = getSuperName(loader, t)) {
			if (supers.contains(t))
				return t;
		}
		return OBJECT;
	}

	private static String getSuperName(ClassLoader loader, String type) {
		if (OBJECT.equals(type))
			return null;
		InputStream in = null;
		try {
			String res = type + ".class";
			in = loader == null ? ClassLoader.getSystemResourceAsStream(res) : loader.getResourceAsStream(res);
			return in == null ? null : new ClassReader(in).getSuperName();
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Throwable t) {
			}
		}
	}
}
