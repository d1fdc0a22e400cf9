package valvadex.agent.api.weaving;

/**
 * 원래 메소드 호출을 나타내는 표식: weaver가 원래 메소드 호출로 바꾼다.
 */
public class OriginMethod {
	public static <T> T call() {
		// This null is returned only where the weaver did not replace the call.
		return null;
	}

	public static <T> T callRestClientException() {
		return null;
	}
}
