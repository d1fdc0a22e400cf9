// Stand-in for com.github.vallelor's r2dbc MySQL driver (no registry serves it), written from its callers:
// execute() hands the SQL ($1, $2... placeholders, bound from index 0) and its bindings to r2dbc-h2.
package com.github.vallelor.r2dbc.mysql;

import com.github.vallelor.sql.db.Connection;

import io.r2dbc.spi.Result;
import io.r2dbc.spi.Statement;

import java.util.function.Supplier;

import org.reactivestreams.Publisher;

public class VallelorStatement {
	private Supplier<Connection> clientSupplier;
	private String sql;
	private Bindings bindings = new Bindings();

	public VallelorStatement(Supplier<Connection> clientSupplier, String sql) {
		this.clientSupplier = clientSupplier;
		this.sql = sql;
	}

	public VallelorStatement bind(int index, Object value) {
		bindings.current().put(index, value);
		return this;
	}

	public Publisher<? extends Result> execute() {
		return clientSupplier.get().r2dbc().flatMapMany(c -> {
			Statement st = c.createStatement(sql);
			bindings.current().forEach(st::bind);
			return st.execute();
		});
	}
}
