/*
 * Hands out integer keys from a counter table named newkey, which holds one row per target table
 * and type code. Each known code has a reserved band and a normal band of keys. The getNewKey
 * overloads uppercase their arguments and call getKeyProc, which advances the counter in one
 * transaction. They then call verifyKey, which counts target rows already holding that value, and
 * they repeat until the value is free. getKeyProc is static synchronized, so within one JVM only
 * one thread at a time reads and writes a counter. isKeyRangeOK decides when an incremented
 * counter has left its band and must restart at the band's first key.
 */
package com.quavilor.util;

import com.quavilor.hip.admin.AdminDBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NewKey {
    /**
     * Starting value of key in getNewKey and getKeyProc before any counter is read.
     */
    public static final int DefaultStartKey = 1;
    // This is the value returned
    //
    public static final int DefaultRangeEndKey = 1000000;

    // Reserve range start keys.
    //OLSR
    public static final int QuavilorReserveStartKey = 1000001;
    //Z39.50
    public static final int Z3950ReserveStartKey = 2000001;
    //Horizon
    public static final int HorizonReserveStartKey = 3000001;
    //WebFeat
    public static final int WebFeatReserveStartKey = 4000001;
    // ZServer
    public static final int ZServerReserveStartKey = 5000001;
    // DLS Digital
    public static final int DigitalReserveStartKey = 6000001;

    // New keys start at 1,100,001
    public static final int QuavilorStartKey = 1100001;
    // OLSR
    public static final int QuavilorEndKey = 2000000;

    //Z39.50
    public static final int Z3950StartKey = 2100001;
    /**
     * Each type's reserved band runs from its ReserveStartKey up to its StartKey minus one, and
     * its normal band runs from StartKey up to EndKey. For Z that is 2000001 to 2100000 reserved
     * and 2100001 to 3000000 normal.
     */
    public static final int Z3950EndKey = 3000000;

    //Horizon
    public static final int HorizonStartKey = 3100001;
    public static final int HorizonEndKey = 4000000;
    
    //WebFeat
    public static final int WebFeatStartKey = 4100001;
    /**
     * isKeyRangeOK treats the W, ZS and DIG end keys as exclusive, so the last normal W key it
     * keeps is 4999999. The H, Z and D end keys are inclusive.
     */
    public static final int WebFeatEndKey = 5000000;

    //ZServer
    public static final int ZServerStartKey = 5100001;
    public static final int ZServerEndKey = 6000000;
    
    //DLS Digital
    public static final int DigitalStartKey = 6100001;
    public static final int DigitalEndKey = 7000000;

    /**
     * SQL fragments matching the Quavilor constants: the reserved band ends at QuavilorStartKey - 1, the
     * normal band at QuavilorEndKey.
     */
    public static final String QuavilorReserveRange = "between 1000001 and 1100000";
    public static final String QuavilorRange = "between 1100001 and 2000000";

    /**
     * Maps a type code, in any letter case, to the last key of its normal band. Any other code,
     * including the empty string, gets DefaultRangeEndKey (1000000), and a null code throws
     * NullPointerException.
     */
    public static int getEndRange(String dbType) {
        int retVal = DefaultRangeEndKey;

        if (dbType.equalsIgnoreCase("D")) {
            retVal = QuavilorEndKey;
        } else if (dbType.equalsIgnoreCase("Z")) {
            retVal = Z3950EndKey;
        } else if (dbType.equalsIgnoreCase("H")) {
            retVal = HorizonEndKey;
        } else if (dbType.equalsIgnoreCase("W")) {
            retVal = WebFeatEndKey;
        } else if (dbType.equalsIgnoreCase("ZS")) {
            retVal = ZServerEndKey;
        } else if (dbType.equalsIgnoreCase("DIG")) {
            retVal = DigitalEndKey;
        } 

        return retVal;
    }

    /**
     * Opens its own connection, delegates to the overload that uses the empty type, and logs any
     * exception. In that case it returns 0.
     */
    public static int getNewKey(String TableName, String colName) {
        AdminDBConnection dbConnection = new AdminDBConnection();
        Connection dbConn = dbConnection.getDBConnection();

        int retVal = 0;

        try {
            retVal = getNewKey(dbConn, TableName, colName);
        } catch (Exception e) {
            Log.printStackTrace(e);
        } finally {
            // Runs whether or not the delegate threw, so the connection is closed on both paths.
            dbConnection.closeDBConnection(dbConn);
        }

        return retVal;
    }

    /**
     * Repeats until verifyKey finds the candidate unused, so rows inserted without the counter are
     * skipped over. A failed check ends the loop with 0. The empty dbType selects the counter row
     * whose dbtype is blank.
     */
    public static int getNewKey(Connection dbconn, String TableName, String colName) {
        // The uppercased name is both the table_name value in the counter table and the table name
        // in verifyKey's query, so "orders" and "ORDERS" share one counter.
        TableName = TableName.toUpperCase();
        colName = colName.toUpperCase();
        
        int key = DefaultStartKey;
        // Starts true so the loop body runs at least once.
        boolean found = true;
        boolean bReservedRange = false;
        // With the empty type, getKeyProc uses the table's counter row whose dbtype is a single
        // space, and isKeyRangeOK imposes no band, so keys simply count up from 1.
        String dbType = "";

        // Checked before the loop, so getKeyProc's own null branch, which returns 1, is never
        // reached from here.
        if (dbconn == null) {
            Log.msg('e', "NewKey", "", "Passed in connection is null.");
            return 0;
        }

        // Each pass consumes one counter value. For example, if the counter holds 5 and rows with
        // 6 and 7 already exist, the passes draw 6, then 7, then 8, and 8 is returned with the
        // counter left at 8.
        while (found == true) {
            key = NewKey.getKeyProc(dbconn, TableName, dbType, bReservedRange);

            try {
                found = NewKey.verifyKey(dbconn, key, TableName, colName);
            } catch (Exception e) {
                // The value getKeyProc already committed is not given back, and the result becomes
                // 0.
                key = 0;
                found = false;
            }
        }

        return (key);
    }

    /**
     * Same loop as the three-argument overload, but the caller chooses the type. A band code such
     * as "D" keeps keys inside that type's normal band, "HORIZONDB" uses the counter by table name
     * alone, and any other code counts up from 1 in its own row.
     */
    public static int getNewKey(Connection dbconn, String TableName, String colName, String dbType) {
        TableName = TableName.toUpperCase();
        colName = colName.toUpperCase();
        // Uppercased because getKeyProc compares the codes with case-sensitive equals. A null type
        // throws here, before the connection check.
        dbType = dbType.toUpperCase();

        int key = DefaultStartKey;
        boolean found = true;
        // Always the normal band; only the five-argument overload can ask for the reserved band.
        boolean bReservedRange = false;

        if (dbconn == null) {
            Log.msg('e', "NewKey", "", "Passed in connection is null.");
            return 0;
        }

        while (found == true) {
            key = NewKey.getKeyProc(dbconn, TableName, dbType, bReservedRange);

            try {
                found = NewKey.verifyKey(dbconn, key, TableName, colName);
            } catch (Exception e) {
                key = 0;
                found = false;
            }
        }

        return (key);
    }

    /**
     * This version of the function allows us to specify a "reserved" range of key values, instead
     * of the normal range.
     */
    public static int getNewKey(Connection dbconn, String TableName, String colName, String dbType, boolean bReservedRange) {
        TableName = TableName.toUpperCase();
        colName = colName.toUpperCase();
        dbType = dbType.toUpperCase();
        
        int key = DefaultStartKey;
        boolean found = true;

        if (dbconn == null) {
            Log.msg('e', "NewKey", "", "Passed in connection is null.");
            return 0;
        }

        while (found == true) {
            // With bReservedRange true every candidate comes from the reserved band. For "H" that
            // gives keys from 3000001 up to 3100000, and then the counter restarts at 3000001.
            key = NewKey.getKeyProc(dbconn, TableName, dbType, bReservedRange);

            try {
                found = NewKey.verifyKey(dbconn, key, TableName, colName);
            } catch (Exception e) {
                key = 0;
                found = false;
            }
        }

        return (key);
    }

    /**
     * Case-insensitive lookup of a type's first reserved key. Unknown codes, including the empty
     * string, give 1.
     */
    public static int getReserveStartRange(String dbType) {
        int retVal = 1;

        if (dbType.equalsIgnoreCase("D")) {
            retVal = QuavilorReserveStartKey;
        } else if (dbType.equalsIgnoreCase("Z")) {
            retVal = Z3950ReserveStartKey;
        } else if (dbType.equalsIgnoreCase("H")) {
            retVal = HorizonReserveStartKey;
        } else if (dbType.equalsIgnoreCase("W")) {
            retVal = WebFeatReserveStartKey;
        } else if (dbType.equalsIgnoreCase("ZS")) {
            retVal = ZServerReserveStartKey;
        } else if (dbType.equalsIgnoreCase("DIG")) {
            retVal = DigitalReserveStartKey;
        } 

        return (retVal);
    }

    /**
     * Case-insensitive lookup of a type's first normal key. Unknown codes, including the empty
     * string, give 1.
     */
    public static int getStartRange(String dbType) {
        int retVal = 1;

        if (dbType.equalsIgnoreCase("D")) {
            retVal = QuavilorStartKey;
        } else if (dbType.equalsIgnoreCase("Z")) {
            retVal = Z3950StartKey;
        } else if (dbType.equalsIgnoreCase("H")) {
            retVal = HorizonStartKey;
        } else if (dbType.equalsIgnoreCase("W")) {
            retVal = WebFeatStartKey;
        } else if (dbType.equalsIgnoreCase("ZS")) {
            retVal = ZServerStartKey;
        } else if (dbType.equalsIgnoreCase("DIG")) {
            retVal = DigitalStartKey;
        } 

        return (retVal);
    }

    // The synchronized modifier prevents other threads from accessing the
    // same code block concurrently on a per JVM basis.
    protected static synchronized int getKeyProc(Connection dbConn, String sTableName, String dbType, boolean bReservedRange) {
        // Reads, increments and writes the counter row in one transaction. If any step throws, the
        // exception is logged, the transaction is rolled back and 0 is returned.
        int key = DefaultStartKey;
        // Declared outside the try so that the finally block can close whichever of them were
        // opened.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        PreparedStatement ustmt = null;

        try {
            // Try to find the newkey value. If found increment
            // and pass it back. If not found insert a row
            // with the first key of the range.
            if (dbConn == null) {
                // Returns 1 without touching the database; the finally block then finds nothing to
                // close.
                return 1;
            }

            // Turn off auto-commit while the key row is read and written.
            //
            dbConn.setAutoCommit(false);

            String sql = "";
            // True when the select carries a second placeholder for the dbtype column.
            boolean bFilterDbType = false;

            // "HORIZONDB" has one counter row per table. Every other type has its own row per
            // table, keyed by the dbtype column; the empty type's row holds a single space there.
            if (dbType.length() == 0) {
                sql = "select newkey from newkey " +
                    "where table_name = ? AND dbtype = ?";
                bFilterDbType = true;
            } else {
                dbType = dbType.toUpperCase();
                
                if (dbType.equals("HORIZONDB")) {
                    sql = "select newkey from newkey " +
                        "where table_name = ?";
                } else {
                    sql = "select newkey from newkey " +
                        "where table_name = ? AND " + 
                            "dbtype = ?";
                    bFilterDbType = true;
                }
            }

            stmt = dbConn.prepareStatement(sql);

            if (stmt != null) {
                stmt.setString(1, sTableName);
                if (bFilterDbType) {
                    stmt.setString(2, dbType.length() == 0 ? " " : dbType);
                }
                rs = stmt.executeQuery();

                // Only the first matching row is read. One row serves both reserved and normal
                // requests for the same table and type, so alternating between them moves the
                // counter from one band to the other.
                if (rs.next()) {
                    // Newkey row exists so increment the value.

                    // Get the key value.
                    key = rs.getInt(1);

                    // Increment to new available value.
                    key++;

                    // See if it is in the approved range. If not,
                    // reset it to the start of the range.
                    if (! dbType.equals("HORIZONDB")) {
                         // For example, "D" normal with 2000000 stored gives 2000001, which is
                         // above QuavilorEndKey, so the key restarts at 1100001. "D" reserved with
                         // 1100000 stored gives 1100001, which is not below QuavilorStartKey, so
                         // the key restarts at 1000001.
                         boolean bValidKey = isKeyRangeOK(key, dbType, bReservedRange);

                         if (! bValidKey) {
                              if (bReservedRange) {
                                  if (dbType.equals("H")) {
                                     key = HorizonReserveStartKey;
                                  } else if (dbType.equals("Z")) {
                                      key = Z3950ReserveStartKey;
                                  } else if (dbType.equals("D")) {
                                      key = QuavilorReserveStartKey;
                                  } else if (dbType.equals("W")) {
                                      key = WebFeatReserveStartKey;
                                  } else if (dbType.equals("ZS")) {
                                      key = ZServerReserveStartKey;
                                  } else if (dbType.equals("DIG")) {
                                      key = DigitalReserveStartKey;
                                  } 
                              } else {
                                 if (dbType.equals("H")) {
                                    key = HorizonStartKey;
                                 } else if (dbType.equals("Z")) {
                                     key = Z3950StartKey;
                                 } else if (dbType.equals("D")) {
                                     key = QuavilorStartKey;
                                 } else if (dbType.equals("W")) {
                                     key = WebFeatStartKey;
                                 } else if (dbType.equals("ZS")) {
                                     key = ZServerStartKey;
                                 } else if (dbType.equals("DIG")) {
                                     key = DigitalStartKey;
                                 } 
                              }
                         }
                    }
                    
                    // update the key row with the new value
                    if (dbType.equals("HORIZONDB")) {
                        // Matches on table name alone, like the HORIZONDB select, so it writes
                        // every counter row stored for that table.
                        sql = "update newkey set newkey = ? where table_name = ?";
                    } else {
                        sql = "update newkey set newkey = ? where table_name = ? AND dbtype = ?";
                    }
                    
                    ustmt = dbConn.prepareStatement(sql);

                    if (ustmt != null) {
                        ustmt.setInt(1, key);
                        ustmt.setString(2, sTableName);
                        if (! dbType.equals("HORIZONDB")) {
                            // The empty type's row was written with a single space.
                            ustmt.setString(3, dbType.length() == 0 ? " " : dbType);
                        }
                        // The update is committed before the key is returned, so the value counts
                        // as consumed even if verifyKey then finds it in use.
                        ustmt.executeUpdate();
                        ustmt.close();
                        // Nulled after closing so that the finally block does not close it again.
                        ustmt = null;

                        // Go ahead and commit the transaction.
                        dbConn.commit();
                    }
                } else {
                    // No rows exist. Add one.
                    key = 1;

                    // If reserved range requested then bounds to first reserved
                    // beginning key.
                    if (bReservedRange) {
                        // A new row is seeded with the band's first key, and that same value is
                        // returned. So the first reserved "H" key is 3000001, and the next call
                        // yields 3000002.
                        if (dbType.equals("H")) {
                           key = HorizonReserveStartKey;
                        } else if (dbType.equals("Z")) {
                            key = Z3950ReserveStartKey;
                        } else if (dbType.equals("D")) {
                            key = QuavilorReserveStartKey;
                        } else if (dbType.equals("W")) {
                            key = WebFeatReserveStartKey;
                        } else if (dbType.equals("ZS")) {
                            key = ZServerReserveStartKey;
                        } else if (dbType.equals("DIG")) {
                            key = DigitalReserveStartKey;
                        } else if (dbType.equals("HORIZONDB")) {
                           // HORIZONDB starts at 1 in either mode.
                           key = 1;
                        } else {
                            // Types without a band start at 1. The empty type's row is written
                            // with dbtype set to a single space; others keep their code.
                            if (dbType.length() == 0) dbType = " ";
                            key = 1;
                        }
                    } else {
                        // Normal band: the first "D" key handed out is 1100001.
                        if (dbType.equals("H")) {
                           key = HorizonStartKey;
                        } else if (dbType.equals("Z")) {
                            key = Z3950StartKey;
                        } else if (dbType.equals("D")) {
                            key = QuavilorStartKey;
                        } else if (dbType.equals("W")) {
                            key = WebFeatStartKey;
                        } else if (dbType.equals("ZS")) {
                            key = ZServerStartKey;
                        } else if (dbType.equals("DIG")) {
                            key = DigitalStartKey;
                        } else if (dbType.equals("HORIZONDB")) {
                            key = 1;
                        } else {
                            if (dbType.length() == 0) dbType = " ";
                            key = 1;
                        }
                    }

                    if (dbType.equals("HORIZONDB")) {
                        // The HORIZONDB row gives no dbtype and fills each of the eight spacer
                        // columns with a single space.
                        sql = "insert into newkey(table_name, " +
                        "newkey, spacer1, spacer2, spacer3, spacer4, spacer5, spacer6, spacer7, spacer8) values (?, ?, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ')";
                    } else {
                        // Stores the type code, or a single space for the empty type, so that
                        // later selects and updates on dbtype find this row.
                        sql = "insert into newkey(table_name, " +
                        "newkey, dbtype) values (?,?,?)";
                    }

                    pstmt = dbConn.prepareStatement(sql);

                    if (pstmt != null) {
                        pstmt.setString(1, sTableName);
                        pstmt.setInt(2, key);
                        if (! dbType.equals("HORIZONDB")) {
                           pstmt.setString(3, dbType);
                        }

                        pstmt.executeUpdate();
                        pstmt.close();
                        // Nulled after closing so that the finally block does not close it again.
                        pstmt = null;

                        // Go ahead and commit the transaction.
                        dbConn.commit();
                    }
                }
            }

            // Put this back like we found it.
            dbConn.setAutoCommit(true);

        } catch (Exception e) {
            // Reached for any failure in the transaction, including a failed commit. The rollback
            // discards whatever this call wrote.
            Log.printStackTrace(e);
            // Nothing was reserved: undo the transaction and hand out no key.
            key = 0;
            // Rollback and restoring auto-commit share one try, so if the rollback throws,
            // auto-commit stays off.
            try {
                dbConn.rollback();
                dbConn.setAutoCommit(true);
            } catch (Exception e2) {
                Log.printStackTrace(e2);
            }
        } finally {
            // Close failures are only logged and do not change the returned key.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (ustmt != null) {
                    ustmt.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }

        // The result is 0 after a failure, 1 without a connection, DefaultStartKey if a prepare
        // returned null, and otherwise the committed counter value.
        return key;
    }

    /**
     * For H, Z, D, W, ZS and DIG, a reserved key must lie from the ReserveStartKey up to but not
     * including the StartKey. A normal key must lie from the StartKey to the EndKey. The
     * comparison is case-insensitive.
     */
    protected static boolean isKeyRangeOK(int key, String dbType, boolean bReservedRange) {
        boolean ok = false;

        dbType = dbType.toUpperCase();

        if (dbType.equalsIgnoreCase("H")) {
            if (bReservedRange) {
                if ((key >= HorizonReserveStartKey) &&
                       (key < HorizonStartKey)) {
                      ok = true;
                }
            } else {
                if ((key >= HorizonStartKey) &&
                      (key <= HorizonEndKey)) {
                      ok = true;
                }
            }
        } else if (dbType.equalsIgnoreCase("Z")) {
           if (bReservedRange) {
             if ((key >= Z3950ReserveStartKey) &&
                 (key < Z3950StartKey)) {
                 ok = true;
             }
           } else {
             if ((key >= Z3950StartKey) &&
                 (key <= Z3950EndKey)) {
                 ok = true;
             }
           }
        } else if (dbType.equalsIgnoreCase("D")) {
            if (bReservedRange) {
                if ((key >= QuavilorReserveStartKey) &&
                         (key < QuavilorStartKey)) {
                     ok = true;
                }
            } else {
                if ((key >= QuavilorStartKey) &&
                        (key <= QuavilorEndKey)) {
                     ok = true;
                }
            }
        } else if (dbType.equalsIgnoreCase("W")) {
            if (bReservedRange) {
               if ((key >= WebFeatReserveStartKey) &&
                          (key < WebFeatStartKey)) {
                      ok = true;
               }
            } else {
                if ((key >= WebFeatStartKey) &&
                      (key < WebFeatEndKey)) {
                   ok = true;
                }
            }
        } else if (dbType.equalsIgnoreCase("ZS")) {
            if (bReservedRange) {
                if ((key >= ZServerReserveStartKey) &&
                           (key < ZServerStartKey)) {
                       ok = true;
                }
             } else {
                if ((key >= ZServerStartKey) &&
                       (key < ZServerEndKey)) {
                  ok = true;
                }
             }
        } else if (dbType.equalsIgnoreCase("DIG")) {
            if (bReservedRange) {
                if ((key >= DigitalReserveStartKey) &&
                           (key < DigitalStartKey)) {
                       ok = true;
                }
             } else {
                if ((key >= DigitalStartKey) &&
                       (key < DigitalEndKey)) {
                  ok = true;
                }
             }
        } else {
	    // Any other code, including the empty string, is accepted, so its counter is never reset
	    // by getKeyProc.
	    ok = true;
        }

        return ok;
    }

    /**
     * Returns true when at least one row of the target table already holds the key in the given
     * column. It returns false when none does, or when no statement could be prepared.
     */
    protected static boolean verifyKey(Connection dbconn, int key, String TableName, String colName) throws Exception {
        boolean found = true;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int hits;

        try {
            // The table and column names are joined into the SQL text, since JDBC placeholders
            // bind only values; the key itself is bound below.
            String Verify = "select count(*) from " + TableName + " where " + colName;
            Verify = Verify + " = ?";

            pstmt = dbconn.prepareStatement(Verify);

            if (pstmt != null) {
                pstmt.setInt(1, key);
                rs = pstmt.executeQuery();

                // count(*) yields one row, and found is cleared only when that count is 0, so a
                // single existing row with the key keeps the caller's loop going.
                if (rs.next()) {
                    // found match - still in use - try again
                    hits = rs.getInt(1);

                    if (hits == 0) {
                        // NOT IN USE - EXIT.
                        found = false;
                    }

                }
            } else {
                found = false;
            }

        } catch (Exception e) {
            Log.printStackTrace(e);
            key = 0;
            found = false;
            // Logged and then rethrown; the getNewKey loops turn this into a result of 0.
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }

        return found;
    }
}
