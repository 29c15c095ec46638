package com.quavilor.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This EJB provides a method to get strings from a cache loaded from the string table, separated by a language code.<P>
 *
 * There is no code within this bean to handle concurrency; the EJB container serialises calls to the same session bean instance.
 *
 * @see             IpacStringCache
 */
public class IpacStringCacheEJB implements SessionBean {
        private final String CONN_POOL_NAME = "ipac_admin";
        private final String STRING_TABLE_NAME = "ipac_string";
        private final String DELIM = "|";       // we delim with this
        private final String DFLT_LANG_CODE = "eng";

        // We store all string information in a hashmap of the following format:
        //      Key:    <string_code> DELIM <lang_code>
        //      Value:  <value>
        //
        // we can then do a very quick find for the string we want
        private HashMap m_mapStringCache;
/**
 * Returns the string associated with the supplied code and language<P>
 *
     * @param     sStringCode    The string code to be translated into a language
     * @param     sLangCode      The language for the string we want
 * @return    java.lang.String    The string if found, otherwise an empty string
 */
public String getString(String sStringCode, String sLangCode) {
        String          sMapKey         = "";
        String          sRtnString      = "";

        sLangCode = sLangCode.toLowerCase();
        sStringCode = sStringCode.toLowerCase();
        sMapKey = (sStringCode + DELIM + sLangCode);

        m_mapStringCache.containsKey(sMapKey);
        if (m_mapStringCache.containsKey(sMapKey))
                sRtnString = (String)m_mapStringCache.get(sMapKey);
        else {
                // fall back to the default language
                sMapKey = (sStringCode + DELIM + DFLT_LANG_CODE);
                if (m_mapStringCache.containsKey(sMapKey))
                        sRtnString = (String)m_mapStringCache.get(sMapKey);
        }
        return sRtnString;
}
/**
 * We do nothing...
 */
public void setSessionContext(SessionContext ctx) {

}
/**
 * We do nothing...
 */
public void ejbActivate() {

}
/**
 * Initialises bean...
 *
 * @throws    javax.ejb.CreateException
 */
public void ejbCreate() throws CreateException {
        m_mapStringCache = new HashMap();
        String          poolName = CONN_POOL_NAME;

        try {
                loadStringCache(poolName);
        } catch (Exception e) {
                throw new CreateException(e.getMessage());
        }
}
/**
 * We do nothing...
 */
public void ejbPassivate() {

}
/**
 * We do nothing...
 */
public void ejbRemove() {

}

/*--------------------------------------------------------------------------------
 * Name: loadStringCache
 * Desc: Loads the strings in the ipac_string table into the m_mapStringCache hashmap.
 *--------------------------------------------------------------------------------
 */
public boolean loadStringCache(String connPoolName) throws Exception {
        DBConnection          conn = new DBConnection(connPoolName);
        Connection            mainDb = conn.getDBConnection();
        Statement             stmt  = null;
        ResultSet             rs    = null;

        // create key according to information from db
        // for example, if langcode = 'eng' & code = 'test/string.Success'
        // then key will be valued like:    test/string.success|eng
        try {
                // set up statement object and execute the query
                stmt  = mainDb.createStatement();
                String          sql = "SELECT CODE, LANGUAGE, DESCR FROM " + STRING_TABLE_NAME;

                rs = stmt.executeQuery(sql);

                // dump all the entries into the cache
                while (rs.next())
                {
                        String          stringcode      = rs.getString(1);
                        String          langcode        = rs.getString(2);
                        String          descr           = rs.getString(3);
                        // keyed in lower case, as getString looks them up
                        String          sMapKey  = (stringcode.toLowerCase() + DELIM + langcode.toLowerCase());

                        m_mapStringCache.put(sMapKey, descr);
                }

                // clean up
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
                mainDb.close();
                mainDb = null;

                return true;
        } catch (SQLException  eSQL) {
                Log.msg('e', "IpacStringCacheEJB", "", eSQL.getMessage());
                Exception e = new Exception(eSQL.getMessage());
                mainDb.close();
                throw e;
        } finally {
                try {
                        if (rs != null)
                        {
                                rs.close();
                                rs = null;
                        }
                        if (stmt != null)
                        {
                                stmt.close();
                                stmt = null;
                        }
                        if (mainDb != null)
                        {
                                mainDb.close();
                                mainDb = null;
                        }
                } catch (SQLException sqle) {
                }
        }
}
}
