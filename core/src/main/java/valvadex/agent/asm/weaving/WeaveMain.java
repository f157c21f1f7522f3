/*
 * Loads weaving plugins into three static lookup tables, keyed by exact class name, by superclass
 * name and by interface name. At class-load time it rewrites a matching class by merging the
 * plugin class's methods and fields into the loaded class bytes. load must run before
 * weaving(loader, bytes, desc), because that lookup reads the tables load fills. The tables, the
 * _hasWeave flag and the CPU counters are static state shared by every call. Initializers are
 * chained onto the originals, new methods are appended, and existing methods are either replaced
 * in place or renamed with a "$$" prefix so the woven body can still call them.
 */
package valvadex.agent.asm.weaving;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfWeaving;
import valvadex.lang.var.I2;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.JSRInlinerAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.LinkedMap;
import valvadex.util.LinkedSet;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.SysJMX;

public class WeaveMain {

    /**
     * Set only at the end of load; true when at least one of the three tables holds an entry.
     */
    static boolean _hasWeave = false;
    /**
     * Filled by WeavePackage.regist during load. Each table maps a real class name to the weaving
     * node, and the first package to register a name keeps it.
     */
    static StringKeyLinkedMap<ClassNodeX> classTable = new StringKeyLinkedMap<ClassNodeX>();
    static StringKeyLinkedMap<ClassNodeX> superTable = new StringKeyLinkedMap<ClassNodeX>();
    static StringKeyLinkedMap<ClassNodeX> interfaceTable = new StringKeyLinkedMap<ClassNodeX>();

    /**
     * Cumulative thread CPU nanoseconds spent in load, then in weaving, plus the count of woven
     * classes; printCpu reports all three.
     */
    static long loadcpu = 0;
    static long weave_cpu = 0;
    static int weave_class = 0;

    /**
     * Plugins come from the jars in valvadex.home/instrument first and then from the embedded
     * reserved names. Per PlugIn name only the highest Build is kept. On equal Build the package
     * pushed first stays, so an instrument jar beats an embedded one of the same build.
     */
    public static void load() {
        // Keyed by PlugIn name so that push keeps at most one package per plugin.
        StringKeyLinkedMap<WeavePackage> compTable = new StringKeyLinkedMap<WeavePackage>();
        long scpu = SysJMX.getCurrentThreadCPUnano();
        if (ConfWeaving.weaving_plugin_enabled) {
            File root = new File(System.getProperty("valvadex.home", "."), "instrument");
            if (root.exists()) {
                File[] files = root.listFiles();
                for (File jar : files) {
                    if (jar.isFile() && jar.getName().endsWith(".jar")) {
                        push(compTable, WeavePackage.load(jar));
                    }
                }
            }
        }
        // When basic plugins are enabled, tomcat and springboot are added to the configured set,
        // or to a new set if none is configured.
        StringLinkedSet reserved = ConfWeaving.weaving_reserved;
        if (ConfWeaving.weaving_basic_plugin_enabled) {
            if (reserved == null)
                reserved = new StringLinkedSet();
            reserved.put("tomcat");
            reserved.put("springboot");
        }
        if (reserved != null && reserved.size() > 0) {
            StringEnumer en = reserved.elements();
            while (en.hasMoreElements()) {
                String jarname = en.nextString();
                // Each reserved name is looked up as the bundled resource /weaving/<name>.jar; a
                // missing or empty resource is skipped.
                byte[] buf = embWeavingPlugin(jarname);
                int len = buf == null ? 0 : buf.length;
                if (len > 0)
                    push(compTable, WeavePackage.load(jarname, buf));
            }
        }
        // bytes to node
        Enumeration<WeavePackage> en = compTable.values();
        while (en.hasMoreElements()) {
            WeavePackage w = en.nextElement();
            // parseBytes returns false when the package has no class entries or holds a class
            // compiled for a newer JDK; such a package registers nothing.
            if (w.parseBytes()) {
                w.regist(classTable, superTable, interfaceTable);
                // 여기서 더이상 사용하지 않으니 rawData 는 제거한다.
                w.rawEntry = null;
                Logger.println("Weaving", AnsiPrint.green("Load " + w.toString()));
            }
        }

        _hasWeave = classTable.size() > 0 || superTable.size() > 0 || interfaceTable.size() > 0;
        long ecpu = SysJMX.getCurrentThreadCPUnano();
        // Accumulates across calls rather than overwriting.
        loadcpu += (ecpu - scpu);
    }

