/*
 * Reads the Weave class into a ClassNodeX and weaves it into Target's bytes. The result is loaded
 * under Target's name and called by reflection. The assertions check four things: a weave method
 * wraps the original body through OriginMethod.call, a weave-only method is added, the original
 * body survives under a "$$" name, and a weave method with no counterpart in Target is left out.
 */
package valvadex.agent.asm.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.FileUtil;

public class WeaveMainTest {

	public static class Target {
		public String hello(String name) {
			return "hello " + name;
		}

		public int add(int a, int b) {
			return a + b;
		}
	}

	@Weaving
	public static class Weave {
		private int calls;

		public String hello(String name) {
			calls++;
			return "<" + (String) OriginMethod.call() + ">";
		}

		public int add(int a, int b) {
			return ((Integer) OriginMethod.call()).intValue() * 10 + calls;
		}

		public String extra() {
			return "extra";
		}

		public String missing() {
			return (String) OriginMethod.call();
		}
	}

	static byte[] bytes(Class<?> c) throws Exception {
		// Builds the resource path from the binary class name, e.g.
		// "/valvadex/agent/asm/weaving/WeaveMainTest$Target.class".
		InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
		try {
			return FileUtil.readAll(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void mergesWeavingClassAroundTheOriginalBody() throws Exception {
		ClassNodeX weave = new ClassNodeX();
		new ClassReader(bytes(Weave.class)).accept(weave, 0);
		weave.buildWeave();
		weave.parent = new WeavePackage();
		assertEquals("class", weave.match);

		final String name = Target.class.getName();
		final byte[] woven = WeaveMain.weaving(getClass().getClassLoader(), weave, bytes(Target.class));
		// The child loader defines Target's name from the woven bytes instead of asking its
		// parent, which has already loaded the unwoven Target.
		Class<?> c = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (n.equals(name))
					return defineClass(n, woven, 0, woven.length);
				return super.loadClass(n, resolve);
			}
		}.loadClass(name);
		Object o = c.newInstance();

		assertEquals("<hello x>", c.getMethod("hello", String.class).invoke(o, "x"));
		// add(2, 3) yields 5 from the original body, 5 * 10 = 50, plus calls = 1 from the hello
		// call before it on the same instance, giving 51. Swapping the two calls would give 50.
		assertEquals(51, c.getMethod("add", int.class, int.class).invoke(o, 2, 3));
		assertEquals("extra", c.getMethod("extra").invoke(o));
		assertNotNull(c.getDeclaredMethod("$$hello", String.class));
		for (Method m : c.getDeclaredMethods()) {
			assertEquals(false, m.getName().equals("missing"));
		}
	}
}
