/*
 * Offers null-tolerant helpers that cancel or close JDBC statements, result sets and connections,
 * logging each failure as a warning instead of throwing. It also gives a two-way lookup between
 * the int codes and constant names of java.sql.Types. Both lookup maps are filled once, by
 * reflection, when the class is initialized.
 */
package rallemex.common.utils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public abstract class CdJdbcUtils {
    public static final Logger LOGGER = Logger.getLogger("icCube.sql.jdbc");

    private static final HashMap<Integer, String> jdbcTypeMap1 = new HashMap<>();
    private static final HashMap<String, Integer> jdbcTypeMap2 = new HashMap<>();

    static {
        try {
            // A reflection failure is rethrown unchecked, so class initialization itself fails.
            init();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void cancelQuietly(@Nullable Statement statement) {
        try {
            // A closed statement is left alone; an exception from isClosed is caught and logged
            // the same way as one from cancel.
            if (statement != null && !statement.isClosed()) {
                statement.cancel();
            }
        } catch (Exception ignored) {
            LOGGER.warn("Failed to cancel successfully a JDBC statement!", ignored);
        }
    }

    public static void closeQuietly(@Nullable ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ignored) {
            LOGGER.warn("Failed to close successfully a JDBC result set!", ignored);
        }
    }

    public static void closeQuietly(@Nullable Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ignored) {
            LOGGER.warn("Failed to close successfully a JDBC statement!", ignored);
        }
    }

    public static void closeQuietly(@Nullable Connection connection) {
        closeQuietly(connection, true);
    }

    /**
     * Rollback runs before close so uncommitted work is discarded. A rollback failure, as on an
     * auto-commit connection, is only logged and still lets the close run.
     */
    public static void closeQuietly(@Nullable Connection connection, boolean rollback) {
        try {
            if (connection != null && rollback) {
                connection.rollback();
            }
        } catch (Exception ignored) {
            LOGGER.warn("Failed to rollback successfully a JDBC connection!", ignored);
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
            LOGGER.warn("Failed to close successfully a JDBC connection!", ignored);
        }
    }

    @Nullable
    public static String getJdbcTypeName(int jdbcType) {
        return jdbcTypeMap1.get(jdbcType);
    }

    @Nullable
    public static Integer getJdbcType(String jdbcName) {
        return jdbcTypeMap2.get(jdbcName);
    }

    /**
     * Each public field of Types is read as a static Integer via get(null). If two names shared
     * one value, the later field would win in jdbcTypeMap1, while both names would stay in
     * jdbcTypeMap2.
     */
    private static void init() throws IllegalAccessException {
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            Integer value = (Integer) fields[i].get(null);
            jdbcTypeMap1.put(value, name);
            jdbcTypeMap2.put(name, value);
        }
    }
}
