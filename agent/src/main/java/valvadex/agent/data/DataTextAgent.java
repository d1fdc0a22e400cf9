/*
 * Three shared hash-to-text tables: TxSql fills SQL, and TxTrace.record looks up SQL, MESSAGE and
 * DbcUrlMap to print steps as text.
 */
package valvadex.agent.data;

import valvadex.util.IntKeyLinkedMap;

/**
 * hash → text 테이블: hash만 가진 step을 기록에서 글로 보여 준다.
 */
public class DataTextAgent {
	public static final DataTextAgent MESSAGE = new DataTextAgent();
	public static final DataTextAgent SQL = new DataTextAgent();
	public static final DataTextAgent DbcUrlMap = new DataTextAgent();

	private final IntKeyLinkedMap<String> table = new IntKeyLinkedMap<String>().setMax(10000);

	public void add(int hash, String text) {
		table.put(hash, text);
	}

	public String get(int hash) {
		return table.get(hash);
	}
}
