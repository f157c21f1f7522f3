/*
 * Extends ASM's ClassNode so that a parsed class can be indexed and read for weaving annotations.
 * buildNormal maps fields by name and methods by name plus descriptor, keeping each method's list
 * position. buildWeave does the same, then reads a class-level Weaving or SkipLoad annotation into
 * match, realClassName and prefix, and registers each method carrying Tracing with WeavingHookSet.
 * Both methods read fields, methods and annotations, so they must run after the class has been
 * read into the node.
 */
package valvadex.agent.asm.weaving;

import java.util.Enumeration;
import java.util.List;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;

public class ClassNodeX extends ClassNode {
	private static final String WEAVING = Type.getType(Weaving.class).getDescriptor();
	private static final String SKIP_LOAD = Type.getType(SkipLoad.class).getDescriptor();
	private static final String TRACING = Type.getType(Tracing.class).getDescriptor();

	public WeavePackage parent;

	public ClassNodeX() {
		super(IASM.API);
	}

	/**
	 * Stays null without a class annotation: "class" for Weaving (or its lowercased match value),
	 * "ignore" for SkipLoad; when both are present the later one in the list wins.
	 */
	public String match = null;
	public String realClassName;
	public String prefix;
	public boolean hasPrefix = false;
	public LinkedMap<Method, MethodNodeWrap> methodMap = new LinkedMap<Method, MethodNodeWrap>();
	public LinkedMap<String, FieldNode> fieldMap = new LinkedMap<String, FieldNode>();

	public void buildNormal() {
		for (FieldNode f : this.fields) {
			this.fieldMap.put(f.name, f);
		}
		for (int i = 0; i < this.methods.size(); i++) {
			MethodNode m = this.methods.get(i);
			// Name plus descriptor keeps overloads apart; the index records the method's position
			// in this.methods.
			this.methodMap.put(new Method(m.name, m.desc), new MethodNodeWrap(i, m));
		}

		this.realClassName = this.name;
	}

	@SuppressWarnings("unchecked")
	public void buildWeave() {
		buildNormal();

		if (this.visibleAnnotations != null) {
			for (AnnotationNode annotationNode : this.visibleAnnotations) {
				if (annotationNode.desc.equals(WEAVING)) {
					this.match = "class";
					this.realClassName = this.name;
					parse(annotationNode);
				} else if (annotationNode.desc.equals(SKIP_LOAD)) {
					this.match = "ignore";
					this.realClassName = this.name;
				}
			}
		}
		Enumeration<MethodNodeWrap> en = this.methodMap.values();
		while (en.hasMoreElements()) {
			MethodNodeWrap m = en.nextElement();
			List<AnnotationNode> annoList = m.method.visibleAnnotations;
			if (annoList == null) {
				continue;
			}
			for (AnnotationNode annotationNode : annoList) {
				if (annotationNode.desc.equals(TRACING)) {
					// The tx value picks the hook kind. For example, tx="HTTP" lowercases to
					// "http" and registers an HTTP transaction, while a missing or unrecognized
					// value registers a profile hook. The break limits this to the first Tracing
					// annotation on a method.
					String txmode = parseTrace(annotationNode);
					if (txmode == null) {
						WeavingHookSet.addProfile(this.name, m.method.name, m.method.desc);
					} else if ("http".equals(txmode)) {
						WeavingHookSet.addHttpTx(this.name, m.method.name, m.method.desc);
					} else if ("service".equals(txmode)) {
						WeavingHookSet.addServiceTx(this.name, m.method.name, m.method.desc);
					} else {
						WeavingHookSet.addProfile(this.name, m.method.name, m.method.desc);
					}
					break;
				}
			}
		}
	}

	private void parse(AnnotationNode annotationNode) {
		if (null != annotationNode.values) {
			// ASM stores annotation values as alternating name and value entries, hence the step
			// of two.
			for (int i = 0; i < annotationNode.values.size(); i += 2) {
				if ("match".equals(annotationNode.values.get(i))) {
					this.match = StringUtil.toLower(String.valueOf(annotationNode.values.get(i + 1)));
				} else if ("name".equals(annotationNode.values.get(i))) {
					this.realClassName = String.valueOf(annotationNode.values.get(i + 1)).replace('.', '/');
				} else if ("prefix".equals(annotationNode.values.get(i))) {
					this.prefix = String.valueOf(annotationNode.values.get(i + 1)).replace('.', '/');
				}
			}
		}
		this.hasPrefix = StringUtil.isNotEmpty(this.prefix);
	}

	private String parseTrace(AnnotationNode annotationNode) {
		if (null != annotationNode.values) {
			for (int i = 0; i < annotationNode.values.size(); i += 2) {
				if ("tx".equals(annotationNode.values.get(i))) {
					String tx = String.valueOf(annotationNode.values.get(i + 1));
					return StringUtil.toLower(tx);
				}
			}
		}
		return null;
	}
}
