/*
 * Reads a plugin jar, from a file or from in-memory bytes, and accepts it only when its manifest
 * names a PlugIn and its Agent-Version equals WConf.AgentVersion. It then keeps the bytes of each
 * .class entry. parseBytes turns those bytes into ClassNodeX nodes and sorts them into weaving
 * classes and plain helper classes, and regist copies the weaving classes into the shared class,
 * super and interface tables. WeaveMain calls load, parseBytes and regist in that order.
 */
package valvadex.agent.asm.weaving;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.BitUtil;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class WeavePackage {

	/**
	 * The jar file name, or the reserved name for a bundled jar.
	 */
	public String jarname;
	// class_name, rawBytes
	public StringKeyLinkedMap<byte[]> rawEntry = new StringKeyLinkedMap<>();
	/**
	 * Parsed nodes whose match is set and is not "ignore", keyed by realClassName.
	 */
	public StringKeyLinkedMap<ClassNodeX> weavingEntry = new StringKeyLinkedMap<>();
	/**
	 * Classes with no match value, keyed by realClassName; WeaveMain defines their bytes into the
	 * target loader instead of weaving them.
	 */
	public Map<String, byte[]> addClassEntry = new HashMap<>();

	/**
	 * Manifest values read by loadBytes; PlugIn and AgentVersion decide compatibility, and Build
	 * decides which package wins in WeaveMain.push.
	 */
	public String AgentVersion;
	public String PlugIn;
	public int Build;

	/**
	 * Returns null when incompatible, which WeaveMain.push ignores.
	 */
	public static WeavePackage load(File jar) {
		WeavePackage wb = new WeavePackage();
		wb.loadBytes(jar);
		if (wb.isCompatible() == false) {
			Logger.println("Weaving", "Not Compatable " + wb.toString());
			return null;
		}
		return wb;
	}

	public static WeavePackage load(String name, byte[] b) {
		WeavePackage wb = new WeavePackage();
		wb.jarname = name;
		wb.loadBytes(b);
		if (wb.isCompatible() == false) {
			Logger.println("Weaving",
					"Not Compatable Plugin: " + name + " " + wb.Build + " " + wb.AgentVersion);
			return null;
		}
		return wb;
	}

	public boolean isCompatible() {
		// Needs an exact string match of Agent-Version; a blank PlugIn always fails.
		return StringUtil.isNotEmpty(PlugIn) && WConf.AgentVersion.equals(AgentVersion);
	}

	private void loadBytes(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Attributes attr = jarFile.getManifest().getMainAttributes();

			PlugIn = StringUtil.trimEmpty(attr.getValue("PlugIn"));
			Build = CastUtil.cint(attr.getValue("Build"));
			AgentVersion = StringUtil.trimEmpty(attr.getValue("Agent-Version"));

			// Class bytes are read only for a compatible jar; an incompatible one keeps just its
			// manifest values for logging.
			if (isCompatible()) {
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (name.endsWith(".class") == false)
						continue;
					InputStream is = jarFile.getInputStream(entry);
					byte[] bytes = FileUtil.readAll(is);
					if (!ArrayUtil.isEmpty(bytes))
						rawEntry.put(StringUtil.cutOut(name, "."), bytes);
				}
			}

			this.jarname = jar.getName();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			FileUtil.close(jarFile);
		}
	}

	private void loadBytes(byte[] bytes) {
		JarInputStream jar = null;
		try {
			jar = new JarInputStream(new ByteArrayInputStream(bytes));
			Attributes attr = jar.getManifest().getMainAttributes();

			PlugIn = StringUtil.trimEmpty(attr.getValue("PlugIn"));
			Build = CastUtil.cint(attr.getValue("Build"));
			AgentVersion = StringUtil.trimEmpty(attr.getValue("Agent-Version"));

			if (isCompatible()) {
				for (JarEntry ent = jar.getNextJarEntry(); ent != null; ent = jar.getNextJarEntry()) {
					// Reads the body of the entry that getNextJarEntry just positioned the stream
					// on.
					byte[] buff = FileUtil.readAll(jar);
					if (buff != null && ArrayUtil.isEmpty(buff) == false) {
						if (ent.getName().endsWith(".class")) {
							rawEntry.put(ent.getName(), buff);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(jar);
		}
	}

	/**
	 * Returns false with no entries, or as soon as a class targets a newer JDK than the running
	 * one. For example, major 55 on a JVM whose major is 52 fails, and WeaveMain then skips regist
	 * for the whole package.
	 */
	public boolean parseBytes() {
		if (rawEntry == null || rawEntry.size() == 0)
			return false;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<byte[]>> en = rawEntry.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<byte[]> ent = en.nextElement();
			ClassNodeX node = new ClassNodeX();
			new ClassReader(ent.getValue()).accept(node, 0);
			node.parent = this;
			node.buildWeave();
			// class version check;
			int major = BitUtil.getLow(node.version);
			if (major > SystemUtil.majorVersion){
				Logger.println("Weaving", "fail " + toString() + " because " + node.name + " compiled by jdk" + SystemUtil.getJavaVersion(major));
				return false;
			}

			// A null match marks a helper class; "ignore" is dropped; any other value is a weaving
			// class.
			if (node.match == null) {
				addClassEntry.put(node.realClassName, ent.getValue());
			} else if (node.match.equals("ignore") == false) {
				weavingEntry.put(node.realClassName, node);
			}

		}
		return true;
	}

	/**
	 * The first package to register a name in a table keeps it, and later ones are only logged;
	 * match values other than class, super and interface are not registered.
	 */
	public void regist(StringKeyLinkedMap<ClassNodeX> classTable, StringKeyLinkedMap<ClassNodeX> superTable,
			StringKeyLinkedMap<ClassNodeX> interfaceTable) {
		StringEnumer en = weavingEntry.keys();
		while (en.hasMoreElements()) {
			String className = en.nextString();
			ClassNodeX classNode = weavingEntry.get(className);
			if (classNode.match.equals("class")) {
				ClassNodeX old = classTable.get(className);
				if (old == null)
					classTable.put(className, classNode);
				else
					warning(className, old, classNode);
			} else if (classNode.match.equals("super")) {
				ClassNodeX old = superTable.get(className);
				if (old == null)
					superTable.put(className, classNode);
				else
					warning(className, old, classNode);
			} else if (classNode.match.equals("interface")) {
				ClassNodeX old = interfaceTable.get(className);
				if (old == null)
					interfaceTable.put(className, classNode);
				else
					warning(className, old, classNode);
			}
		}
	}

	/**
	 * Exceptions are swallowed so that a failed log message never stops registration.
	 */
	private void warning(String className, ClassNodeX loaded, ClassNodeX newLoad) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(AnsiPrint.red("Warning!!"));
			sb.append(" fail to load ").append(className);
			sb.append(" from [").append(newLoad.parent.jarname).append("]");
			sb.append(" because the weaving-class has already loaded from [")
					.append(loaded.parent.jarname).append("]");
			Logger.info("WEAVING", sb.toString());
		} catch (Exception e) {
		}
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(PlugIn);
		builder.append("] Build=").append(FormatUtil.p000(Build));
		builder.append(" AgentVersion=").append(AgentVersion);
		builder.append(" jarname=").append(jarname);
		return builder.toString();
	}

}
