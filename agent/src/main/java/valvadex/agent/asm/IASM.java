/*
 * Base for bytecode rewriters: reserved names the classes to rewrite, and transform wraps a
 * visitor for one of them.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public abstract class IASM {
	public static int API = Opcodes.ASM9;

	public abstract void reserved(ReservedSet classSet);

	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);
}
