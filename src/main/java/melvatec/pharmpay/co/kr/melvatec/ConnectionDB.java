package melvatec.pharmpay.co.kr.melvatec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to the pharmacy's SQL Server through the jTDS driver, which
 * MainActivityScreen loads.
 */
public class ConnectionDB {

    /** address is "host:port". */
    public Connection getConnection(String user, String password, String database, String address) throws SQLException {
        return DriverManager.getConnection("jdbc:jtds:sqlserver://" + address + "/" + database, user, password);
    }
}
