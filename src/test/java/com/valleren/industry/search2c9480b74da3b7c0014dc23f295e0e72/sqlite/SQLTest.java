/*
 * Checks the SQL constants against a fresh in-memory SQLite database for each test: open gives
 * every test an empty connection and close throws it away, so no table or row carries over between
 * tests. Each test creates only the tables it needs and fills them through seed or its own
 * prepared inserts. It then compares query output in the "col|col" strings built by rows. Results
 * whose order is not relied on are compared as sets, and the history column order is read from
 * result metadata.
 */
package com.valleren.industry.search2c9480b74da3b7c0014dc23f295e0e72.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the statements of {@link SQL} on an in-memory SQLite database. */
class SQLTest {
	private Connection db;
	private Statement st;

	@BeforeEach
	void open() throws SQLException {
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		st = db.createStatement();
	}

	@AfterEach
	void close() throws SQLException {
		// Closing the connection drops the in-memory database and also closes st, which belongs to
		// it.
		db.close();
	}

	/** Runs a query with its parameters bound and returns each row as "col|col|...". */
	private List<String> rows(String sql, String... params) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			// Parameters are bound as strings by position from 1, in the order given.
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Every value is read as a string, so a count of 360 and the text "360" give
					// the same output; a SQL NULL in a later column appends "null".
					StringBuilder row = new StringBuilder(rs.getString(1));
					for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++) {
						row.append('|').append(rs.getString(c));
					}
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}

	private void seed() throws SQLException {
		st.execute(SQL.CREATE_CITY_TABLE);
		st.execute(SQL.INSERT_CITY);
	}

	@Test
	void createsTheThreeTables() throws SQLException {
		st.execute(SQL.CREATE_CITY_TABLE);
		st.execute(SQL.CREATE_SEARCH_TABLE);
		st.execute(SQL.CREATE_HISTORY_TABLE);
		assertEquals(List.of("city", "history", "search"),
				rows("SELECT name FROM sqlite_master WHERE type=? ORDER BY name", "table"));
	}

	@Test
	void seedsTheCities() throws SQLException {
		seed();
		// every city has a code of its own
		assertEquals(List.of("360|21|34|360"), rows("SELECT count(*), sum(ishot), count(DISTINCT cityparent), count(DISTINCT citycode) FROM city"));
		// 福建|厦门, escaped so that this check does not depend on the encoding the sources are read in
		assertEquals(List.of("\u798f\u5efa|\u53a6\u95e8|101230201|1"), rows("SELECT * FROM city WHERE citycode=?", "101230201"));
	}

	@Test
	void insertCityNeedsItsTable() throws SQLException {
		// The insert must fail while the table is missing, and the table created afterwards must
		// still be empty, with a count of 0.
		assertThrows(SQLException.class, () -> st.execute(SQL.INSERT_CITY));
		st.execute(SQL.CREATE_CITY_TABLE);
		assertEquals(List.of("0"), rows("SELECT count(*) FROM city"));
	}

	@Test
	void listsOnlyHotCities() throws SQLException {
		seed();
		List<String> hot = rows(SQL.SELECT_HOTCITY);
		assertEquals(21, hot.size());
		// Each hot row must end in "|1", so this relies on the flag being the last column
		// SELECT_HOTCITY returns.
		assertTrue(hot.stream().allMatch(row -> row.endsWith("|1")), hot::toString);
	}

	@Test
	void findsCitiesByCityOrProvinceName() throws SQLException {
		seed();
		// The same pattern goes to both parameters; the two expected rows show one match through
		// each field.
		List<String> found = rows(SQL.SELECT_CITY, "%州%", "%州%");
		assertTrue(found.contains("浙江|杭州|101210101|1"), "by city name");
		assertTrue(found.contains("贵州|贵阳|101260101|0"), "by province name");
		assertTrue(found.stream().allMatch(row -> row.split("\\|")[0].contains("州") || row.split("\\|")[1].contains("州")));
	}

	@Test
	void listsAndClearsSearchKeywords() throws SQLException {
		st.execute(SQL.CREATE_SEARCH_TABLE);
		try (PreparedStatement keep = db.prepareStatement("INSERT INTO search(keyword) VALUES(?)")) {
			for (String word : List.of("州", "江")) {
				keep.setString(1, word);
				keep.executeUpdate();
			}
		}
		// Compared as a set so the test does not depend on the row order of SELECT_SEARCH.
		assertEquals(Set.of("州", "江"), Set.copyOf(rows(SQL.SELECT_SEARCH)));
		st.execute(SQL.DELETE_SEARCH);
		assertEquals(List.of(), rows(SQL.SELECT_SEARCH));
	}

	@Test
	void listsFindsAndClearsHistory() throws SQLException {
		st.execute(SQL.CREATE_HISTORY_TABLE);
		try (PreparedStatement add = db.prepareStatement("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?)")) {
			// The three rows differ only in their fourth column, title, which is "Tea", "tea" and
			// "Tea"; every other column gets "v" plus its position.
			for (String title : List.of("Tea", "tea", "Tea")) {
				for (int c = 1; c <= 9; c++) {
					add.setString(c, c == 4 ? title : "v" + c);
				}
				add.executeUpdate();
			}
		}
		try (ResultSet rs = st.executeQuery(SQL.SELECT_HISTORY)) {
			ResultSetMetaData meta = rs.getMetaData();
			List<String> columns = new ArrayList<>();
			for (int c = 1; c <= meta.getColumnCount(); c++) {
				columns.add(meta.getColumnName(c));
			}
			assertEquals(List.of("id", "type", "url", "title", "content", "name", "price", "img", "time"), columns);
		}
		assertEquals(3, rows(SQL.SELECT_HISTORY).size());
		// "Tea" can only equal a title, since every other value starts with "v"; getting 2 of the
		// 3 rows shows the lowercase row is not matched.
		assertEquals(2, rows(SQL.SELECT_HISTORY_BYID, "Tea").size());
		st.execute(SQL.DELETE_HISTORY);
		assertEquals(List.of(), rows(SQL.SELECT_HISTORY));
	}
}
