package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class AgentTransformerTest implements Opcodes {
	@TempDir
	File dir;

	// plugin 은 대상에 없는 run() 을 OriginMethod.call() 로 감싸려 한다: weaving 이 실패하고 클래스는 그대로 로딩된다.
	@Test
	void failedWeavingLoadsUnchanged() throws Exception {
		File jar = new File(dir, "plugin.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("demo/Target.class"));
			out.write(demoTarget(true));
		}
		System.setProperty("weaving", jar.getPath());
		AgentTransformer transformer = new AgentTransformer();
		System.clearProperty("weaving");
		assertNull(transformer.transform(getClass().getClassLoader(), "demo/Target", null, null, demoTarget(false)));
	}

	private static byte[] demoTarget(boolean plugin) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC, "demo/Target", null, "java/lang/Object", null);
		if (plugin) {
			cw.visitAnnotation("Lvalvadex/agent/api/weaving/Weaving;", false).visitEnd();
			MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "run", "()V", null, null);
			mv.visitCode();
			mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/api/weaving/OriginMethod", "call", "()Ljava/lang/Object;", false);
			mv.visitInsn(POP);
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}
}