    /**
     * A null package, from an incompatible jar, is ignored. For example, existing Build 3 versus
     * new Build 4 replaces; 3 versus 3 keeps the existing one.
     */
    private static void push(StringKeyLinkedMap<WeavePackage> table, WeavePackage newComp) {
        if (newComp == null)
            return;
        WeavePackage w = table.get(newComp.PlugIn);
        if (w == null || w.Build < newComp.Build) {
            table.put(newComp.PlugIn, newComp);
        }
    }

    /**
     * Reads a jar bundled beside the agent class. Any exception yields null, which load treats the
     * same as an absent resource.
     */
    private static byte[] embWeavingPlugin(String jarname) {
        try {
            byte[] newBytes = null;
            InputStream is = JavaAgent.class.getResourceAsStream("/weaving/" + jarname + ".jar");
            if (is != null) {
                newBytes = FileUtil.readAll(is);
                is.close();
            }
            return newBytes;
        } catch (Exception e) {
        }
        return null;
    }

    public static ClassNodeX getForThis(String name) {
        return classTable.get(name);
    }

    public static ClassNodeX getForSuper(String name) {
        return superTable.get(name);
    }

    public static ClassNodeX getForInterface(String name) {
        return interfaceTable.get(name);
    }

    /**
     * Enabled with -Dweaving_dump=true, case-insensitive; each woven class is then also written to
     * the working directory.
     */
    static boolean weaving_dump_enabled = "true".equalsIgnoreCase(System.getProperty("weaving_dump"));
    /**
     * Records (loader identity hash, extra-class map identity hash) pairs so that loadNotWeaving
     * defines a package's extra classes once per loader; the set is bounded by setMax(10000).
     */
    static private LinkedSet<I2> added = new LinkedSet<I2>().setMax(10000);

