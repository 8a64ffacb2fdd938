/*
 * Opens or creates the SQLite file named by the first argument, builds and seeds the three tables
 * when no city table exists yet, then prints the hot cities. Each further argument is matched
 * against city and province names through one reused prepared statement and is then stored as a
 * search keyword. Because keywords stay in the file, the list printed at the end also holds words
 * from earlier runs on the same file.
 */
package com.valleren.industry.search2c9480b74da3b7c0014dc23f295e0e72.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A caller of {@link SQL}: opens a SQLite file, creates and seeds the store on first start, prints
 * the hot cities, searches cities for each word given, stores each word as a keyword and prints
 * the stored keywords.
 */
public class CityExample {
	public static void main(String[] args) throws SQLException {
		if (args.length == 0) {
			System.out.println("usage: CityExample <database file> [word ...]");
			return;
		}
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + args[0]); Statement st = db.createStatement()) {
			// Setup runs only when getTables finds no table named city, so a second run on the
			// same file keeps its rows instead of inserting the cities again.
			try (ResultSet tables = db.getMetaData().getTables(null, null, "city", null)) {
				if (!tables.next()) {
					st.execute(SQL.CREATE_CITY_TABLE);
					st.execute(SQL.CREATE_SEARCH_TABLE);
					st.execute(SQL.CREATE_HISTORY_TABLE);
					st.execute(SQL.INSERT_CITY);
				}
			}
			System.out.println("hot cities:" + cities(st.executeQuery(SQL.SELECT_HOTCITY)));
			try (PreparedStatement find = db.prepareStatement(SQL.SELECT_CITY);
					PreparedStatement keep = db.prepareStatement("INSERT INTO search(keyword) VALUES(?)")) {
				for (int i = 1; i < args.length; i++) {
					// The word is wrapped in % and bound to both parameters, so "州" becomes "%州%"
					// and matches it anywhere in either field.
					find.setString(1, "%" + args[i] + "%");
					find.setString(2, "%" + args[i] + "%");
					System.out.println(args[i] + ":" + cities(find.executeQuery()));
					keep.setString(1, args[i]);
					keep.executeUpdate();
				}
			}
			StringBuilder keywords = new StringBuilder("keywords:");
			try (ResultSet rs = st.executeQuery(SQL.SELECT_SEARCH)) {
				while (rs.next()) {
					keywords.append(' ').append(rs.getString("keyword"));
				}
			}
			System.out.println(keywords);
		}
	}

	/** Lists the rows of a city query as "city(province)". */
	private static String cities(ResultSet rs) throws SQLException {
		StringBuilder out = new StringBuilder();
		// cities closes the result set it is given, so callers pass a fresh query and do not close
		// it themselves.
		try (rs) {
			while (rs.next()) {
				out.append(' ').append(rs.getString("cityname")).append('(').append(rs.getString("cityparent")).append(')');
			}
		}
		return out.toString();
	}
}
