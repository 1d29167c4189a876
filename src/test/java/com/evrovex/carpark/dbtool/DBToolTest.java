/*
 * Checks DBTool's export and import against PostgreSQL databases that TestDatabase builds from the
 * schema script. One export of a seeded source database runs before every test, and its file,
 * messages and errors are shared. One test reads the written SQL line by line, and another loads
 * that file into a changed target database and compares its rows with the source. The remaining
 * tests make their own databases to check getConnection, a table whose SELECT fails, and imports
 * that fail part way.
 */
package com.evrovex.carpark.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class DBToolTest {

	/**
	 * A class rule, so the folder lives across all tests and the export file made in exportSource
	 * can still be read by later tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	// An export or import that hangs fails instead.
	@ClassRule
	public static Timeout timeout = Timeout.seconds(120);

	/**
	 * Set once in exportSource and only read afterwards, so the tests do not depend on their
	 * order.
	 */
	private static Properties source;
	private static File exported;
	/**
	 * Filled through collect, which locks on this list while adding.
	 */
	private static List<String> exportMessages = new ArrayList<String>();
	private static List<String> exportErrors;

	@BeforeClass
	public static void exportSource() throws Throwable {
		// Adds a table without an id column, and gives fee row 3 a note with CR, LF, semicolons
		// and a backslash, which the export must write back as one E'' literal on a single line.
		source = TestDatabase.create("dbtool_source",
				"CREATE TABLE ck_gate_event (gate_no integer); INSERT INTO ck_gate_event VALUES (1);"
						+ "UPDATE ck_parking_fee SET note = E'line 1;\\r\\n  line 2 \\\\ ;\\n' WHERE id = 3");
		exported = folder.newFile();
		// With false as the last argument a failing table throws here, so every test in the class
		// would fail instead of seeing a partial file.
		exportErrors = DBTool.doExport(source, exported, 4, collect(exportMessages), null, false);
	}

	/**
	 * Adds under a lock on the list because an ArrayList is not safe for concurrent adds and the
	 * callback may be called from several threads.
	 */
	private static MessageCallback collect(final List<String> messages) {
		return new MessageCallback() {
			@Override
			public void printMessage(String message) {
				synchronized (messages) {
					messages.add(message);
				}
			}
		};
	}

	/**
	 * Throws IndexOutOfBoundsException if no message arrived.
	 */
	private static String last(List<String> messages) {
		return messages.get(messages.size() - 1);
	}

	@Test
	public void getConnectionNeedsEverySetting() throws Exception {
		Properties settings = TestDatabase.settings("dbtool_source");
		try (Connection conn = DBTool.getConnection(settings)) {
			assertNotNull(conn);
		}
		// A blank setting makes getConnection return null instead of throwing.
		settings.setProperty("port", "");
		assertNull(DBTool.getConnection(settings));
	}

	@Test
	public void exportWritesDeletesThenInsertsWithSyncLogLast() throws Exception {
		List<String> lines = Files.readAllLines(exported.toPath(), StandardCharsets.UTF_8);
		assertEquals(Collections.emptyList(), exportErrors);
		assertEquals("已完成100%, 数据已全部导出", last(exportMessages));
		// Three tables with an id column; ck_dbsql_version and ck_gate_event are left out.
		assertEquals(new HashSet<String>(Arrays.asList("DELETE FROM ck_carpark_local_config;",
				"DELETE FROM ck_carpark_regplate_record;", "DELETE FROM ck_parking_fee;")),
				new HashSet<String>(lines.subList(0, 3)));
		// Three DELETEs, five INSERT lines for the three tables with an id, then the sync log's
		// DELETE and three INSERTs: 3 + 5 + 1 + 3 = 12.
		assertEquals(12, lines.size());
		List<String> fee = new ArrayList<String>();
		// The INSERT lines of the three tables may come in any order, so the ck_parking_fee lines
		// are picked out by their prefix.
		for (String line : lines.subList(3, 8)) {
			if (line.startsWith("INSERT INTO ck_parking_fee ")) {
				fee.add(line);
			}
		}
		String head = "INSERT INTO ck_parking_fee (id,amount,minutes,note,paid,fee_date,fee_time,created_at) VALUES ";
		// Decimals keep their scale, booleans are quoted, a single quote is doubled, and
		// timestamps keep their .0 fraction.
		assertTrue(fee.get(0).startsWith(head + "(1,1.50,10,'fee 1','false','2024-03-02','08:01:00','2024-03-01 09:00:00.0'),"
				+ "(2,2.50,20,'O''Neil''s car','true','2024-03-03','08:02:00','2024-03-01 10:00:00.0'),"
				+ "(3,3.50,30,E'line 1;\\r\\n  line 2 \\\\ ;\\n','false','2024-03-04','08:03:00','2024-03-01 11:00:00.0'),"));
		// Each INSERT line holds one page of 50 rows, so the 120 fee rows give lines that start at
		// ids 1, 51 and 101.
		assertTrue(fee.get(1).startsWith(head + "(51,"));
		assertTrue(fee.get(2).startsWith(head + "(101,"));
		// Row 120 has only an id, so every other value is written as a bare NULL.
		assertTrue(fee.get(2).endsWith(",(120,NULL,NULL,NULL,NULL,NULL,NULL,NULL);"));
		assertEquals("DELETE FROM ck_ddl_sync_log;", lines.get(8));
		// Paged by carpark_id, whose values repeat, with no row lost or read twice.
		String syncHead = "INSERT INTO ck_ddl_sync_log (carpark_id,ddl_sql) VALUES ";
		// Carpark 2 ends the first sync INSERT line and starts the second, so rows with the same
		// carpark_id fall on both sides of a page boundary.
		assertTrue(lines.get(9).startsWith(syncHead + "(1,'ALTER TABLE t3 ADD c int'),(1,'ALTER TABLE t6 ADD c int'),"));
		assertTrue(lines.get(9).endsWith(",(2,'ALTER TABLE t28 ADD c int');"));
		assertTrue(lines.get(10).startsWith(syncHead + "(2,'ALTER TABLE t31 ADD c int'),"));
		assertTrue(lines.get(11).endsWith(",(3,'ALTER TABLE t119 ADD c int');"));
	}

	@Test
	public void exportOfAnUnreadableTable() throws Throwable {
		// A quoted mixed-case name is read back unquoted, so its SELECT fails.
		Properties settings = TestDatabase.create("dbtool_unreadable",
				"CREATE TABLE \"GateLog\" (id integer); INSERT INTO \"GateLog\" VALUES (1)");
		List<String> messages = new ArrayList<String>();
		assertEquals(Arrays.asList("GateLog"),
				DBTool.doExport(settings, folder.newFile(), 2, collect(messages), null, true));
		// The final message reports one failure.
		assertEquals("已完成, 失败数：1", last(messages));
		// The same database with ignoreError false throws instead of returning the table name.
		assertThrows(SQLException.class, () -> DBTool.doExport(settings, folder.newFile(), 2, collect(messages), null, false));
	}

	@Test
	public void importLeavesTheExportedRows() throws Throwable {
		// The target differs from the source by a changed note, an extra plate record with id 3
		// and the missing sync rows of carpark 2, and the import must undo all three.
		Properties target = TestDatabase.create("dbtool_target", "UPDATE ck_parking_fee SET note = 'other';"
				+ "INSERT INTO ck_carpark_regplate_record VALUES (3, 'C11111', now()); DELETE FROM ck_ddl_sync_log WHERE carpark_id = 2");
		List<String> messages = new ArrayList<String>();
		// Imports the file that exportSource wrote.
		DBTool.doImport(target, exported, 4, collect(messages));
		assertEquals("数据已全部导入! 已完成：100%", last(messages));
		for (String sql : Arrays.asList("SELECT * FROM ck_parking_fee ORDER BY id", "SELECT * FROM ck_carpark_regplate_record ORDER BY id",
				"SELECT * FROM ck_ddl_sync_log ORDER BY ddl_sql", "SELECT id, carpark_name FROM ck_carpark_local_config")) {
			assertEquals(TestDatabase.rows(source, sql), TestDatabase.rows(target, sql));
		}
		// seq_prefix is left out of the row comparison above and is only checked to be positive.
		assertTrue(Integer.parseInt(TestDatabase.rows(target, "SELECT seq_prefix FROM ck_carpark_local_config WHERE id = 1").get(0)) > 0);
	}

	@Test
	public void importFailures() throws Throwable {
		// Empty SQL leaves only what the schema script creates.
		Properties settings = TestDatabase.create("dbtool_failures", "");
		// Carpark 2 does not exist yet, so only the first import that contains this line can
		// succeed.
		String good = "INSERT INTO ck_carpark_local_config VALUES (2, 'West gate', 0);";
		// A failing plate record is skipped.
		DBTool.doImport(settings, write("INSERT INTO ck_carpark_regplate_record (id) VALUES (9);", good), 2, collect(new ArrayList<String>()));
		assertEquals(Arrays.asList("2|West gate"),
				TestDatabase.rows(settings, "SELECT id, carpark_name FROM ck_carpark_local_config WHERE id = 2"));
		// A failing INSERT into another table, or a failing DELETE, ends the import and its workers.
		for (File file : Arrays.asList(write(good),
				write("INSERT INTO ck_carpark_local_config VALUES (3, 'East gate', 0);", "DELETE FROM no_such_table;", good))) {
			// Records the threads alive before the import, so only threads started after this
			// point are looked at.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			assertThrows(SQLException.class, () -> DBTool.doImport(settings, file, 2, collect(new ArrayList<String>())));
			// Polls every 100 ms for up to 5 seconds for the import's threads to end.
			long end = System.currentTimeMillis() + 5000;
			Set<Thread> left;
			do {
				Thread.sleep(100);
				left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
				left.removeAll(before);
				// Keeps only threads with the default "Thread-" names, so threads that other code
				// starts under its own names are not counted.
				left.removeIf(thread -> !thread.getName().startsWith("Thread-"));
			} while (!left.isEmpty() && System.currentTimeMillis() < end);
			assertEquals(Collections.emptySet(), left);
		}
	}

	/**
	 * Writes each argument as one UTF-8 line to a new temporary file.
	 */
	private static File write(String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

}
