/*
 * Tests JdbcStructTool and JdbcTool on a database built once from the schema script with no extra
 * SQL. Each test opens its own connection before it runs and closes it afterwards. The tests cover
 * reading the schema, table names, columns and primary keys, and mapping rows into maps or beans
 * through CollectionRowCallBack with and without camel-case mapping. They also cover stopping a
 * read through isCallNextRow, binding parameters with a typed null, and the close helpers,
 * including how a failing close is reported.
 */
package com.evrovex.carpark.dbtool.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrovex.carpark.dbtool.DBTool;
import com.evrovex.carpark.dbtool.TestDatabase;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.jdbc.Null;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcToolTest {

	private static Properties settings;
	private Connection conn;

	/**
	 * Public fields; of the column names only id matches a field name as it stands.
	 */
	public static class Plate {
		public Integer id;
		public String plateNo;
	}

	@BeforeClass
	public static void createDatabase() throws Exception {
		settings = TestDatabase.create("dbtool_jdbc", "");
	}

	@Before
	public void connect() {
		conn = DBTool.getConnection(settings);
	}

	@After
	public void close() throws SQLException {
		// closeHelpers has already closed this connection, and JDBC makes a second close a no-op.
		conn.close();
	}

	@Test
	public void loadAllTableStructs() throws SQLException {
		assertEquals("public", JdbcStructTool.getSchema(conn));
		// All five tables are listed, including those without an id column.
		assertEquals(new HashSet<String>(Arrays.asList("ck_carpark_local_config", "ck_carpark_regplate_record", "ck_ddl_sync_log",
				"ck_dbsql_version", "ck_parking_fee")), JdbcStructTool.getAllTableNames(conn, "dbtool_jdbc"));
		JdbcStructTool structTool = new JdbcStructTool();
		structTool.loadAllTableStructs(conn, "dbtool_jdbc");
		// Column names come in the table's column order.
		assertArrayEquals(new String[] { "id", "plate_no", "in_time" },
				structTool.getTableColumnNamesMap().get("ck_carpark_regplate_record"));
		assertArrayEquals(new String[] { "id" }, structTool.getTablePrimaryKeyNamesMap().get("ck_carpark_regplate_record"));
		assertArrayEquals(new String[] { "carpark_id", "ddl_sql" }, structTool.getTableColumnNamesMap().get("ck_ddl_sync_log"));
		// A table without a primary key has no entry at all rather than an empty array.
		assertFalse(structTool.getTablePrimaryKeyNamesMap().containsKey("ck_ddl_sync_log"));
	}

	/**
	 * The ResultSet is closed once handleResultSet returns, so the callback sees rows only while
	 * that call runs.
	 */
	private void handle(String sql, ResultRowCallBack<?> callBack) throws Exception {
		try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
			JdbcTool.handleResultSet(rs, callBack);
		}
	}

	@Test
	public void handleResultSetAsMapsAndBeans() throws Exception {
		String sql = "SELECT id, plate_no, in_time FROM ck_carpark_regplate_record ORDER BY id";
		// A LinkedHashMap keeps the columns in select order, which makes the toString comparison
		// stable.
		List<LinkedHashMap> maps = new ArrayList<LinkedHashMap>();
		handle(sql, new CollectionRowCallBack<LinkedHashMap>(LinkedHashMap.class, maps));
		assertEquals("[{id=1, plate_no=A12345, in_time=2024-03-05 08:30:00.0}, {id=2, plate_no=B67890, in_time=2024-03-05 09:15:20.0}]",
				maps.toString());
		// plate_no reaches plateNo only with camel-case mapping.
		List<Plate> plates = new ArrayList<Plate>();
		handle(sql, new CollectionRowCallBack<Plate>(Plate.class, plates));
		assertEquals(Integer.valueOf(2), plates.get(1).id);
		// Without camel-case mapping plate_no matches no field, and plateNo stays null without an
		// error.
		assertNull(plates.get(1).plateNo);
		plates.clear();
		handle(sql, new CollectionRowCallBack<Plate>(Plate.class, plates, true));
		assertEquals("B67890", plates.get(1).plateNo);
	}

	@Test
	public void handleResultSetStopsWhenTheCallbackSays() throws Exception {
		final List<Integer> ids = new ArrayList<Integer>();
		// With ResultSet as the row type, the callback reads the current row itself.
		handle("SELECT id FROM ck_parking_fee ORDER BY id", new ResultRowCallBack<ResultSet>() {
			@Override
			public void call(ResultSet rs) throws SQLException {
				ids.add(rs.getInt(1));
			}

			@Override
			public Class<ResultSet> getRowClassType() {
				return ResultSet.class;
			}

			@Override
			public boolean isCallNextRow() {
				// After ids 1 and 2 the size is 2, so this returns false and no further row is
				// read.
				return ids.size() < 2;
			}

			@Override
			public boolean isUseCamelCaseMapping() {
				return false;
			}
		});
		assertEquals(Arrays.asList(1, 2), ids);
	}

	@Test
	public void setParameters() throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT ?, ?, ?")) {
			// Null.INTEGER binds a null typed as an integer, so the server reports int4 for that
			// column.
			JdbcTool.setParameters(ps, "O'Neil", 7, Null.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals("O'Neil", rs.getObject(1));
				assertEquals(7, rs.getObject(2));
				assertNull(rs.getObject(3));
				assertEquals("int4", rs.getMetaData().getColumnTypeName(3));
			}
			// An untyped Java null is rejected with an SQLException.
			assertThrows(SQLException.class, () -> JdbcTool.setParameters(ps, (Object) null));
		}
	}

	@Test
	public void closeHelpers() throws SQLException {
		// A null argument is accepted without an exception.
		JdbcTool.closeResultSet(null);
		JdbcTool.closeStatement(null);
		JdbcTool.closeConnection(conn);
		assertTrue(conn.isClosed());
		// A proxy whose every method throws, close included.
		Connection failing = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					throw new SQLException("close failed");
				});
		// closeConnection wraps the SQLException from close in a MyBatis PersistenceException.
		PersistenceException e = assertThrows(PersistenceException.class, () -> JdbcTool.closeConnection(failing));
		assertTrue(e.getCause() instanceof SQLException);
	}

}
