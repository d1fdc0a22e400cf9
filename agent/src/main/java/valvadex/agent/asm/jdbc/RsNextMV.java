/*
 * Rewrites a boolean method so that each return also passes the returned value and
 * this.__resultstat__ to TraceSQL.rsNext.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * next() 가 true를 돌려줄 때 한 건 더: TraceSQL.rsNext(result, this.__resultstat__)
 */
public class RsNextMV extends MethodVisitor implements Opcodes {
	private final String owner;

	public RsNextMV(MethodVisitor mv, String owner) {
		super(IASM.API, mv);
		this.owner = owner;
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == IRETURN) {
			// DUP keeps a copy for IRETURN; the call consumes the duplicate and the field, leaving
			// the stack as it was.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, "__resultstat__", Type.getDescriptor(ResultStat.class));
			mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(TraceSQL.class), "rsNext", "(Z" + Type.getDescriptor(ResultStat.class) + ")V", false);
		}
		mv.visitInsn(opcode);
	}
}
