package valvadex.agent.trace;

/**
 * Kafka consume 처리 중 스팬 생성 억제 여부를 관리하는 thread-local 토큰.
 */
public final class KafkaConsumeSuppress {

	private static final ThreadLocal<Object> SUPPRESS = new ThreadLocal<Object>();

	private KafkaConsumeSuppress() { }

	/** 현재 스레드가 suppress 중인지. */
	public static boolean isSuppressed() {
		// Any non-null token counts as suppressed.
		return SUPPRESS.get() != null;
	}

	/** 토큰을 세팅하고 이전 토큰을 반환 (복원용). */
	public static Object suppress() {
		// The caller keeps the previous token and hands it back to restore. This lets nested
		// suppression leave the outer state intact.
		Object prev = SUPPRESS.get();
		SUPPRESS.set("");
		return prev;
	}

	/** 이전 상태로 복원. */
	public static void restore(Object prev) {
		// Passing null clears suppression for this thread.
		SUPPRESS.set(prev);
	}
}
