/*
 * Static helpers placed in jasync's r2dbc package: one renders bound query parameters as text, the
 * other builds and registers an id for the database a jasync connection points to.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.ConcreteConnectionBase;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;

import java.util.Map;
import java.util.function.Supplier;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

public class MyJasyncAccess {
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

	// the connection's host, port and database as a JDBC URL, the form jasync also reads
	public static int getDBC(Supplier<Connection> clientSupplier) {
		// Throws ClassCastException if the supplied connection is not a ConcreteConnectionBase.
		Configuration conf = ((ConcreteConnectionBase) clientSupplier.get()).getConfiguration();
		String url = "jdbc:mysql://" + conf.getHost() + ":" + conf.getPort() + "/" + (conf.getDatabase() == null ? "" : conf.getDatabase());
		int hash = HashUtil.hash(url);
		DataTextAgent.DbcUrlMap.add(hash, url);
		return hash;
	}
}
