package app.storage;

import android.content.ContentValues;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One database statement for DatabaseHelper: column values (put), conditions (where), selected
 * columns, order, grouping and limit. Condition values are bound as parameters; a null value
 * selects IS NULL.
 */
public final class ValuesBuilder {
    public ContentValues contentValues = new ContentValues();
    public Integer limit;
    public ArrayList<Pair<String, Boolean>> orderings;
    public String groupBy;
    public ArrayList<String> columns;
    /** Condition terms, joined with AND. */
    public final ArrayList<String> conditions = new ArrayList<>();
    /** Parameters of the condition terms, in order. */
    public final ArrayList<String> arguments = new ArrayList<>();

    /**
     * Sets the value written to column.
     */
    public final ValuesBuilder put(Object value, String column) {
        // A null value stores SQL NULL in the column rather than leaving it out.
        if (value == null) {
            contentValues.putNull(column);
        } else if (value instanceof String) {
            contentValues.put(column, (String) value);
        } else if (value instanceof Integer) {
            contentValues.put(column, (Integer) value);
        } else if (value instanceof Long) {
            contentValues.put(column, (Long) value);
        } else if (value instanceof Double) {
            contentValues.put(column, (Double) value);
        } else if (value instanceof Float) {
            contentValues.put(column, (Float) value);
        } else if (value instanceof Boolean) {
            contentValues.put(column, (Boolean) value);
        } else if (value instanceof Short) {
            contentValues.put(column, (Short) value);
        } else if (value instanceof Byte) {
            contentValues.put(column, (Byte) value);
        } else if (value instanceof byte[]) {
            contentValues.put(column, (byte[]) value);
        } else {
            // Any other type, such as a UUID or an enum, is stored as its toString text.
            contentValues.put(column, value.toString());
        }
        return this;
    }

    public final ValuesBuilder putAll(ContentValues values) {
        // A null map is ignored. A column already set is overwritten by the map's value.
        if (values != null) {
            contentValues.putAll(values);
        }
        return this;
    }

    /**
     * Adds the condition column = value; a null value gives column IS NULL.
     */
    public final ValuesBuilder where(Object value, String column) {
        if (value == null) {
            // IS NULL is needed because "= NULL" never matches in SQL. No argument is added, so
            // arguments stay aligned with the ? marks.
            conditions.add(column + " IS NULL");
        } else {
            conditions.add(column + " = ?");
            if (value instanceof Boolean) {
                // Booleans bind as "1" and "0", the numbers ContentValues writes for booleans, so
                // a value stored by put can be matched.
                arguments.add((Boolean) value ? "1" : "0");
            } else {
                arguments.add(value.toString());
            }
        }
        return this;
    }

    /**
     * Adds a raw SQL condition.
     */
    public final ValuesBuilder where(String condition) {
        // The parentheses keep an OR inside condition from spreading across the AND join. No
        // argument is added, so any ? in condition needs its own entry in arguments.
        conditions.add("(" + condition + ")");
        return this;
    }

    public final ValuesBuilder select(String... names) {
        if (columns == null) {
            columns = new ArrayList<>();
        }
        // Names accumulate across calls. columns stays null until the first select.
        columns.addAll(Arrays.asList(names));
        return this;
    }

    public final ValuesBuilder orderBy(String column) {
        return orderBy(column, true);
    }

    /**
     * Appends an order term; ascending true sorts ASC, false DESC.
     */
    public final ValuesBuilder orderBy(String column, boolean ascending) {
        if (orderings == null) {
            orderings = new ArrayList<>();
        }
        // Terms are kept in the order of the calls.
        orderings.add(new Pair<>(column, ascending));
        return this;
    }

    public final ValuesBuilder groupBy(String column) {
        // Only one grouping column is kept, and a later call replaces it.
        groupBy = column;
        return this;
    }

    /**
     * The conditions joined with AND, or null when there are none.
     */
    public final String getSelection() {
        if (conditions.isEmpty()) {
            return null;
        }
        // For example, where(5, "id") then where("a > 1") gives "id = ? AND (a > 1)" with the
        // argument "5".
        return String.join(" AND ", conditions);
    }

    /**
     * The parameters of getSelection, or null when there are none.
     */
    public final String[] getSelectionArgs() {
        // An empty argument list gives null rather than an empty array, for example when every
        // condition is IS NULL.
        return arguments.isEmpty() ? null : arguments.toArray(new String[0]);
    }

    public final ArrayList<String> getColumns() {
        // This returns the list itself, so changes to it change this builder.
        return columns;
    }

    /**
     * An independent copy, so terms added to it leave this builder unchanged.
     */
    public final ValuesBuilder copy() {
        ValuesBuilder result = new ValuesBuilder();
        // The Pair entries in orderings are shared, which is fine because a Pair's fields are
        // final.
        result.contentValues = new ContentValues(contentValues);
        result.limit = limit;
        result.orderings = orderings == null ? null : new ArrayList<>(orderings);
        result.groupBy = groupBy;
        result.columns = columns == null ? null : new ArrayList<>(columns);
        result.conditions.addAll(conditions);
        result.arguments.addAll(arguments);
        return result;
    }
}
