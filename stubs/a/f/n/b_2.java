package a.f.n;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for the Room runtime's TableInfo (obfuscated name kept): a table's columns, foreign
 * keys and indices, either as the code expects them or as read from SQLite's pragma table
 * functions, compared with {@link #equals}.
 */
public class b_2 {
    private final String name;
    private final Map<String, a_2> columns;
    private final Set<b_3> foreignKeys;
    private final Set<d> indices;

    public b_2(String name, Map<String, a_2> columns, Set<b_3> foreignKeys, Set<d> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    /**
     * Reads a table's description from the database.
     */
    public static b_2 a(a.g.a.b_2 db, String tableName) {
        final SQLiteDatabase database = ((a.g.a.g.a_2) db).a;
        final String[] args = {tableName};
        final Map<String, a_2> columns = new HashMap<>();
        try (Cursor cursor = database.rawQuery("SELECT * FROM pragma_table_info(?)", args)) {
            while (cursor.moveToNext()) {
                final String column = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                columns.put(column, new a_2(column,
                        cursor.getString(cursor.getColumnIndexOrThrow("type")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("pk")),
                        cursor.getString(cursor.getColumnIndexOrThrow("dflt_value")), 2));
            }
        }
        final Set<b_3> foreignKeys = new HashSet<>();
        try (Cursor cursor = database.rawQuery(
                "SELECT * FROM pragma_foreign_key_list(?) ORDER BY id, seq", args)) {
            int id = -1;
            String table = null;
            String onDelete = null;
            String onUpdate = null;
            List<String> from = new ArrayList<>();
            List<String> to = new ArrayList<>();
            while (cursor.moveToNext()) {
                final int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                if (id != -1 && rowId != id) {
                    foreignKeys.add(new b_3(table, onDelete, onUpdate, from, to));
                    from = new ArrayList<>();
                    to = new ArrayList<>();
                }
                id = rowId;
                table = cursor.getString(cursor.getColumnIndexOrThrow("table"));
                onDelete = cursor.getString(cursor.getColumnIndexOrThrow("on_delete"));
                onUpdate = cursor.getString(cursor.getColumnIndexOrThrow("on_update"));
                from.add(cursor.getString(cursor.getColumnIndexOrThrow("from")));
                to.add(cursor.getString(cursor.getColumnIndexOrThrow("to")));
            }
            if (id != -1) {
                foreignKeys.add(new b_3(table, onDelete, onUpdate, from, to));
            }
        }
        // Only indices made by CREATE INDEX; those SQLite makes for keys are not described.
        final Map<String, Boolean> uniqueByIndex = new HashMap<>();
        try (Cursor cursor = database.rawQuery(
                "SELECT * FROM pragma_index_list(?) WHERE origin = 'c'", args)) {
            while (cursor.moveToNext()) {
                uniqueByIndex.put(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("unique")) != 0);
            }
        }
        final Set<d> indices = new HashSet<>();
        for (Map.Entry<String, Boolean> index : uniqueByIndex.entrySet()) {
            final List<String> indexColumns = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(
                    "SELECT name FROM pragma_index_info(?) ORDER BY seqno",
                    new String[]{index.getKey()})) {
                while (cursor.moveToNext()) {
                    indexColumns.add(cursor.getString(0));
                }
            }
            indices.add(new d(index.getKey(), index.getValue(), indexColumns));
        }
        return new b_2(tableName, columns, foreignKeys, indices);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof b_2)) {
            return false;
        }
        final b_2 other = (b_2) o;
        return Objects.equals(name, other.name) && Objects.equals(columns, other.columns)
                && Objects.equals(foreignKeys, other.foreignKeys)
                && Objects.equals(indices, other.indices);
    }

    @Override
    public String toString() {
        return "table " + name + " with columns " + columns.values() + ", foreign keys "
                + foreignKeys + ", indices " + indices;
    }

    /**
     * A column: name, declared type, NOT NULL, position in the primary key (0 if not in it) and
     * default value. Where the description came from is not compared.
     */
    public static class a_2 {
        private final String name;
        private final String type;
        private final boolean notNull;
        private final int primaryKeyPosition;
        private final String defaultValue;

        public a_2(String name, String type, boolean notNull, int primaryKeyPosition,
                   String defaultValue, int createdFrom) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof a_2)) {
                return false;
            }
            final a_2 other = (a_2) o;
            return name.equals(other.name) && type.equalsIgnoreCase(other.type)
                    && notNull == other.notNull && primaryKeyPosition == other.primaryKeyPosition
                    && Objects.equals(defaultValue, other.defaultValue);
        }

        @Override
        public String toString() {
            return name + " " + type + (notNull ? " not null" : "")
                    + (primaryKeyPosition > 0 ? " key part " + primaryKeyPosition : "")
                    + (defaultValue != null ? " default " + defaultValue : "");
        }
    }

    /**
     * A foreign key: referenced table, ON DELETE and ON UPDATE actions, own and referenced
     * columns.
     */
    public static class b_3 {
        private final String referenceTable;
        private final String onDelete;
        private final String onUpdate;
        private final List<String> columnNames;
        private final List<String> referenceColumnNames;

        public b_3(String referenceTable, String onDelete, String onUpdate,
                   List<String> columnNames, List<String> referenceColumnNames) {
            this.referenceTable = referenceTable;
            this.onDelete = onDelete;
            this.onUpdate = onUpdate;
            this.columnNames = columnNames;
            this.referenceColumnNames = referenceColumnNames;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof b_3)) {
                return false;
            }
            final b_3 other = (b_3) o;
            return referenceTable.equals(other.referenceTable) && onDelete.equals(other.onDelete)
                    && onUpdate.equals(other.onUpdate) && columnNames.equals(other.columnNames)
                    && referenceColumnNames.equals(other.referenceColumnNames);
        }

        @Override
        public int hashCode() {
            return Objects.hash(referenceTable, onDelete, onUpdate, columnNames,
                    referenceColumnNames);
        }

        @Override
        public String toString() {
            return columnNames + " to " + referenceTable + referenceColumnNames + " on delete "
                    + onDelete + " on update " + onUpdate;
        }
    }

    /**
     * An index: name, UNIQUE, columns in order.
     */
    public static class d {
        private final String name;
        private final boolean unique;
        private final List<String> columns;

        public d(String name, boolean unique, List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof d)) {
                return false;
            }
            final d other = (d) o;
            return name.equals(other.name) && unique == other.unique
                    && columns.equals(other.columns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, unique, columns);
        }

        @Override
        public String toString() {
            return (unique ? "unique " : "") + name + " on " + columns;
        }
    }
}
