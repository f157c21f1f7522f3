package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.MethodRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * Method node copies and checks used to merge a weaving class into its target.
 */
public class WeaveUtil {
	private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

	/**
	 * A method node that gives each copied label a label node of its own, so that copies never
	 * share instructions with their source.
	 */
	static class CopyNode extends MethodNode {
		private Map<Label, LabelNode> labels = new HashMap<Label, LabelNode>();

		CopyNode(MethodNode m, String desc) {
			super(IASM.API, m.access, m.name, desc, m.signature,
					m.exceptions == null ? null : m.exceptions.toArray(new String[m.exceptions.size()]));
		}

		@Override
		protected LabelNode getLabelNode(Label label) {
			LabelNode node = labels.get(label);
			if (node == null) {
				node = new LabelNode();
				labels.put(label, node);
			}
			return node;
		}
	}

	/**
	 * A copy of the method with every reference to the class from renamed to the class to.
	 */
	public static MethodNode replace(MethodNode m, String from, String to) {
		SimpleRemapper remapper = new SimpleRemapper(from, to);
		MethodNode out = new CopyNode(m, remapper.mapMethodDesc(m.desc));
		out.signature = remapper.mapSignature(m.signature, false);
		m.accept(new MethodRemapper(out, remapper));
		return out;
	}

	public static MethodNode copy(MethodNode m) {
		MethodNode out = newMethodNode(m);
		m.accept(out);
		return out;
	}

	public static MethodNode newMethodNode(MethodNode m) {
		return new CopyNode(m, m.desc);
	}

	public static LabelNode makeLabelNode() {
		return new LabelNode();
	}

	/**
	 * True for a constructor that only calls a no-argument super constructor.
	 */
	public static boolean isEmptyConst(MethodNode m) {
		int[] expect = { Opcodes.ALOAD, Opcodes.INVOKESPECIAL, Opcodes.RETURN };
		int n = 0;
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn.getOpcode() < 0)
				continue;
			if (n >= expect.length || insn.getOpcode() != expect[n])
				return false;
			if (n == 1) {
				MethodInsnNode call = (MethodInsnNode) insn;
				if (!"<init>".equals(call.name) || !"()V".equals(call.desc))
					return false;
			}
			n++;
		}
		return n == expect.length;
	}

	public static boolean isOriginMethodInvocation(String owner, String name, String desc) {
		return ORIGIN_METHOD.equals(owner) && "call".equals(name) && "()Ljava/lang/Object;".equals(desc);
	}

	public static List<AnnotationNode> merge(List<AnnotationNode> a, List<AnnotationNode> b) {
		if (a == null && b == null)
			return null;
		List<AnnotationNode> out = new ArrayList<AnnotationNode>();
		if (a != null)
			out.addAll(a);
		if (b != null)
			out.addAll(b);
		return out;
	}

	/**
	 * Frames are computed again from Java 7 class files on, since merged code makes the copied
	 * frames stale.
	 */
	public static byte[] toBytes(ClassNodeX node) {
		int flags = (node.version & 0xFFFF) > Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
		ClassWriter cw = new ValvaDexClassWriter(flags);
		node.accept(cw);
		return cw.toByteArray();
	}
}
