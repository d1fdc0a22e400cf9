package valvadex.lang.step;

/**
 * 트랜잭션 profile에 순서대로 쌓이는 step의 공통 타입.
 */
public abstract class Step {
	// 트랜잭션 시작 후 ms
	public int start_time;
}
