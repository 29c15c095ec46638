package com.quavilor.util.jmx;

import org.jboss.logging.Logger;

/**
 * Parses an object containing the txt-formulated business rules that determine when to run a sql script.<br/>
 * For example:<br/>
 * <code>
 * <br/>
 * <load name="sqlRule1" class="AddonSqlLogic"><br/>
 * <attribute name="sqlLogic">ifsuccess(all.sql) then (ifnotsuccess(some.sql) else exit)</attribute><br/>
 * </load><br/>
 * <br>
 * 
 * </code>
 */
public class AddonSqlLogic {

    /**
     * Name of this class. Used to identify the logger.
     */
    private static final String CLASS_NAME = "AddonSqlLogic";

    /**
     * The keywords are matched as case-sensitive substrings anywhere in the logic text, and only
     * the first occurrence counts.
     */
    private static final String IFSUCCESS = "ifsuccess";

    private static final String IFNOTSUCCESS = "ifnotsuccess";

    private static final String THENDO = "then";

    private static final String ELSEDO = "else";

    /**
     * Logger, created by the constructor.
     */
    protected Logger log = null;

    public String getIfSuccess() {
        return ifSuccess;
    }

    public String getIfNotSuccess() {
        return ifNotSuccess;
    }

    public String getThenDo() {
        return thenDo;
    }

    public String getElseDo() {
        return elseDo;
    }

    public String getOriginalLogic() {
        return originalLogic;
    }

    /**
     * The name of the sql file to run for ifSuccess.
     */
    protected String ifSuccess = "";

    /**
     * The name of the sql file to run for ifNotSuccess.
     */
    protected String ifNotSuccess = "";

    /**
     * The name of the sql file to run for thenDo.
     */
    protected String thenDo = "";

    /**
     * The name of the sql file to run for elseDo.
     */
    protected String elseDo = "";

    /**
     * The original sql logic.
     */
    protected String originalLogic = "";

    /**
     * The logic string must be non-null, because parse calls indexOf on it directly.
     */
    public AddonSqlLogic(String logic) {
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }

        // The unparsed text is kept so getOriginalLogic can return it exactly as given.
        originalLogic = logic;

        parse(logic);
    }

    protected void parse(String logic) {

        // After parsing, each field holds a trimmed ".sql" name or null, never the initial "". For
        // the class example, ifSuccess is "all.sql", ifNotSuccess is "some.sql", thenDo is null,
        // because a nested rule follows "then", and elseDo is null, because no "(" follows "else".
        ifSuccess = getSqlName(logic, IFSUCCESS);
        ifNotSuccess = getSqlName(logic, IFNOTSUCCESS);
        thenDo = getSqlName(logic, THENDO);
        elseDo = getSqlName(logic, ELSEDO);
    }


    /**
     * Finds the given statement in the logic and returns the contents of the parens that follow it.
     * @param logic the logic containing the if * statements
     * @param statement the name of the statement to look for (i.e., 'ifnotsuccess')
     * @return the sql name or null.
     */
    protected String getSqlName(String logic, String statement) {
        String sqlName = null;
        int pos = logic.indexOf(statement);
        if (pos != -1) {
            pos = logic.indexOf("(", pos);
            if (pos != -1) {
                // The name runs from the first "(" after the keyword to the next ")". Nested
                // parentheses are therefore not balanced.
                int closePos = logic.indexOf(")", pos + 1);
                if (closePos != -1) {
                    sqlName = logic.substring(pos + 1, closePos);
                    sqlName = sqlName.trim();
                    // Text that does not end in ".sql" is logged and returns null, as does a
                    // missing "(" or ")". A nested rule is no script name.
                    if (sqlName.indexOf('(') != -1) {
                        sqlName = null;
                    } else if (!sqlName.endsWith(".sql")) {
                        log.error("Invalid sql logic block: '" + logic + "'");
                        sqlName = null;
                    }
                }
            }
        }
        return sqlName;
    }

}
