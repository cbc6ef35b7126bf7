/*
 * Keeps one row per VIP in a single MySQL table, reached through one JDBC connection that the
 * constructor opens and that every other method reuses. The table name is pasted into each SQL
 * string, while all column values go in as bound parameters. Because bnetName is the primary key,
 * a second insert under the same name fails, and addVIP relies on that failure to switch to
 * updating the rank and banlist name instead. makeTable is expected to run once after
 * construction, before rows are read or written.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {
	/**
	 * Assigned only after the connection succeeds. It goes into every statement as raw SQL text,
	 * so it must be a valid table identifier.
	 */
	private String tableName;
	private Connection con;
	
	/**
	 * Deletes by exact bnetName; when no row matches, zero rows are removed and no message is
	 * printed.
	 */
	public void delVIP(VIP vip) {
		try (PreparedStatement del = con.prepareStatement("DELETE FROM " + tableName + " WHERE bnetName =(?)")) {
			del.setString(1, vip.getName());
			del.executeUpdate();
		} catch (SQLException e1) {
			System.out.println("No user to delete");
		}
	}
	//returns true if table created, false if it already exists
	public boolean makeTable() throws SQLException {
		try {
			Statement createTable = con.createStatement();
			// The NOT NULL columns are exactly the ones addVIP and updateStatus always fill. Times
			// are stored as text: lastUpdate as whole unix seconds, lastOnline in VIP's date
			// format.
			createTable.executeUpdate("CREATE TABLE " + tableName + " (" +
					"bnetName VARCHAR(16), " +
					"status VARCHAR(80), " +
					"rank VARCHAR(60), " +
					"banlistName VARCHAR(50), " +
					"lastOnline VARCHAR(40), " +
					"lastUpdate VARCHAR(40) NOT NULL, " +
					"online TINYINT NOT NULL, PRIMARY KEY (bnetName))"
			);
			return true;
		} catch (SQLException e1) {
			// SQLState 42S01 is "table already exists"; any other failure is thrown.
			if (!"42S01".equals(e1.getSQLState()))
				throw e1;
			return false;
		}
	}
	//pass in a bnetname and receive a VIP or null;
	public VIP getVIPbyName(String bnetName) {
		try {
			PreparedStatement getByName = con.prepareStatement("SELECT * FROM " + tableName + " WHERE bnetName =(?)");
			getByName.setString(1, bnetName);
			ResultSet rs = getByName.executeQuery();
			if (rs.next()) {
				// The columns are passed in the VIP constructor's order (name, rank, status,
				// banlist, online); for the TINYINT column, getBoolean reads any nonzero value as
				// true.
				VIP theVIP = new VIP(bnetName, rs.getString("rank"), rs.getString("status"), rs.getString("banlistName"), rs.getBoolean("online"));
				// A stored "Unknown" does not parse, so lastOnline stays null and getLastOnline
				// prints "Unknown" again. The VIP's lastUpdate is the time of this read, not the
				// stored value.
				theVIP.setLastOnline(rs.getString("lastOnline"));
				return theVIP;
			} else {
				return null;		
			}
		} catch (SQLException e1) {
			// An SQL error looks the same to the caller as a missing name.
			return null;
		}
	}
	
	//inserts the VIP, or updates its rank and banlist name if the insert fails
	public void addVIP(VIP vip) {
		// Any insert failure, such as the duplicate key of an existing name, falls back to
		// updateRankBanlist. That update leaves the stored status, lastOnline and online flag as
		// they were.
		try (PreparedStatement stmt = con.prepareStatement("INSERT INTO " + tableName + " " +
					"(bnetName, status ,rank , banlistName," +
					"lastOnline,lastUpdate,online) VALUES (?,?,?,?,?,?,?)")) {
			stmt.setString(1, vip.getName());
			stmt.setString(2, vip.getStatus());
			stmt.setString(3, vip.getRank());
			stmt.setString(4, vip.getBAccount());
			stmt.setString(5, vip.getLastOnline());
			// Seconds rather than milliseconds, turned into text; for example, 12345678 ms is
			// stored as "12345".
			stmt.setString(6, vip.getlastUpdate() + "");
			stmt.setInt(7, vip.getOnline() ? 1 : 0);
			stmt.executeUpdate();
		} catch (SQLException e1) {
			updateRankBanlist(vip);
		}
	}
	//inserts every VIP of the list
	public void massAdd (ArrayList<VIP> vips) {
		try {
			String sql = "INSERT INTO " + tableName + " " +
			"(bnetName, status ,rank , banlistName," +
			"lastOnline,lastUpdate,online) VALUES " +
			"(?,?,?,?,?,?,?)";		
		PreparedStatement add = con.prepareStatement(sql);

		// One statement is reused with fresh parameters for each VIP. The first failing insert
		// leaves the loop, so later VIPs are not tried, and there is no update fallback.
		for (VIP vip : vips) {
			add.setString(1, vip.getName());
			add.setString(2, vip.getStatus());
			add.setString(3, vip.getRank());
			add.setString(4, vip.getBAccount());
			add.setString(5, vip.getLastOnline());
			add.setString(6, vip.getlastUpdate() + "");
			add.setBoolean(7, vip.getOnline());
			add.executeUpdate();
		}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Reached only from addVIP, when an insert for an existing name fails.
	 */
	private void updateRankBanlist(VIP vip) {
		try (PreparedStatement update = con.prepareStatement("UPDATE " + tableName +
					" SET " +
					"rank = ?, " +
					"banlistName = ?" +
					" WHERE bnetName = ?"
					)) {
			update.setString(1, vip.getRank());
			update.setString(2, vip.getBAccount());
			update.setString(3, vip.getName());
			update.executeUpdate();
		} catch (SQLException e1) {
			System.out.println("error updating " + vip.getName());
			e1.printStackTrace();
		}
		
	}
	/**
	 * Writes the fields that VIP.setStatus changes. When the name has no row, zero rows change and
	 * nothing is reported.
	 */
	public void updateStatus(VIP vip) {
		try (PreparedStatement update = con.prepareStatement("UPDATE " + tableName +
					" SET " +
					"status = ?, " +
					"lastOnline = ?, " +
					"lastUpdate = ?, " +
					"online = ? " +
					"WHERE bnetName = ?"
					)) {
			update.setString(1, vip.getStatus());
			update.setString(2, vip.getLastOnline());
			update.setString(3, vip.getlastUpdate() + "");
			update.setInt(4, vip.getOnline() ? 1 : 0);
			update.setString(5, vip.getName());
			update.executeUpdate();
		} catch (SQLException e1) {
			e1.printStackTrace();
			System.out.println("error updating status " + vip.getName());
		}
	}
	
	/**
	 * tableName names the table, not the database; the database comes from url.
	 */
	public Database(String url, String user, String pw, String tableName) throws SQLException {
		
		try {
			// A load failure is only printed; getConnection below still decides whether a driver
			// is available.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e1) {
			System.out.println("Couldn't load Connector/J");
		}
		try {
			// A failed connection is thrown to the caller, so no object is left without one.
			con = DriverManager.getConnection(url,user,pw);
		} catch (SQLException e2) {
			System.out.println("Couldn't connect to mysqldb");
			throw e2;
		}
		this.tableName = tableName;
	}
	
}
