// Stand-in for the rtalk framework's RITdbUtilities (the maker's code is not here): opens RITdb (SQLite)
// files through sqlite-jdbc.
package rtalk.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import rtalk.portal.RtalkAppPortalInterface;

public class RITdbUtilities {

	/** a connection to the SQLite file, or null when it can't be opened or is no SQLite database */
	public static Connection openDb(File file, RtalkAppPortalInterface portal) {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
			conn.createStatement().executeQuery("SELECT count(*) FROM sqlite_master").close();
			return conn;
		} catch (SQLException e) {
			portal.logError(file + " is no SQLite database: " + e.getMessage());
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e1) {
			}
			return null;
		}
	}

	public static boolean sqliteConnected() {
		try {
			Class.forName("org.sqlite.JDBC");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