    /**
     * Rewrites classfileBuffer using weavingClassNode and returns the new bytes. The original
     * class is parsed into its own node, each non-abstract weaving method is merged in by kind,
     * missing fields are added, and the node is serialized again.
     */
    public static byte[] weaving(ClassLoader loader, ClassNodeX weavingClassNode, byte[] classfileBuffer)
            throws IOException {

        long scpu = SysJMX.getCurrentThreadCPUnano();

        // Extra classes from the same plugin are put into the loader before the rewrite, so the
        // woven code can find them.
        loadNotWeaving(loader, weavingClassNode);

        ClassNodeX originClassNode = new ClassNodeX();
        new ClassReader(classfileBuffer).accept(originClassNode, 0);
        // The loops below depend on the methodMap and fieldMap of this node to find existing
        // members by key.
        originClassNode.buildNormal();

        Enumeration<LinkedMap.LinkedEntry<Method, MethodNodeWrap>> en = weavingClassNode.methodMap.entries();
        while (en.hasMoreElements()) {
            LinkedMap.LinkedEntry<Method, MethodNodeWrap> ent = en.nextElement();
            // Abstract weaving methods have no body to merge.
            if (AsmUtil.isAbstract(ent.getValue().method.access))
                continue;
            Method selectKey = ent.getKey();
            MethodNodeWrap weavingMethodWrap = ent.getValue();
            MethodNode weavingMethodNode = WeaveUtil.replace(weavingMethodWrap.method, weavingClassNode.name,
                    originClassNode.name);
            if (weavingMethodNode.name.equals("<clinit>")) {
                weavingClassConstructor(selectKey, originClassNode, weavingMethodNode);

            } else if (weavingMethodNode.name.equals("<init>")) {
                // empty const 는 할 필요없다.
                if (!WeaveUtil.isEmptyConst(weavingMethodNode)) {
                    // weaving constractor
                    weavingConstructor(selectKey, originClassNode, weavingMethodNode);
                }
            } else {
                // A method missing from the target is added only if its body contains no
                // origin-method call, since there would be no original to call. The search is
                // skipped once hasChecked is true.
                if (originClassNode.methodMap.containsKey(selectKey) == false) {
                    if (weavingMethodWrap.hasChecked == false) {
                        weavingMethodWrap.isOriginMethodCall = OriginMethodCall
                                .findOriginMethodCall(weavingMethodNode.instructions) != null;
                    }
                    if (weavingMethodWrap.isOriginMethodCall == false) {
                        originClassNode.methodMap.put(selectKey,
                                new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
                        originClassNode.methods.add(weavingMethodNode);
                    }
                } else {
                    // origin 에 메소드가 있으면
                    MethodNodeWrap oldOrigin = originClassNode.methodMap.get(selectKey);
                    OriginMethodCall replaceResult = new OriginMethodCall(originClassNode.name, weavingMethodNode);
                    replaceResult = replaceResult.replace();
                    // The woven body takes the original's access flags, so weaving cannot change a
                    // method's visibility or static-ness.
                    replaceResult.getMethodNode().access = oldOrigin.method.access;
                    // Merged means the woven body calls the original. The original is kept under a
                    // "$$" name, for example run becoming $$run, while the woven body takes the
                    // original key. Annotations are moved onto the woven body so they appear only
                    // once.
                    if (replaceResult.isMerged()) {
                        // origin &(modify / copy) 가 존재
                        oldOrigin.method.name = "$$" + oldOrigin.method.name;
                        MethodNode orgMethod = oldOrigin.method;
                        MethodNode destMethod = replaceResult.getMethodNode();
                        destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
                                destMethod.visibleAnnotations);
                        destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
                                destMethod.invisibleAnnotations);
                        /*
                         * weaving 된 어노테이션을 원복형 클래스에 넣고 origin 에서는 제거한다.
                         */
                        if (orgMethod.visibleAnnotations != null) {
                            orgMethod.visibleAnnotations.clear();
                        }
                        if (orgMethod.invisibleAnnotations != null) {
                            orgMethod.invisibleAnnotations.clear();
                        }
                        // The renamed original keeps its slot and gets a new key from its new
                        // name; the original key now points at the woven body appended at the end.
                        originClassNode.methodMap.put(new Method(orgMethod.name, orgMethod.desc),
                                new MethodNodeWrap(oldOrigin.index, orgMethod));
                        originClassNode.methodMap.put(selectKey,
                                new MethodNodeWrap(originClassNode.methods.size(), destMethod));
                        originClassNode.methods.add(destMethod);
                    } else {
                        // origin 만 수정되었음.
                        MethodNode orgMethod = oldOrigin.method;
                        MethodNode destMethod = replaceResult.getMethodNode();
                        destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
                                destMethod.visibleAnnotations);
                        destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
                                destMethod.invisibleAnnotations);
                        // Not merged: the woven body overwrites the original at the same index, so
                        // the original code is dropped.
                        originClassNode.methodMap.put(selectKey, new MethodNodeWrap(oldOrigin.index, destMethod));
                        originClassNode.methods.set(oldOrigin.index, destMethod);
                    }
                }
            }
        }
        // A weaving field is added only when no field of that name exists; an existing field of
        // the same name is kept as it is.
        for (FieldNode fieldNode : weavingClassNode.fields) {
            String fieldName = fieldNode.name;
            if (!originClassNode.fieldMap.containsKey(fieldName)) {
                originClassNode.fieldMap.put(fieldName, fieldNode);
                originClassNode.fields.add(fieldNode);
            }
        }

        byte[] b = WeaveUtil.toBytes(originClassNode);

        if (weaving_dump_enabled) {
            // For example, the class name com/foo/Bar is saved as ./com.foo.Bar.class.
            String outfile = "./" + originClassNode.name.replace('/', '.') + ".class";
            FileUtil.save(outfile, b);
            System.out.println("weaving dump: " + outfile);
        }
        long ecpu = SysJMX.getCurrentThreadCPUnano();
        weave_cpu += (ecpu - scpu);
        weave_class++;
        return b;
    }

    /**
     * With no matching target constructor, the weaving one is added whole. Otherwise the weaving
     * constructor minus its leading <init> call becomes the instance method $$init with the same
     * descriptor, and the original constructor calls it before each return. For example, for the
     * descriptor (IJLjava/lang/String;)V the visitor emits ALOAD 0, ILOAD 1, LLOAD 2, ALOAD 4 and
     * INVOKEVIRTUAL $$init, because the long takes two slots.
     */
    private static void weavingConstructor(Method selectKey, ClassNodeX originClassNode, MethodNode weavingMethodNode) {

        MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
        if (orgInit == null) {
            originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
                    new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
            originClassNode.methods.add(weavingMethodNode);
        } else {
            MethodNode weaveInit = resetConstToNormal(weavingMethodNode);
            weaveInit.name = "$$init";

            final String className = originClassNode.name;
            // Empty target node that receives the original constructor replayed through the
            // visitor below.
            MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);

            orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {

                public void visitInsn(int opcode) {
                    // IRETURN..RETURN covers every return opcode; exits by ATHROW do not reach
                    // $$init.
                    if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        int sidx = 1;
                        Type[] paramTypes = Type.getArgumentTypes(weaveInit.desc);
                        for (int i = 0; i < paramTypes.length; i++) {
                            Type type = paramTypes[i];
                            switch (type.getSort()) {
                            case Type.BOOLEAN:
                            case Type.CHAR:
                            case Type.SHORT:
                            case Type.BYTE:
                            case Type.INT:
                                mv.visitVarInsn(Opcodes.ILOAD, sidx);
                                break;
                            case Type.LONG:
                                mv.visitVarInsn(Opcodes.LLOAD, sidx);
                                break;
                            case Type.FLOAT:
                                mv.visitVarInsn(Opcodes.FLOAD, sidx);
                                break;
                            case Type.DOUBLE:
                                mv.visitVarInsn(Opcodes.DLOAD, sidx);
                                break;
                            default:
                                mv.visitVarInsn(Opcodes.ALOAD, sidx);
                                break;
                            }
                            sidx = sidx + type.getSize();
                        }
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, weaveInit.name, weaveInit.desc, false);
                    }
                    mv.visitInsn(opcode);
                }
            });
            // The rewritten constructor keeps the original index; $$init is appended and keyed by
            // its own name.
            originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
            originClassNode.methods.set(orgInit.index, newInit);
            originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
                    new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
            originClassNode.methods.add(weaveInit);
        }
    }

    /**
     * Static counterpart of weavingConstructor. The weaving <clinit> is copied whole into a static
     * $$clinit with no argument loading, and the original <clinit> calls it with INVOKESTATIC
     * before each return; with no original, the weaving one is added as is.
     */
    private static void weavingClassConstructor(Method selectKey, ClassNodeX originClassNode,
            MethodNode weavingMethodNode) {
        MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
        if (orgInit == null) {
            originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
                    new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode)); // put to last
            originClassNode.methods.add(weavingMethodNode);
        } else {
            MethodNode weaveInit = WeaveUtil.copy(weavingMethodNode);
            weaveInit.name = "$$clinit";

            final String className = originClassNode.name;
            MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);

            orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {

                public void visitInsn(int opcode) {
                    if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, weaveInit.name, weaveInit.desc, false);
                    }
                    mv.visitInsn(opcode);
                }
            });
            originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
            originClassNode.methods.set(orgInit.index, newInit);

            originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
                    new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
            originClassNode.methods.add(weaveInit);
        }
    }

    private static void loadNotWeaving(ClassLoader loader, ClassNodeX weaveClass) throws IOException {
        // 이거 1회만
        Map<String, byte[]> addNewEntry = weaveClass.parent.addClassEntry;
        // A null or empty extra-class map means the plugin has nothing to define.
        if (addNewEntry != null && addNewEntry.size() > 0) {
            int h1 = System.identityHashCode(loader);
            int h2 = System.identityHashCode(addNewEntry);
            I2 k = new I2(h1, h2);
            if (added.contains(k) == false) {
                AddNewClass.addToClassLoader(loader, addNewEntry);
                added.put(k);
            }
        }
    }

    /**
     * Returns a new node with JSR/RET subroutines inlined by JSRInlinerAdapter; m is only visited.
     */
    public static MethodNode removeJSRInstructions(MethodNode m) {
        MethodNode result = WeaveUtil.newMethodNode(m);
        m.accept(new JSRInlinerAdapter(result, m.access, m.name, m.desc, m.signature,
                m.exceptions.toArray(new String[m.exceptions.size()])));
        return result;
    }

    public static boolean hasWeave() {
        return _hasWeave;
    }

    /**
     * Lets the per-interface lookup loop be skipped when no interface weaving is registered.
     */
    public static boolean hasInterface() {
        return interfaceTable.size() > 0 ? true : false;
    }

    /**
     * The first match wins, in this order: exact class name, then superclass, then interfaces in
     * declared order. With no match, the buffer is returned unchanged.
     */
    public static byte[] weaving(ClassLoader loader, byte[] classfileBuffer, ClassDesc classDesc) throws IOException {

        ClassNodeX weaveClassNode = null;
        // ['class'] weaving
        weaveClassNode = getForThis(classDesc.name);
        if (weaveClassNode != null) {
            Logger.println("Weaving", "weaving class " + classDesc.name);
            return weaving(loader, weaveClassNode, classfileBuffer);
        }
        // ['super'] weaving
        weaveClassNode = getForSuper(classDesc.superName);
        if (weaveClassNode != null) {
            // A prefixed super or interface match applies only to class names starting with that
            // prefix. For example, with prefix com/acme/ the class org/x/Foo is returned unchanged
            // without trying other interfaces.
            if (weaveClassNode.hasPrefix && classDesc.name.startsWith(weaveClassNode.prefix) == false) {
                return classfileBuffer;
            }
            Logger.println("Weaving", "weaving super " + classDesc.name);
            return weaving(loader, weaveClassNode, classfileBuffer);
        }
        // ['interface'] weaving
        if (hasInterface()) {
            for (String inf : classDesc.interfaces) {
                weaveClassNode = getForInterface(inf);
                if (weaveClassNode != null) {
                    if (weaveClassNode.hasPrefix && classDesc.name.startsWith(weaveClassNode.prefix) == false) {
                        return classfileBuffer;
                    }
                    Logger.println("Weaving", "weaving interface " + classDesc.name);
                    return weaving(loader, weaveClassNode, classfileBuffer);
                }
            }
        }
        return classfileBuffer;
    }

    /**
     * Turns a constructor copy into a plain method body by removing every instruction up to and
     * including the first <init> call. For example, ALOAD 0, INVOKESPECIAL Object.<init>, ALOAD 0,
     * ICONST_1, PUTFIELD ... RETURN keeps ALOAD 0, ICONST_1, PUTFIELD ... RETURN. With no <init>
     * call, all instructions are removed.
     */
    public static MethodNode resetConstToNormal(MethodNode ctor) {
        MethodNode result = WeaveUtil.copy(ctor);
        // const 를 normal method 로 만든다.
        // 첫줄에 모든 abstractinsn 을 삭제하고, init 까지 첫줄에서 지운다.
        while (result.instructions.size() > 0) {
            AbstractInsnNode insn = result.instructions.getFirst();
            result.instructions.remove(insn);
            if (insn.getType() == AbstractInsnNode.METHOD_INSN) {
                MethodInsnNode methodInsn = (MethodInsnNode) insn;
                if ("<init>".equals(methodInsn.name)) {
                    break; // all clear
                }
            }
        }
        return result;
    }

    public static void printCpu() {
        StringBuffer sb = new StringBuffer();
        sb.append("weaving count=").append(weave_class);
        // Integer division from nanoseconds to ms, so 2,500,000 ns prints as 2ms.
        sb.append(" cpu0=").append(loadcpu / 1000000L).append("ms");
        sb.append(" cpu=").append(weave_cpu / 1000000L).append("ms");
        sb.append(" uptime=").append(SysJMX.getUptime()).append("ms");
        Logger.println(AnsiPrint.green(sb.toString()));
    }
}
