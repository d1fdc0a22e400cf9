/*
 * Inserts a call to TraceSQL.rsClose, passing the instance's __resultstat__ field, at the very
 * start of the method body.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * close() 시작에서 TraceSQL.rsClose(this.__resultstat__) : fetch step을 한 번 남긴다.
 */
public class RsCloseMV extends MethodVisitor implements Opcodes {
	private final String owner;

	public RsCloseMV(MethodVisitor mv, String owner) {
		super(IASM.API, mv);
		this.owner = owner;
	}

	@Override
	public void visitCode() {
		mv.visitCode();
		// Pushes this and then the field, which is the one argument rsClose takes; the stack is
		// empty again after the call, so the original body runs unchanged.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, "__resultstat__", Type.getDescriptor(ResultStat.class));
		mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(TraceSQL.class), "rsClose", "(" + Type.getDescriptor(ResultStat.class) + ")V", false);
	}
}
