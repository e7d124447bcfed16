/*
 * Builds a Spring JdbcTemplate over an SQLite data source for the given file path. Callers get an
 * instance through open and run every statement through the one template it holds.
 */
package com.prinono.dentalstation.frame.sqlite;

import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

/**
 * JdbcTemplate over a local SQLite file. Each statement opens and closes its own connection, so
 * nothing stays open once a query has returned.
 */
public class SqliteFactory {

    private final JdbcTemplate jdbcTemplate;

    private SqliteFactory(String path) {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        // The path is appended to the JDBC prefix as given, so a relative path resolves against
        // the process working directory.
        dataSource.setUrl("jdbc:sqlite:" + path);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public static SqliteFactory open(String path) {
        return new SqliteFactory(path);
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

}
