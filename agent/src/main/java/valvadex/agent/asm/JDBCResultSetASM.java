/*
 * Builds the set of JDBC result-set classes to instrument and, at class-load time, wraps each
 * matching class in a ResultSetCV. The constructor fills target in JVM internal slash form. It
 * starts from getHookingClassSet on the configured hook list, then adds built-in driver classes
 * unless default hooking is off; the Oracle-driver classes also need their own flag. reserved
 * passes the same set on. transform checks the SQL switch and set membership before wrapping, and
 * hands the set along so ResultSetCV can spot a hooked superclass.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCResultSetASM extends IASM implements Opcodes {
	/**
	 * Holds internal names such as "a/b/C", and is shared by reserved, transform and every
	 * ResultSetCV created here.
	 */
	final public HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_rs_classes);

	public JDBCResultSetASM() {
		// With default hooking off the constructor stops here, so target keeps only what came from
		// the configured hook list.
		if (ConfHook.hook_jdbc_rs_default_enabled == false)
			return;
		add(target, "org.mariadb.jdbc.MySQLResultSet");

		if (ConfHook.hook_oracle_rs_enabled) {
			add(target, "oracle.jdbc.driver.OracleResultSetImpl");
			add(target, "oracle.jdbc.driver.InsensitiveScrollableResultSet");
			add(target, "oracle.jdbc.driver.SensitiveScrollableResultSet");
		}

		// MySQL
		add(target, "com.mysql.jdbc.ResultSetImpl");
		add(target, "com.mysql.cj.jdbc.result.ResultSetImpl");

		// PostgreSQL
		add(target, "org.postgresql.jdbc2.AbstractJdbc2ResultSet");

		// Apache Derby
		add(target, "org.apache.derby.impl.jdbc.EmbedResultSet");
		add(target, "org.apache.derby.client.am.ResultSet");

		add(target, "bmt.jdbc.FakeResultSet");
		add(target, "jdbc.FakeResultSet");

		add(target, "net.sourceforge.jtds.jdbc.JtdsResultSet");

		// MS-SQL
		add(target, "com.microsoft.sqlserver.jdbc.SQLServerResultSet");

		add(target, "com.tmax.tibero.jdbc.TbResultSet");

		add(target, "org.hsqldb.jdbc.JDBCResultSet");
		add(target, "cubrid.jdbc.driver.CUBRIDResultSet");

		add(target, "org.mariadb.jdbc.MariaDbResultSet");
		add(target, "org.mariadb.jdbc.internal.queryresults.resultset.MariaSelectResultSet");
		add(target, "software.aws.rds.jdbc.mysql.shading.com.mysql.cj.jdbc.result.ResultSetImpl");

		// MariaDB Connector/J internals
		add(target, "org.mariadb.jdbc.client.result.Result");
		add(target, "org.mariadb.jdbc.client.result.CompleteResult");
		add(target, "org.mariadb.jdbc.client.result.StreamingResult");
		add(target, "org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet");
		
		// PostgreSQL
		add(target, "org.postgresql.jdbc.PgResultSet");
		
		// EDB Postgres Advanced Server
		add(target, "com.edb.jdbc.PgResultSet");

		// IBM DB2 for i (AS/400)
		add(target, "com.ibm.as400.access.AS400JDBCResultSet");

		// Informix Dynamic Server
		add(target, "com.informix.jdbc.IfxResultSet");

		// Altibase
		add(target, "Altibase.jdbc.driver.AltibaseResultSet");
		add(target, "Altibase.jdbc.driver.ABResultSet");
		add(target, "Altibase5.jdbc.driver.ABResultSet");

		// Tibero
		add(target, "com.tmax.tibero.jdbc.TbResultSet");
		add(target, "com.tmax.tibero.jdbc.driver.TbResultSetBase");

		// H2 embedded
		add(target, "org.h2.jdbc.JdbcResultSet");

		// Sybase ASE
		add(target, "com.sybase.jdbc2.jdbc.SybResultSet");
		add(target, "com.sybase.jdbc4.jdbc.SybResultSet");
	}

	protected void add(HashSet<String> target, String className) {
		// Converts a dotted name to the slash form ASM reports, so lookups in transform and
		// ResultSetCV match; for example "a.b.C" becomes "a/b/C". A name added twice is stored
		// once.
		target.add(className.replace('.', '/'));
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The SQL switch is read on every transform call, so a listed class loaded while it is off
		// passes through unchanged.
		if (ConfHook.hook_dbsql_enabled == false) {
			return cv;
		}
		if (target.contains(className) == false) {
			return cv;
		}
		Logger.println("BCI", "jdbc-rs " + className);
		return new ResultSetCV(cv, target);
	}
}
