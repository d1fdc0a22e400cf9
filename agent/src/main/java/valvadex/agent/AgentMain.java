/*
 * Agent entry point: loads the configuration, opens java.lang to the agent's module where the JVM
 * has modules, then registers the single class transformer.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class AgentMain {
	public static void premain(String args, Instrumentation inst) {
		// Creating the Configure singleton here starts its polling thread before any class is
		// transformed.
		Configure.getInstance();
		// 다른 loader 에 클래스를 정의(ClassLoader.defineClass)할 수 있게 java.lang 을 agent 에 연다. Java 8 에서는 실패해도 무시.
		try {
			// All module calls go through reflection so this class still links where
			// Class.getModule does not exist.
			Method getModule = Class.class.getMethod("getModule");
			Object base = getModule.invoke(Object.class);
			Set<Object> agent = Collections.singleton(getModule.invoke(AgentMain.class));
			Instrumentation.class.getMethod("redefineModule", getModule.getReturnType(), Set.class, Map.class, Map.class, Set.class, Map.class)
					.invoke(inst, base, Collections.emptySet(), Collections.emptyMap(), Collections.singletonMap("java.lang", agent),
							Collections.emptySet(), Collections.emptyMap());
		} catch (Throwable t) {
		}
		inst.addTransformer(new AgentTransformer());
	}
}
