/*
 * Opens JDBC database connections through DriverManager, passing the URL, user and password
 * unchanged.
 */
package src.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {

	public static Connection getConnection(String url, String user, String passwd) throws SQLException {
		return DriverManager.getConnection(url, user, passwd);
	}
}
