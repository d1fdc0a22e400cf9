/*
 * Rewrites a constructor so that each plain RETURN first stores TraceSQL.rsInit()'s result into
 * this.__resultstat__.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * 생성자가 끝날 때 this.__resultstat__ = TraceSQL.rsInit()
 */
public class RsInitMV extends MethodVisitor implements Opcodes {
	private final String owner;

	public RsInitMV(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, mv);
		this.owner = owner;
	}

	@Override
	public void visitInsn(int opcode) {
		// Only a void RETURN is matched, so a constructor that exits by throwing leaves the field
		// unset. this is pushed before the call result, the order PUTFIELD expects.
		if (opcode == RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(TraceSQL.class), "rsInit", "()" + Type.getDescriptor(ResultStat.class), false);
			mv.visitFieldInsn(PUTFIELD, owner, "__resultstat__", Type.getDescriptor(ResultStat.class));
		}
		mv.visitInsn(opcode);
	}
}
