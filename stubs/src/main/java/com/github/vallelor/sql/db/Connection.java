// Stand-in for com.github.vallelor's r2dbc MySQL driver (no registry serves it), written from its callers:
// the connection opens one r2dbc connection for its URL (an r2dbc-h2 URL such as r2dbc:h2:mem:///db).
package com.github.vallelor.sql.db;

import io.r2dbc.spi.ConnectionFactories;

import reactor.core.publisher.Mono;

public class Connection {
	private final String url;
	private final Mono<io.r2dbc.spi.Connection> r2dbc;

	public Connection(String url) {
		this.url = url;
		this.r2dbc = Mono.<io.r2dbc.spi.Connection>from(ConnectionFactories.get(url).create()).cache();
	}

	public String getUrl() {
		return url;
	}

	public Mono<io.r2dbc.spi.Connection> r2dbc() {
		return r2dbc;
	}
}
