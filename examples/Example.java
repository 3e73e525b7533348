/*
 * Example: connects with a jdbc:IRIS URL, creates a table, inserts rows with a prepared statement
 * and prints a query's rows. Arguments: [url] [user] [password], by default the stand-in server's
 * jdbc:IRIS://127.0.0.1:51773/USER, _SYSTEM, SYS.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Example {
	public static void main(String[] args) throws Exception {
		// Each of the three arguments is optional and taken by position; a missing one falls back
		// to the default written here.
		String url = args.length > 0 ? args[0] : "jdbc:IRIS://127.0.0.1:51773/USER";
		String user = args.length > 1 ? args[1] : "_SYSTEM";
		String password = args.length > 2 ? args[2] : "SYS";
		// The try-with-resources closes the statement before the connection, and closes both even
		// when a later step throws.
		try (Connection connection = DriverManager.getConnection(url, user, password);
				Statement statement = connection.createStatement()) {
			// Dropping the table first lets the program run again without the CREATE failing on an
			// existing table.
			statement.executeUpdate("DROP TABLE IF EXISTS Example");
			statement.executeUpdate("CREATE TABLE Example (Id INT PRIMARY KEY, Name VARCHAR(50), Price DECIMAL(10,2))");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO Example VALUES (?, ?, ?)")) {
				String[] names = { "apple", "pear", "plum" };
				for (int i = 0; i < names.length; i++) {
					insert.setInt(1, i + 1);
					insert.setString(2, names[i]);
					// Prices pass through the decimal text of the double: i = 0 gives 1.25, i = 1
					// gives 2.5 and i = 2 gives 3.75.
					insert.setBigDecimal(3, new java.math.BigDecimal(String.valueOf(1.25 * (i + 1))));
					insert.executeUpdate();
				}
			}
			try (ResultSet rows = statement.executeQuery("SELECT Id, Name, Price FROM Example ORDER BY Id")) {
				while (rows.next()) {
					System.out.println(rows.getInt(1) + " " + rows.getString(2) + " " + rows.getBigDecimal(3));
				}
			}
		}
	}
}
