package com.quavilor.util.jmx;

import com.quavilor.util.LicenseGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * This class goes through our list of addons and generates a license key for each registered addon record.  It is
 * run when the service is started.
 */
public class AddonConvert extends ServiceMBeanSupport implements AddonConvertMBean {

    /**
     * The datapool name for the admin database.
     * @see #setAdminDatabasePoolName
     */
    private String adminDatabasePoolName = "ipac_admin";

    /** Logger, created when the service starts. */
    private Logger log = null;


    /**
     * Set the datapool name of the admin database that we will get our add-on table from.
     * @param adminDatabasePoolName       The data pool name to be used for this instance
     */
    public void setAdminDatabasePoolName(String adminDatabasePoolName) {
        this.adminDatabasePoolName = adminDatabasePoolName;
    } // end setAdminDatabasePoolName()


    /**
     * Starts the M-Bean service.  This method reads the add-on table and stores a generated license key
     * for each registered add-on.
     */
    public void startService() {
        // The logger is created on the first start and reused if the service is started again.
        if (log == null) {
            log = Logger.getLogger("AddonConvert");
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement ps2 = null;
        
        try { 
            conn = getConnection(adminDatabasePoolName);
            // A null connection skips all work without logging anything.
            if (conn != null) {
            // Get each add-on.
            ps = conn.prepareStatement("select * from add_on");
            rs = ps.executeQuery();
            while (rs.next())
            {
                String productName = rs.getString("PRODUCT_NAME");
                int isRegistered = rs.getInt("IS_REGISTERED");
                // Only rows whose IS_REGISTERED is exactly 1 get a key. Rows with any other value
                // are left unchanged.
                if (isRegistered == 1)
                {
                    log.info("Generating key for product '" + productName + "'");
                    String key = LicenseGenerator.generateLicense(productName);
                    // The key is stored in base_class and matched by PRODUCT_NAME, so every row
                    // with that name receives the same key.
                    ps2 = conn.prepareStatement("update add_on set base_class = ? where PRODUCT_NAME = ?");
                    ps2.setString(1, key);
                    ps2.setString(2, productName);
                    ps2.executeUpdate();
                }
            }
        }
        }
        catch (Exception e) {
            // Only the exception message is logged. The loop stops at the first failure, and
            // startService still returns normally.
            log.error(e.getMessage());
        }
        finally {
            // Resources are closed in reverse order of opening. Each close has its own try so that
            // one failure does not prevent the rest.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ignore) {
                    log.error("Error closing result set: " + ignore.getMessage());
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                }
                catch (Exception ignore) {
                    log.error("Error closing prepared statement: " + ignore.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (Exception ignore) {
                    log.error("Error closing prepared statement: " + ignore.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ignore) {
                    log.error("Error closing connection: " + ignore.getMessage());
                }
            }
        }
    }

    /**
     * Stops the M-Bean service. This is paired with the startService() for proper cleanup.
     * This implementation is just stubbed out.
     */
    public void stopService() {
        // Nothing to do here since we contain no data.
    }

    /**
     * Gets a connection for the specified data pool.
     * @param dataPoolName          The data pool name to get a connection for.
     * @return Connection                   The connection.
     * @exception NamingException           If a naming error occurs.
     * @exception SQLException              If unable to create a connection.
     */
    private Connection getConnection(String dataPoolName)
      throws NamingException, SQLException
    {
        // Get the data pool name and use it to fetch from the context.
        try
        {
            // A null or empty pool name is rejected before any JNDI lookup.
            if (dataPoolName == null || dataPoolName.equals(""))
            {
                throw new SQLException("Invalid data pool name specified: " + dataPoolName);
            }
            InitialContext ctx = new InitialContext();

            // With the default prefix, the default pool name resolves to "java:/ipac_admin".
            String prefix = System.getProperty("quavilor.context.ds.lookup.prefix", "java:/");

            DataSource ds =
                (DataSource) PortableRemoteObject.narrow(ctx.lookup(prefix + dataPoolName),
                                                         DataSource.class);
            Connection conn = ds.getConnection();
            // Every connection is returned with auto-commit off, so its updates take effect only
            // when committed on that connection.
            conn.setAutoCommit(false);
            return conn;
        }
        catch (SQLException se)
        {
            // The SQLException is rethrown unchanged. A NamingException from the lookup passes out
            // through the declared throws clause.
            throw se;
        }
    }
}
