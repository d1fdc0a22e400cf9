package com.github.vallelor.r2dbc.mysql;

import com.github.vallelor.sql.db.Connection;

import java.util.Map;
import java.util.function.Supplier;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

public class MyJsyncAccess {
	// 바인딩된 값들을 "v1,v2,..." 로
	public static String toParamString(Map<Integer, Object> current) {
		StringBuilder sb = new StringBuilder();
		for (Object v : current.values()) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(v);
		}
		return sb.toString();
	}

	public static int getDBC(Supplier<Connection> clientSupplier) {
		String url = clientSupplier.get().getUrl();
		int hash = HashUtil.hash(url);
		DataTextAgent.DbcUrlMap.add(hash, url);
		return hash;
	}
}
