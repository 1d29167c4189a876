/*
 * Copies the data of a PostgreSQL database into a UTF-8 SQL text file and plays such a file back
 * into a database. doExport gets table and column lists from JdbcStructTool and writes a DELETE
 * for each table. ExportTask threads then page through the tables and pass multi-row INSERT lines
 * back through a queue to the calling thread, which alone writes the file; five sync-log tables
 * follow in a second phase. doImport reads the file statement by statement, runs DELETEs itself,
 * spreads INSERTs over worker threads, then stores a new seq_prefix. Threads share failure through
 * a one-slot Throwable array and report progress through MessageCallback.
 */
package com.evrovex.carpark.dbtool;

import com.evrovex.carpark.dbtool.jdbc.CollectionRowCallBack;
import com.evrovex.carpark.dbtool.jdbc.JdbcStructTool;
import com.evrovex.carpark.dbtool.jdbc.JdbcTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds only static methods and one nested thread class; it keeps no state between calls, and
 * every call opens its own connections from the Properties it is given.
 */
@SuppressWarnings("all")
public class DBTool {
	//本类适用于Postgresql数据库

	public static Connection getConnection(Properties dbConfig) {
		try {
			if (dbConfig == null) {
				return null;
			}
			String host = dbConfig.getProperty("host");
			if (host == null || host.length() == 0) {
				return null;
			}
			String port = dbConfig.getProperty("port");
			if (port == null || port.length() == 0) {
				return null;
			}
			String dbname = dbConfig.getProperty("dbname");
			if (dbname == null || dbname.length() == 0) {
				return null;
			}
			String user = dbConfig.getProperty("user");
			if (user == null || user.length() == 0) {
				return null;
			}
			String pwd = dbConfig.getProperty("pwd");
			if (pwd == null) {
				return null;
			}
			String url = new StringBuilder("jdbc:postgresql://").append(host).append(":").append(port).append("/")
					.append(dbname).toString();
			return DriverManager.getConnection(url, user, pwd);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Turns byte progress into a whole percent string. For example, total 200 and finish 50 give
	 * 25%. The value is capped at 99, so only the closing message in doImport shows 100%. A total
	 * of 0 or less is treated as 1 to avoid dividing by zero.
	 */
	private static String getFinishPersent(long total, long finish) {
		if (total <= 0) {
			total = 1;
		}
		double percent = (double) finish / total;
		percent = percent * 100;
		int percentValue = (int) percent;
		if (percentValue >= 100) {
			percentValue = 99;
		}
		return new StringBuilder().append(percentValue).append("%").toString();
	}

	/**
	 * Runs a file written by doExport against the database. threadCount is clamped to 1..20
	 * workers. Progress is measured in UTF-8 bytes of executed statements against the file length.
	 * The main thread's failure and any worker's failure both end up rethrown from here.
	 */
	public static void doImport(final Properties dbConfig, File file, int threadCount,
			final MessageCallback messageCallback) throws Throwable {
		if (threadCount < 1) {
			threadCount = 1;
		}
		if (threadCount > 20) {
			threadCount = 20;
		}
		// Statements are counted trimmed and without line breaks, so exeBytes stays below the file
		// length; getFinishPersent's cap keeps the figure under 100 anyway.
		final long totalBytes = file.length();
		final AtomicLong exeBytes = new AtomicLong(0);
		final LinkedBlockingQueue<String> sqlQueue = new LinkedBlockingQueue<>();
		// Each worker counts down exactly once in its finally block, so the wait after reading
		// ends only when every worker has left its loop.
		final CountDownLatch latch = new CountDownLatch(threadCount);
		// This is set only after the whole file has been queued. Until then, an empty queue just
		// means the reader has not caught up.
		final AtomicBoolean allTaskF = new AtomicBoolean(false);
		// One shared slot for a failure of a worker or of the reading thread. Workers and the
		// reading loop check it to stop early.
		final Throwable[] exceptions = new Throwable[1];
		final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		// This connection carries the DELETE statements, which run on the reading thread in file
		// order rather than on the workers.
		Connection mainConn = getConnection(dbConfig);
		try {
			for (int i = 0; i < threadCount; i++) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Connection conn = null;
						try {
							// Each worker opens its own connection lazily on its first statement
							// and keeps it until it exits, so idle workers never connect.
							while (true) {
								if (exceptions[0] != null) {// 任何一个线程失败，直接结束所有线程
									break;
								}
								// The one-second timeout lets the worker recheck the failure slot
								// and the end flag instead of blocking forever on an empty queue.
								String sql = sqlQueue.poll(1, TimeUnit.SECONDS);
								if (sql == null) {
									// The peek guards against a statement offered between the
									// timed-out poll and this check.
									if (allTaskF.get() && sqlQueue.peek() == null) {
										break;// 结束线程
									}
									continue;
								}
								if (conn == null) {
									conn = getConnection(dbConfig);
									if (conn == null) {
										throw new Exception("无法连接数据库");
									}
								}
								try {
									Statement statement = conn.createStatement();
									statement.execute(sql);
									statement.close();
								} catch (Exception ex) {
									System.out.println(
											new StringBuilder().append("执行脚本: ").append(sql).append("异常！").toString());
									// A failed INSERT into ck_carpark_regplate_record is only
									// printed and skipped, and its bytes still count toward
									// progress. A failure on any other table ends this worker and,
									// through exceptions, all the others.
									if (sql.indexOf("ck_carpark_regplate_record") != -1) {
										System.out.println("忽略此记录数据");
									} else {
										throw ex;
									}
								}

								exeBytes.addAndGet(sql.getBytes("UTF-8").length);
								messageCallback.printMessage(
										new StringBuilder().append("正在导入数据... 已完成：").append(getFinishPersent(totalBytes, exeBytes.get())).toString());
							}
						} catch (Throwable ex) {
							exceptions[0] = ex;
							ex.printStackTrace();
						} finally {
							latch.countDown();
							if (conn != null) {
								try {
									conn.close();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}).start();
			}

			String line;
			StringBuilder sqlBufer = null;
			// Lines are trimmed and joined with no separator until one ends in a semicolon. This
			// matches doExport, which writes each statement on a single line and escapes line
			// breaks inside values.
			while (null != (line = reader.readLine())) {
				if (exceptions[0] != null) {// 失败直接中断
					throw exceptions[0];
				}
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				if (sqlBufer == null) {
					sqlBufer = new StringBuilder(256);
				}
				sqlBufer.append(line);
				if (line.endsWith(";")) {
					String sql = sqlBufer.toString();
					// Only the prefixes "DELETE " and "INSERT " are recognised, and the match is
					// case-sensitive. Any other statement is printed, dropped and counted as done.
					if (sql.startsWith("DELETE ")) {
						Statement statement = mainConn.createStatement();
						statement.execute(sql);
						statement.close();

						exeBytes.addAndGet(sql.getBytes("UTF-8").length);
						messageCallback.printMessage(
								new StringBuilder().append("正在导入数据... 已完成：").append(getFinishPersent(totalBytes, exeBytes.get())).toString());
					} else if (sql.startsWith("INSERT ")) {
						// INSERTs reach the workers in file order but may finish in any order,
						// since several workers run them concurrently.
						sqlQueue.offer(sql);
					} else {
						System.out.println(new StringBuilder().append("丢弃SQL:").append(sql).toString());
						exeBytes.addAndGet(sql.getBytes("UTF-8").length);
					}
					sqlBufer = null;
				}
			}
		} catch (Throwable ex) {
			// A failure here ends the workers too, as a worker's own failure does.
			exceptions[0] = ex;
			throw ex;
		} finally {
			try {
				if (mainConn != null) {
					mainConn.close();
				}
			} finally {
				reader.close();
			}
		}
		// Reached only when reading ended without an error, so workers can now leave once the
		// queue is empty.
		allTaskF.set(true);
		// 执行完成，等待线程结束
		while (true) {
			// The wait is split into 500 ms slices so that a worker's failure is rethrown right
			// away, rather than after all other workers drain the queue.
			if (latch.await(500, TimeUnit.MILLISECONDS)) {
				if (exceptions[0] != null) {// 失败直接中断
					throw exceptions[0];
				}
				break;
			}
			if (exceptions[0] != null) {// 失败直接中断
				throw exceptions[0];
			}
		}

		Calendar calendar = Calendar.getInstance();
		// seq_prefix is the absolute number of whole seconds between now and this fixed instant in
		// the default time zone. For example, 1000 seconds elapsed give seq_prefix=1000. It is
		// written to row id=1 only after all statements have run.
		calendar.set(2019, 0, 1, 0, 0, 0);
		int seq_prefix = (int) ((System.currentTimeMillis() - calendar.getTimeInMillis()) / 1000);
		seq_prefix = Math.abs(seq_prefix);// 秒数
		final Connection connection = getConnection(dbConfig);
		try {
			String sql = new StringBuilder().append("UPDATE ck_carpark_local_config SET seq_prefix=").append(seq_prefix)
					.append(" WHERE id=1").toString();
			Statement statement = connection.createStatement();
			statement.executeUpdate(sql);
			statement.close();
		} finally {
			connection.close();
		}
		messageCallback.printMessage("数据已全部导入! 已完成：100%");
	}

	/**
	 * Writes the database's data to file as DELETE and INSERT statements and returns the names of
	 * tables skipped because of errors. The list is empty unless ignoreError is true. A
	 * JdbcStructTool passed in is reused; null makes the method load one here.
	 */
	public static List<String> doExport(final Properties dbConfig, final File file, int threadCount,
			final MessageCallback messageCallback, JdbcStructTool jdbcStructTool, final boolean ignoreError)
			throws Throwable {
		if (threadCount < 1) {
			threadCount = 1;
		}
		if (threadCount > 20) {
			threadCount = 20;
		}
		// 先查询出所有表名
		if (jdbcStructTool == null) {
			messageCallback.printMessage("正在获取数据库信息...");
			jdbcStructTool = new JdbcStructTool();
			Connection connection = getConnection(dbConfig);
			try {
				jdbcStructTool.loadAllTableStructs(connection, dbConfig.getProperty("dbname"));
			} finally {
				connection.close();
			}
		}

		// A copy-on-write list, because export threads may add table names to it concurrently.
		final List<String> errList = new CopyOnWriteArrayList<String>();
		PrintWriter wirter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			String ck_ddl_sync_log = "ck_ddl_sync_log";
			String ck_cloud_ddl_sync_log = "ck_cloud_ddl_sync_log";
			String ck_watchfield_ddl_sync_log = "ck_watchfield_ddl_sync_log";
			String ck_ddl_sync_table_log = "ck_ddl_sync_table_log";
			String ck_carpark_ddl_sync_table_log = "ck_carpark_ddl_sync_table_log";
			String ck_dbsql_version = "ck_dbsql_version";// 此表忽略掉
			String ck_jdbc_test = "ck_jdbc_test";// 忽略掉
			ConcurrentLinkedQueue<String> tableNameQueue = new ConcurrentLinkedQueue<String>();

			String idStr = "id";
			boolean has_ck_watchfield_ddl_sync_log = false;
			boolean has_ck_cloud_ddl_sync_log = false;
			boolean has_ck_ddl_sync_log = false;
			boolean has_ck_ddl_sync_table_log = false;
			boolean has_ck_carpark_ddl_sync_table_log = false;
			int taskSize = 0;
			int totalTaskCount = 0;
			// Five sync-log tables are held back for the second phase but counted in
			// totalTaskCount for progress. ck_dbsql_version and ck_jdbc_test are skipped. Of the
			// remaining tables, only those with a column named exactly "id" are exported; the
			// others get no statements at all.
			for (Entry<String, String[]> entry : jdbcStructTool.getTableColumnNamesMap().entrySet()) {
				if (ck_watchfield_ddl_sync_log.equals(entry.getKey())) {
					has_ck_watchfield_ddl_sync_log = true;
					totalTaskCount++;
					continue;
				} else if (ck_cloud_ddl_sync_log.equals(entry.getKey())) {
					has_ck_cloud_ddl_sync_log = true;
					totalTaskCount++;
					continue;
				} else if (ck_ddl_sync_log.equals(entry.getKey())) {
					has_ck_ddl_sync_log = true;
					totalTaskCount++;
					continue;
				} else if (ck_ddl_sync_table_log.equals(entry.getKey())) {
					has_ck_ddl_sync_table_log = true;
					totalTaskCount++;
					continue;
				} else if (ck_carpark_ddl_sync_table_log.equals(entry.getKey())) {
					has_ck_carpark_ddl_sync_table_log = true;
					totalTaskCount++;
					continue;
				} else if (ck_dbsql_version.equals(entry.getKey())) {
					continue;
				}
				if (ck_jdbc_test.equals(entry.getKey())) {
					continue;
				}

				if (contains(entry.getValue(), idStr)) {
					tableNameQueue.offer(entry.getKey());
					// All first-phase DELETEs are written before any INSERT, so on import every
					// table is emptied before its rows arrive.
					wirter.println(new StringBuilder().append("DELETE FROM ").append(entry.getKey()).append(";").toString());
					taskSize++;
					totalTaskCount++;
				}
			}
			// taskSize counts only first-phase tables, while totalTaskCount also holds the log
			// tables. For example, 10 id tables and 2 log tables give a latch of 10, and progress
			// stops at 83% after phase one.
			CountDownLatch latch = new CountDownLatch(taskSize);
			AtomicInteger finishCount = new AtomicInteger(0);
			LinkedBlockingQueue<Object> wirteQueue = new LinkedBlockingQueue<>();
			final Throwable[] exceptions = new Throwable[1];
			if (taskSize > 0) {
				int threadCount0;
				// No more threads are started than there are tables, so none sit idle.
				if (taskSize < threadCount) {
					threadCount0 = taskSize;
				} else {
					threadCount0 = threadCount;
				}
				for (int i = 0; i < threadCount0; i++) {
					ExportTask task = new ExportTask();
					task.ignoreError = ignoreError;
					task.latch = latch;
					task.finishCount = finishCount;
					task.totalTaskCount = totalTaskCount;
					task.wirteQueue = wirteQueue;
					task.messageCallback = messageCallback;
					task.exceptions = exceptions;
					task.tableNameQueue = tableNameQueue;
					task.dbConfig = dbConfig;
					task.jdbcStructTool = jdbcStructTool;
					task.ignoreErrorList = errList;// 忽略错误表
					task.start();
				}
				Object queObj;
				boolean finish = false;
				// The calling thread is the only writer of the file. Non-String items are the
				// tasks themselves, which each task queues after every table so that this loop
				// wakes up and rechecks the latch. A five-second timeout with nothing queued just
				// starts another poll.
				while (!finish) {
					while ((queObj = wirteQueue.poll(5, TimeUnit.SECONDS)) != null) {
						if (queObj instanceof String) {
							wirter.println((String) queObj);
						}
						if (exceptions[0] != null) {
							throw exceptions[0];
						}
						if (latch.getCount() <= 0) {
							finish = true;
							break;
						}
					}
				}
				// 写出队列中剩余的语句
				while ((queObj = wirteQueue.poll()) != null) {
					if (queObj instanceof String) {
						wirter.println((String) queObj);
					}
				}
			}

			// 同步日志表最后导出
			tableNameQueue = new ConcurrentLinkedQueue<String>();
			if (has_ck_ddl_sync_log) {
				wirter.println("DELETE FROM ck_ddl_sync_log;");
				tableNameQueue.offer(ck_ddl_sync_log);
			}
			if (has_ck_cloud_ddl_sync_log) {
				wirter.println("DELETE FROM ck_cloud_ddl_sync_log;");
				tableNameQueue.offer(ck_cloud_ddl_sync_log);
			}
			if (has_ck_watchfield_ddl_sync_log) {
				wirter.println("DELETE FROM ck_watchfield_ddl_sync_log;");
				tableNameQueue.offer(ck_watchfield_ddl_sync_log);
			}
			if (has_ck_ddl_sync_table_log) {
				wirter.println("DELETE FROM ck_ddl_sync_table_log;");
				tableNameQueue.offer(ck_ddl_sync_table_log);
			}
			if (has_ck_carpark_ddl_sync_table_log) {
				wirter.println("DELETE FROM ck_carpark_ddl_sync_table_log;");
				tableNameQueue.offer(ck_carpark_ddl_sync_table_log);
			}
			// This phase starts once every first-phase table is done. Its tables go to a queue of
			// their own, since first-phase threads may still be polling the old one. finishCount
			// and totalTaskCount carry over, so the progress figure keeps climbing.
			if (tableNameQueue.peek() != null) {
				taskSize = tableNameQueue.size();
				latch = new CountDownLatch(taskSize);
				int threadCount0;
				if (taskSize < threadCount) {
					threadCount0 = taskSize;
				} else {
					threadCount0 = threadCount;
				}
				// These tasks keep ignoreError false and get no error list, so a failure on a log
				// table is stored in exceptions and rethrown by the loop below.
				for (int i = 0; i < threadCount0; i++) {
					ExportTask task = new ExportTask();
					task.latch = latch;
					task.finishCount = finishCount;
					task.totalTaskCount = totalTaskCount;
					task.wirteQueue = wirteQueue;
					task.messageCallback = messageCallback;
					task.exceptions = exceptions;
					task.tableNameQueue = tableNameQueue;
					task.dbConfig = dbConfig;
					task.jdbcStructTool = jdbcStructTool;
					task.start();
				}
				Object queObj;
				boolean finish = false;
				while (!finish) {
					while ((queObj = wirteQueue.poll(5, TimeUnit.SECONDS)) != null) {
						if (queObj instanceof String) {
							wirter.println((String) queObj);
						}
						if (exceptions[0] != null) {
							throw exceptions[0];
						}
						if (latch.getCount() <= 0) {
							finish = true;
							break;
						}
					}
				}
				// 写出队列中剩余的语句
				while ((queObj = wirteQueue.poll()) != null) {
					if (queObj instanceof String) {
						wirter.println((String) queObj);
					}
				}
			}
			// A non-empty list means some tables were skipped under ignoreError, and their names
			// go back to the caller.
			if (!errList.isEmpty()) {
				messageCallback.printMessage(new StringBuilder().append("已完成, 失败数：").append(errList.size()).toString());
				return errList;
			}
			messageCallback.printMessage("已完成100%, 数据已全部导出");
			return errList;
		} finally {
			wirter.close();
		}
	}

	/**
	 * Builds the fixed start of every INSERT for a table. For example, table t with columns [a,b]
	 * gives "INSERT INTO t (a,b) VALUES ". Value tuples must follow in the same column order.
	 */
	private static String getInsertHead(String tableName, String[] columns) {
		StringBuilder sbr = new StringBuilder(256);
		sbr.append("INSERT INTO ").append(tableName).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sbr.append(',');
			}
			sbr.append(columns[i]);
		}
		sbr.append(") VALUES ");
		return sbr.toString();
	}

	/**
	 * A worker thread that takes table names from the shared queue until it is empty or another
	 * thread has failed. It turns each table into INSERT statements, 50 rows per statement, and
	 * offers them to wirteQueue. The caller sets its fields before start(); the fields for
	 * counters, queues and the failure slot are shared by all tasks of a phase.
	 */
	private static class ExportTask extends Thread {
		CountDownLatch latch;
		AtomicInteger finishCount;
		int totalTaskCount;
		LinkedBlockingQueue<Object> wirteQueue;
		MessageCallback messageCallback;
		Throwable[] exceptions;
		ConcurrentLinkedQueue<String> tableNameQueue;
		Properties dbConfig;
		JdbcStructTool jdbcStructTool;
		boolean ignoreError;
		List<String> ignoreErrorList;

		/**
		 * Same calculation as getFinishPersent, but over finished tables. For example, finishCount
		 * 3 and totalTaskCount 12 give 已完成25%, capped at 99.
		 */
		private String getFinishCount() {
			if (totalTaskCount <= 0) {
				totalTaskCount = 1;
			}
			double percent = (double) finishCount.get() / totalTaskCount;
			percent = percent * 100;
			int percentValue = (int) percent;
			if (percentValue >= 100) {
				percentValue = 99;
			}
			return new StringBuilder().append("已完成").append(percentValue).append("%").toString();
		}

		@Override
		public void run() {
			Connection conn = null;
			try {
				String tableName;
				// The failure check comes after the poll, so a table taken just as another thread
				// fails is dropped without being counted down on the latch.
				while ((tableName = tableNameQueue.poll()) != null) {
					if (exceptions[0] != null) {// 任何一个线程失败，直接结束所有线程
						break;
					}
					try {
						if (conn == null) {
							conn = getConnection(dbConfig);
							if (conn == null) {
								throw new Exception("无法连接数据库");
							}
						}

						String idStr = "id";
						String[] columns = jdbcStructTool.getTableColumnNamesMap().get(tableName);
						String selectHead = new StringBuilder().append("SELECT * FROM ").append(tableName).toString();

						String insertHead = getInsertHead(tableName, columns);

						int fetchSize = 50;
						// Tables with an id column are read by keyset paging: each page asks for
						// ids above the last id seen, in ascending order, so the first page starts
						// after id 0.
						boolean hasId = contains(columns, idStr);

						String nullText = "NULL";
						String id = "0";
						Pagination pagination = new Pagination();
						long totalCount = 0;
						int gotoPage = 0;
						Statement statement;
						ResultSet rs;
						String orderbyStr;
						String selectSql;
						List<LinkedHashMap<String, Object>> list;
						// 有id时按id分页查询
						do {
							if (hasId) {
								selectSql = new StringBuilder(selectHead).append(" WHERE id >").append(id)
										.append(" ORDER BY id ASC LIMIT ").append(fetchSize).append(" OFFSET 0").toString();
							} else {
								// Tables without id count their rows once, then page by offset.
								// They are ordered by the first primary-key column, or by the
								// first column if there is none, then by ctid, so that rows
								// with equal values keep one order from page to page.
								if (totalCount == 0) {// 查询总数
									String countSql = new StringBuilder().append("SELECT COUNT(*) AS ccc FROM ")
											.append(tableName).toString();
									messageCallback.printMessage(
											new StringBuilder().append(getFinishCount()).append(", 正在执行: ").append(countSql).toString());
									statement = conn.createStatement();
									rs = statement.executeQuery(countSql);
									while (rs.next()) {
										totalCount = rs.getLong(1);
									}
									rs.close();
									statement.close();

									// An empty table leaves the do-while at once, writes nothing
									// and still counts as finished.
									if (totalCount == 0) {
										break;
									}
								}
								// gotoPage starts at 1 on the first page. The LIMIT and OFFSET
								// come from Pagination for that page number, and isHaveNext below
								// decides whether another page follows.
								gotoPage++;
								pagination.setNeedQueryCount(false);
								pagination.setRecordsCount(totalCount);
								pagination.setGotoPage(gotoPage);
								pagination.setPageSize(fetchSize);
								pagination.calculatePage();

								String[] priM = jdbcStructTool.getTablePrimaryKeyNamesMap().get(tableName);
								if (priM != null && priM.length > 0) {
									orderbyStr = priM[0];
								} else {
									orderbyStr = columns[0];
								}
								selectSql = new StringBuilder(selectHead).append(" ORDER BY ").append(orderbyStr).append(",ctid")
										.append(" LIMIT ").append(pagination.getLimit()).append(" OFFSET ")
										.append(pagination.getOffset()).toString();
							}
							statement = conn.createStatement();
							rs = statement.executeQuery(selectSql);
							messageCallback
									.printMessage(new StringBuilder().append(getFinishCount()).append(", 正在执行: ").append(selectSql).toString());
							list = new LinkedList<>();
							// LinkedHashMap rows keyed by column name; the values are read back
							// below by each name in columns, so the tuple order matches
							// insertHead.
							JdbcTool.handleResultSet(rs, new CollectionRowCallBack(LinkedHashMap.class, list));
							rs.close();
							statement.close();
							if (!list.isEmpty()) {// 组装插入语句
								StringBuilder insertSql = new StringBuilder(128);
								insertSql.append(insertHead);
								Object value;
								int index = 0;
								LinkedHashMap<String, Object> dataMap;
								String valueSTR;
								Iterator<LinkedHashMap<String, Object>> iterator = list.iterator();
								while (iterator.hasNext()) {
									dataMap = iterator.next();
									if (hasId) {
										// Rows arrive in ascending id order, so after the loop id
										// holds the largest id of the page and becomes the lower
										// bound of the next query.
										id = dataMap.get(idStr).toString();
									}
									if (index > 0) {
										insertSql.append(',');
									}
									insertSql.append('(');
									for (int i = 0; i < columns.length; i++) {
										if (i > 0) {
											insertSql.append(',');
										}
										value = dataMap.get(columns[i]);
										if (value == null) {
											insertSql.append(nullText);
										} else if (value instanceof Number) {
											insertSql.append(value.toString());
										} else if (value instanceof java.sql.Time) {
											insertSql.append("'").append(new SimpleDateFormat("HH:mm:ss").format((java.util.Date) value))
													.append("'");
										} else if (value instanceof java.sql.Date) {
											insertSql.append("'").append(new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value))
													.append("'");
										} else if (value instanceof java.sql.Timestamp) {
											// toString keeps the fraction of a second.
											insertSql.append("'").append(value.toString()).append("'");
										} else if (value instanceof java.util.Date) {
											insertSql.append("'").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value))
													.append("'");
										} else {
											// Other values are written as quoted text. For
											// example, a'b followed by a line break and c becomes
											// E'a''b\nc', with the backslash written out
											// literally.
											valueSTR = value.toString();
											if (valueSTR.indexOf("'") != -1) {// 出现单引号时需转义
												valueSTR = valueSTR.replace("'", "''");
											}
											// A line break goes into an E'' string as \n or \r, since doImport
											// reads a statement's lines trimmed and joined.
											if (valueSTR.indexOf('\n') != -1 || valueSTR.indexOf('\r') != -1) {
												valueSTR = valueSTR.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
												insertSql.append('E');
											}
											insertSql.append("'").append(valueSTR).append("'");
										}
									}
									insertSql.append(')');
									index++;
								}

								// One page becomes one INSERT statement on one line, so a
								// statement holds at most fetchSize rows.
								insertSql.append(';');
								wirteQueue.offer(insertSql.toString());
							}
						} while (list.size() >= fetchSize && (hasId || pagination.isHaveNext()));

						finishCount.incrementAndGet();
						messageCallback
								.printMessage(new StringBuilder().append(getFinishCount()).append(", 表").append(tableName).append("数据已全部导出").toString());
					} catch (Throwable ex) {
						System.err.println(new StringBuilder().append("导出表数据: ").append(tableName).append(", 出现异常！").toString());
						ex.printStackTrace();
						// Under ignoreError a failed table is recorded and counted as finished, so
						// progress still adds up. Its statements already queued remain in the
						// file.
						if (ignoreError) {
							if (ignoreErrorList != null) {
								ignoreErrorList.add(tableName);
							}
							finishCount.incrementAndGet();
							messageCallback.printMessage(
									new StringBuilder().append(getFinishCount()).append(", 表").append(tableName).append("数据出现错误，这将忽略此表数据")
											.toString());
						} else {
							exceptions[0] = ex;
							break;
						}
					} finally {
						// Runs for every table taken, failed or not, so the writer's wait on the
						// latch can end. Offering this afterwards wakes the writer to see the new
						// latch count.
						latch.countDown();
						wirteQueue.offer(this);
					}
				}
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * True only when the array holds an element equal to value; the comparison is exact and
	 * case-sensitive. A null value, a null array or an empty array gives false.
	 */
	private static boolean contains(String[] cl, String value) {
		if (value == null) {
			return false;
		}
		if (cl == null || cl.length == 0) {
			return false;
		}
		for (String str : cl) {
			if (value.equals(str)) {
				return true;
			}
		}
		return false;
	}

}
