/*
 * Converts in both directions between database type names and the Java classes that hold column
 * values, and builds array classes for columns of higher rank. getType returns null for an unknown
 * name, while getTypeName throws AssertionError for an unsupported class, so callers of
 * getTypeName must pass one of the listed classes or an array of them.
 */
package egr.eai.impl.fw.datastore.common;

import egr.epr.ieee754.Binary16;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;

import java.lang.reflect.Array;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.UUID;

/**
 * Supported column types in the {@code eai-fw} relational database.
 */
final class ColumnTypes
{
    private ColumnTypes()
    {
    }

    /**
     * Several spellings map to one class: HALF and HALF PRECISION both give Binary16, and DOUBLE
     * and DOUBLE PRECISION both give Double. Matching is case-sensitive, and a null name throws
     * NullPointerException from the string switch.
     */
    static Class<?> getType(String name)
    {
        return switch (name)
        {
            case "BOOLEAN" -> Boolean.class;
            case "SMALLINT" -> Short.class;
            case "INTEGER" -> Integer.class;
            case "BIGINT" -> Long.class;
            case "HALF", "HALF PRECISION" -> Binary16.class;
            case "REAL" -> Float.class;
            case "DOUBLE", "DOUBLE PRECISION" -> Double.class;
            case "DECIMAL64" -> Decimal64.class;
            case "DECIMAL128" -> Decimal128.class;
            case "TEXT" -> String.class;
            case "UUID" -> UUID.class;
            case "URI" -> URI.class;
            case "TIMESTAMP" -> Instant.class;
            case "DATE" -> LocalDate.class;
            case "TIME" -> LocalTime.class;
            case "BYTEA" -> byte[].class;
            default -> null;
        };
    }

    static String getTypeName(Class<?> type)
    {
        // Strips every reference-array layer so the name describes the element type, for example
        // String[][] becomes String and yields TEXT. byte[] has a primitive component, so it is
        // kept whole and reaches the [B case.
        while (isReferenceArrayType(type))
        // Only care about the component type for reference array types.
        {
            type = type.getComponentType();
        }
        return switch (type.getName())
        {
            case "java.lang.Boolean" -> "BOOLEAN";
            case "java.lang.Short" -> "SMALLINT";
            case "java.lang.Integer" -> "INTEGER";
            case "java.lang.Long" -> "BIGINT";
            // Only the long forms are returned here, and each one maps back to the same class
            // through getType, so a class survives the round trip.
            case "egr.epr.ieee754.Binary16" -> "HALF PRECISION";
            case "java.lang.Float" -> "REAL";
            case "java.lang.Double" -> "DOUBLE PRECISION";
            case "egr.epr.ieee754.Decimal64" -> "DECIMAL64";
            case "egr.epr.ieee754.Decimal128" -> "DECIMAL128";
            case "java.lang.String" -> "TEXT";
            case "java.util.UUID" -> "UUID";
            case "java.net.URI" -> "URI";
            case "java.time.Instant" -> "TIMESTAMP";
            case "java.time.LocalDate" -> "DATE";
            case "java.time.LocalTime" -> "TIME";
            case "[B" -> "BYTEA";
            default -> throw new AssertionError(type.getName());
        };
    }

    /**
     * Each pass creates an empty array of the current class and takes its class, so Integer with
     * rank 2 becomes Integer[][]. A rank of 0 or less returns the type unchanged.
     */
    static Class<?> adjustRank(Class<?> type, int rank)
    {
        for (var i = 0; i < rank; i++)
        {
            type = Array.newInstance(type, 0).getClass();
        }
        return type;
    }

    private static boolean isReferenceArrayType(Class<?> type)
    {
        return type.isArray() && !type.getComponentType().isPrimitive();
    }
}
