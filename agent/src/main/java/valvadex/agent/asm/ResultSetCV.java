/*
 * Adds a public __resultstat__ field of type ResultStat to a hooked result-set class. It also
 * wraps the class's constructors, next()Z and close()V with visitors that use the field on
 * fieldOwner. ASM calls visit before any visitMethod, so parentHooked and fieldOwner are set
 * before the wrappers read them.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.asm.jdbc.RsCloseMV;
import valvadex.agent.asm.jdbc.RsInitMV;
import valvadex.agent.asm.jdbc.RsNextMV;
import valvadex.agent.trace.ResultStat;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class ResultSetCV extends ClassVisitor implements Opcodes {

	private final HashSet<String> hookTargets;
	private String fieldOwner;
	private boolean parentHooked;

	public ResultSetCV(ClassVisitor cv, HashSet<String> hookTargets) {
		super(IASM.API, cv);
		this.hookTargets = hookTargets;
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// A null superName yields false. When the parent is itself a target, for example B extends
		// hooked A, the field lives on A and fieldOwner becomes A.
		parentHooked = superName != null && hookTargets.contains(superName);
		fieldOwner = parentHooked ? superName : name;
		super.visit(version, access, name, signature, superName, interfaces);
		// 부모가 계측 대상이면 부모의 __resultstat__ 필드를 상속하므로 신규 추가하지 않는다.
		if (!parentHooked) {
			FieldVisitor fv = super.visitField(Opcodes.ACC_PUBLIC, "__resultstat__", Type.getDescriptor(ResultStat.class), null, null);
			fv.visitEnd();
		}
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("<init>".equals(name)) {
			// Constructors are left alone when the parent is hooked, since each one chains to the
			// parent's constructor, which is wrapped when the parent is transformed.
			return parentHooked ? mv : new RsInitMV(access, desc, mv, fieldOwner);
		} else if ("next".equals(name) && "()Z".equals(desc)) {
			return new RsNextMV(mv, fieldOwner);
		} else if ("close".equals(name) && "()V".equals(desc)) {
			return new RsCloseMV(mv, fieldOwner);
		}
		return mv;
	}
}
