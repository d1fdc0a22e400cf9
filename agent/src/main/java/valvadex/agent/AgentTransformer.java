/*
 * Decides for each loaded class whether plugin weaving or any registered IASM applies. It reads
 * the class into a tree, weaves plugin methods into it, then streams it through the chained IASM
 * visitors into a frame-computing writer. A null return leaves the JVM's bytes unchanged, which is
 * the result for every skipped class and every failure.
 */
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.weave.Weaver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.tree.ClassNode;

/**
 * IASM 들(reserved 로 고른 클래스)과 plugin weaving 을 하는 하나뿐인 transformer.
 * 실패하면 로그를 남기고 null (클래스는 그대로 로딩된다).
 */
public class AgentTransformer implements ClassFileTransformer {
	private final Map<IASM, ReservedSet> asms = new LinkedHashMap<IASM, ReservedSet>();
	private final Weaver weaver = new Weaver();

	public AgentTransformer() {
		// Each IASM fills its own ReservedSet once, here, so transform only does set lookups;
		// LinkedHashMap keeps registration order for chaining.
		asms.put(new JDBCResultSetASM(), new ReservedSet());
		for (Map.Entry<IASM, ReservedSet> e : asms.entrySet())
			e.getKey().reserved(e.getValue());
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		// agent 와 plugin 의 클래스는 건드리지 않는다.
		if (loader == null || className == null || redefined != null || className.startsWith("valvadex/") || weaver.getPluginClass(className) != null)
			return null;
		boolean weave = weaver.weaves(className);
		List<IASM> todo = new ArrayList<IASM>();
		for (Map.Entry<IASM, ReservedSet> e : asms.entrySet())
			if (e.getValue().contains(className))
				todo.add(e.getKey());
		if (!weave && todo.isEmpty())
			return null;
		try {
			ClassReader cr = new ClassReader(bytes);
			ClassNode cn = new ClassNode();
			// Frames are dropped on read because HierarchyWriter recomputes them all.
			cr.accept(cn, ClassReader.SKIP_FRAMES);
			if (weave)
				weaver.weave(cn);
			ClassWriter cw = new HierarchyWriter(loader);
			ClassVisitor cv = cw;
			ClassDesc desc = new ClassDesc(cr.getAccess(), className, cr.getSuperName(), cr.getInterfaces());
			for (IASM asm : todo)
				cv = asm.transform(cv, className, desc);
			cn.accept(cv);
			byte[] out = cw.toByteArray();
			if (weave) {
				// Runs only after toByteArray succeeded, so a failed write never reaches define.
				weaver.define(loader, pd, className);
				Logger.println("WEAVE", className);
			}
			return out;
		} catch (Throwable t) {
			Logger.println("BCI", "transform " + className, t);
			return null;
		}
	}

	/** frame 을 다시 계산할 때 클래스를 로딩하지 않고 loader 의 .class resource (없으면 plugin 클래스) 에서 상속 관계를 읽는다. */
	class HierarchyWriter extends ClassWriter {
		private final ClassLoader loader;

		HierarchyWriter(ClassLoader loader) {
			super(COMPUTE_FRAMES);
			this.loader = loader;
		}

		protected String getCommonSuperClass(String a, String b) {
			try {
				// If either side is an interface, Object is the answer. Otherwise a's chain is
				// collected and b's chain is walked to the first shared name; for example,
				// ArrayList and LinkedList give AbstractList.
				if (((read(a).getAccess() | read(b).getAccess()) & Opcodes.ACC_INTERFACE) != 0)
					return "java/lang/Object";
				List<String> supers = new ArrayList<String>();
				for (String s = a; s != null; s = read(s).getSuperName())
					supers.add(s);
				for (String s = b; s != null; s = read(s).getSuperName())
					if (supers.contains(s))
						return s;
				return "java/lang/Object";
			} catch (IOException e) {
				// Turned into an unchecked exception, which transform's catch logs before
				// returning null.
				throw new TypeNotPresentException(a + "," + b, e);
			}
		}

		private ClassReader read(String name) throws IOException {
			// Reading .class bytes instead of loading avoids initializing classes during a
			// transform; plugin bytes are the fallback for names the loader cannot see.
			URL url = loader.getResource(name + ".class");
			if (url != null) {
				try (InputStream in = url.openStream()) {
					return new ClassReader(in);
				}
			}
			byte[] b = weaver.getPluginClass(name);
			if (b == null)
				throw new TypeNotPresentException(name, null);
			return new ClassReader(b);
		}
	}
}
