import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * The connection field is static, so every instance shares one connection and constructing a new
 * instance replaces it for all others.
 */
public class SQLConnection {
    static Connection conn = null;
    Properties connectionProps = new Properties();
    /**
     * Credentials go into the properties before startConnection runs, since the driver reads them
     * from there.
     */
    SQLConnection(String user, String passwd) {
        connectionProps.put("user", user);
        connectionProps.put("password", passwd);
        startConnection();
    }

    /**
     * Returns false when connecting throws; conn then keeps its previous value, possibly null.
     */
    public Boolean startConnection() {
        Boolean connected = false;
        String dbURL = "jdbc:postgresql://localhost:5432/chatapp";

        try {
            conn = DriverManager.getConnection(dbURL, connectionProps);
            
            if (!conn.isClosed()) {
                connected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Returns true only if the connection is still open after close, so false means it closed or
     * closing failed.
     */
    public Boolean closeConnection() {
        Boolean connected = false;
        
        try {
            conn.close();
            if (!conn.isClosed()) {
                connected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Returns true when the connection is closed; a null connection throws inside the try and
     * yields false.
     */
    public Boolean getStatus() {
        Boolean closed = false;
        try {
            if (conn.isClosed()) {
                closed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return closed;
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Failures are printed and reported as false.
     */
    public Boolean update(String statement) {
        Boolean successful = false;
        try (Statement smt = conn.createStatement()) {
            smt.executeUpdate(statement);
            successful = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successful;
    }

    // Runs an update with the given values bound to the '?' placeholders in order
    public Boolean update(String statement, Object... params) {
        Boolean successful = false;
        try (PreparedStatement smt = conn.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                smt.setObject(i + 1, params[i]);
            }
            smt.executeUpdate();
            successful = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successful;
    }

    /**
     * Returns null when the query throws, so callers must check before calling next().
     */
    public ResultSet get(String statement) {
        ResultSet resultSet = null;
        try {
            Statement smt = conn.createStatement();
            resultSet = smt.executeQuery(statement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSet;
    }

    // Runs a query with the given values bound to the '?' placeholders in order
    public ResultSet get(String statement, Object... params) {
        ResultSet resultSet = null;
        try {
            PreparedStatement smt = conn.prepareStatement(statement);
            for (int i = 0; i < params.length; i++) {
                smt.setObject(i + 1, params[i]);
            }
            resultSet = smt.executeQuery();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSet;
    }

}
