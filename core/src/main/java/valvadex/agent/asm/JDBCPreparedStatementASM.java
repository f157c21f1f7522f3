/*
 * Instruments prepared statement classes so that each no-argument execute* reports its SQL and
 * bound values to TraceSQL. transform selects classes through JDBCStatementASM.isTarget. For a
 * class loaded fresh it adds a transient SqlParameter field. InitMV creates that field at each
 * constructor return and stores the first String constructor argument as its SQL, and SetMV feeds
 * every set*(int, value) and clearParameters call into it. ExecuteMV then starts the SQL step from
 * that field. A class being redefined gets no field, so only execute* is wrapped there, and it
 * starts with a null SQL.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Traces the no-argument execute* calls of the classes that directly implement
 * java.sql.PreparedStatement (hook_jdbc_pstmt_default_enabled) and of hook_jdbc_pstmt_classes.
 * Unless the class is being redefined, a parameter field is added that the constructor's first
 * String argument (the SQL text) and the set*(int, ...) and clearParameters calls fill.
 */
public class JDBCPreparedStatementASM extends IASM implements Opcodes {
	/**
	 * This is the name of the added field. ExecuteMV reads the field by the same name and
	 * descriptor, so the two must stay in step.
	 */
	static final String PARAM = "_valvadex_param_";
	static final String PARAM_TYPE = "valvadex/agent/trace/SqlParameter";
	static final String PARAM_DESC = "L" + PARAM_TYPE + ";";
	private static final String TRACESQL = "valvadex/agent/trace/sql/TraceSQL";

	/**
	 * Holds the internal names of the classes that are always instrumented;
	 * JDBCCallableStatementASM replaces both this set and inf.
	 */
	protected Set<String> target = new HashSet<String>();
	protected String inf = "java/sql/PreparedStatement";

	public JDBCPreparedStatementASM() {
		target.addAll(HookingSet.getClassAndKey(ConfHook.hook_jdbc_pstmt_classes).keySet());
	}

	protected boolean isDefault() {
		return ConfHook.hook_jdbc_pstmt_default_enabled;
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false
				|| !JDBCStatementASM.isTarget(target, isDefault(), inf, className, classDesc))
			return cv;
		// A redefinition cannot add fields, so all parameter tracking is off when
		// classBeingRedefined is set.
		final boolean param = classDesc.classBeingRedefined == null;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Static methods are excluded because every injected sequence loads this from slot
				// 0.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
					return mv;
				// The execute* check comes before the param test, so execute methods are wrapped
				// even for a redefined class.
				if (name.startsWith("execute") && desc.startsWith("()"))
					return new JDBCStatementASM.ExecuteMV(access, desc, mv, param ? className : null);
				if (param == false)
					return mv;
				if ("<init>".equals(name))
					return new InitMV(mv, className, desc);
				Type[] args = Type.getArgumentTypes(desc);
				// The value is the second parameter, for example setString(1, "a") records index 1
				// and "a". setNull records null, because its second argument is the SQL type code
				// and not a value.
				if (name.startsWith("set") && args.length >= 2 && args[0] == Type.INT_TYPE)
					return new SetMV(mv, className, "setNull".equals(name) ? null : args[1], false);
				if ("clearParameters".equals(name) && args.length == 0)
					return new SetMV(mv, className, null, true);
				return mv;
			}

			@Override
			public void visitEnd() {
				// The field is added once, at the end of the class, with the descriptor that
				// InitMV, SetMV and ExecuteMV use in their field instructions.
				if (param)
					super.visitField(ACC_PRIVATE | ACC_TRANSIENT, PARAM, PARAM_DESC, null, null).visitEnd();
				super.visitEnd();
			}
		};
	}

	/**
	 * Creates the parameter holder just before each constructor returns.
	 */
	static class InitMV extends MethodVisitor {
		private String owner;
		/**
		 * Holds the local slot of the first String constructor parameter, or -1 when there is
		 * none.
		 */
		private int sql = -1;

		InitMV(MethodVisitor mv, String owner, String desc) {
			super(API, mv);
			this.owner = owner;
			Type[] args = Type.getArgumentTypes(desc);
			// Slots start at 1, after this, and advance by each argument's size, with long and
			// double taking two. For (JLjava/lang/String;) the long uses slots 1 and 2, so sql
			// becomes 3, and the loop stops at that first String.
			for (int i = 0, slot = 1; i < args.length && sql < 0; slot += args[i++].getSize())
				if ("Ljava/lang/String;".equals(args[i].getDescriptor()))
					sql = slot;
		}

		@Override
		public void visitInsn(int opcode) {
			// Every RETURN gets this sequence. A constructor that delegates with this(...)
			// therefore runs it twice, and the outer constructor's new holder replaces the inner
			// one.
			if (opcode == RETURN) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitTypeInsn(NEW, PARAM_TYPE);
				mv.visitInsn(DUP);
				mv.visitMethodInsn(INVOKESPECIAL, PARAM_TYPE, "<init>", "()V", false);
				mv.visitFieldInsn(PUTFIELD, owner, PARAM, PARAM_DESC);
				// Slot 0 is this, so a slot above 0 means a String parameter was found; without
				// one the holder has no SQL.
				if (sql > 0) {
					mv.visitVarInsn(ALOAD, 0);
					mv.visitFieldInsn(GETFIELD, owner, PARAM, PARAM_DESC);
					mv.visitVarInsn(ALOAD, sql);
					mv.visitMethodInsn(INVOKEVIRTUAL, PARAM_TYPE, "setSql", "(Ljava/lang/String;)V", false);
				}
			}
			super.visitInsn(opcode);
		}
	}

	/**
	 * At entry, records the value of a set*(int, value, ...) call (null for setNull), or clears the
	 * parameters for clearParameters; skipped while the field is still null.
	 */
	static class SetMV extends MethodVisitor {
		private String owner;
		private Type value;
		private boolean clear;

		SetMV(MethodVisitor mv, String owner, Type value, boolean clear) {
			super(API, mv);
			this.owner = owner;
			this.value = value;
			this.clear = clear;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			// The guard skips recording while the field is still null, as when a constructor calls
			// a setter before its RETURN has created the holder.
			Label skip = new Label();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, PARAM, PARAM_DESC);
			mv.visitJumpInsn(IFNULL, skip);
			if (clear) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, PARAM, PARAM_DESC);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "clear", "(Ljava/lang/Object;" + PARAM_DESC + ")V", false);
			} else {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, PARAM, PARAM_DESC);
				// Slot 1 holds the int parameter index.
				mv.visitVarInsn(ILOAD, 1);
				if (value == null) {
					mv.visitInsn(ACONST_NULL);
				} else {
					// getOpcode(ILOAD) picks the load that fits the type, such as LLOAD for long,
					// FLOAD for float or ALOAD for objects; the value always starts at slot 2,
					// right after the int.
					mv.visitVarInsn(value.getOpcode(ILOAD), 2);
					AsmUtil.box(mv, value);
				}
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "set", "(" + PARAM_DESC + "ILjava/lang/Object;)V", false);
			}
			// Both branches and the null skip meet here, so the original body follows unchanged
			// with an empty stack.
			mv.visitLabel(skip);
		}
	}
}
