package com.belsanex.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL server of the data tests: -Dtest.pg.url, -Dtest.pg.user and -Dtest.pg.password,
 * by default the local server's database test.
 */
public class PG {
	public static final String URL = System.getProperty("test.pg.url", "jdbc:postgresql://127.0.0.1:5432/test");
	public static final String USER = System.getProperty("test.pg.user", "postgres");
	public static final String PASSWORD = System.getProperty("test.pg.password", "");

	public static void execute(String... sql) throws SQLException {
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD); Statement stmt = conn.createStatement()) {
			for (String s : sql)
				stmt.execute(s);
		}
	}
}
