/*
 * Builds fresh PostgreSQL databases for the tests and reads their rows back. settings turns
 * environment variables, or defaults, into the properties DBTool.getConnection takes. create drops
 * and recreates a database through the postgres database, then runs the schema script followed by
 * the test's SQL. rows turns a query's result into strings that compare with equals, and every
 * call opens and closes its own connection.
 */
package com.evrovex.carpark.dbtool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Makes the tests' databases from stubs/carpark.sql on the server that PGHOST and PGPORT name.
 */
public class TestDatabase {

	public static Properties settings(String dbname) {
		Properties settings = new Properties();
		settings.setProperty("host", env("PGHOST", "127.0.0.1"));
		settings.setProperty("port", env("PGPORT", "5432"));
		settings.setProperty("dbname", dbname);
		settings.setProperty("user", env("PGUSER", "postgres"));
		settings.setProperty("pwd", env("PGPASSWORD", ""));
		return settings;
	}

	/**
	 * Makes the database anew from stubs/carpark.sql, then runs the given SQL in it.
	 */
	public static Properties create(String dbname, String sql) throws Exception {
		// Runs from the postgres database, since a database cannot be dropped while connected to
		// it.
		execute(settings("postgres"), "DROP DATABASE IF EXISTS " + dbname + "; CREATE DATABASE " + dbname);
		Properties settings = settings(dbname);
		// The added semicolon lets the test's SQL follow the script, and an empty sql adds
		// nothing; the path is relative to the working directory.
		execute(settings, new String(Files.readAllBytes(Paths.get("stubs/carpark.sql")), StandardCharsets.UTF_8) + ";" + sql);
		return settings;
	}

	public static void execute(Properties settings, String sql) throws Exception {
		try (Connection conn = DBTool.getConnection(settings); Statement statement = conn.createStatement()) {
			statement.execute(sql);
		}
	}

	/**
	 * Each row as its values joined by '|'.
	 */
	public static List<String> rows(Properties settings, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DBTool.getConnection(settings); Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A SQL NULL appears as "null", and a row of 2 and West gate reads "2|West
					// gate".
					row.append(i > 1 ? "|" : "").append(rs.getObject(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static String env(String name, String otherwise) {
		String value = System.getenv(name);
		// An empty variable counts as unset, so its default is used.
		return value == null || value.isEmpty() ? otherwise : value;
	}

}
