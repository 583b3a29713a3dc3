/*
 * Wraps one SQLite database. It creates the full schema, keeps one writable connection opened in
 * the constructor, and turns ValuesBuilder statements into insert, update, delete, count and
 * select calls. Two per-table caches are filled on first use. One holds the column names that
 * upsert pads with NULLs, and the other holds the declared column types that query uses to turn
 * each cursor row into typed ContentValues. An upgrade drops every table except MessagesReads and
 * Scans and then runs onCreate again, whose IF NOT EXISTS clauses let those two remain.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import app.overlay.ViewFactory;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column names for each table, read once by upsert with a LIMIT 0 query and reused after that.
     * Entries are never removed.
     */
    public final LinkedHashMap<String, List<String>> tableColumns;
    public final LinkedHashMap<String, Map<String, String>> tableTypes;
    /**
     * Opened once in the constructor. All reads and writes go through it, except dropAllTables and
     * the SQLiteOpenHelper callbacks, which use the connection they are given.
     */
    public final SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // The database file is named "Database", uses schema version 1 and the default cursor
        // factory.
        super(context, "Database", null, 1);
        Intrinsics.checkNotNullParameter(context, "context");
        this.tableColumns = new LinkedHashMap<>();
        this.tableTypes = new LinkedHashMap<>();
        // On first open this runs onCreate, or onUpgrade if the stored version is older, so the
        // schema exists before any other method uses the connection.
        this.database = getWritableDatabase();
        // Asks SQLite to keep the rollback journal in memory rather than in a file.
        database.rawQuery("PRAGMA journal_mode = MEMORY", null).close();
        // Asks SQLite not to wait for writes to reach the disk.
        database.rawQuery("PRAGMA synchronous = OFF", null).close();
    }

    public final void deleteRows(String table, ValuesBuilder statement) {
        String selection = statement == null ? null : statement.getSelection();
        // A null statement gives a null selection, which deletes every row in the table.
        this.database.delete(table, selection, statement == null ? null : statement.getSelectionArgs());
    }

    /**
     * Inserts one row with the statement's column values.
     */
    public final void insert(String table, ValuesBuilder statement) {
        // Unlike upsert, columns missing from the values are not padded here, so they take their
        // SQL defaults.
        this.database.insert(table, null, statement.contentValues);
    }

    /**
     * Table names are read, dropped and rebuilt on the db passed in, so this also works from
     * onUpgrade, before the held connection is set.
     */
    public final void dropAllTables(SQLiteDatabase db) {
        // android_metadata is left out because it is the framework's own table, which stores the
        // database locale.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name != 'android_metadata'", null);
        ArrayList<String> names = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                names.add(name);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // MessagesReads and Scans survive an upgrade; every other table is recreated
        for (String tableName : names) {
            if (!Intrinsics.areEqual(tableName, "MessagesReads") && !Intrinsics.areEqual(tableName, "Scans")) {
                db.execSQL("DROP TABLE " + tableName);
            }
        }
        // onCreate uses CREATE TABLE IF NOT EXISTS for the two kept tables, so recreating the
        // schema does not fail on them.
        onCreate(db);
    }

    public final int countRows(String table, ValuesBuilder statement) {
        String selection = statement == null ? null : statement.getSelection();
        // A null statement counts every row. queryNumEntries returns a long, which is narrowed to
        // int here.
        return (int) DatabaseUtils.queryNumEntries(this.database, table, selection, statement == null ? null : statement.getSelectionArgs());
    }

    @Override
    public final void close() {
        // The held connection is closed first, then the helper's own state.
        this.database.close();
        super.close();
    }

    /**
     * The statement must not be null. The table must already exist, because its columns are read
     * from it on first use.
     */
    public final void upsert(String table, ValuesBuilder statement) {
        if (!this.tableColumns.containsKey(table)) {
            Cursor cursor = this.database.rawQuery("SELECT * FROM " +table+ " LIMIT 0", null);
            String[] columnNames = cursor.getColumnNames();
            Intrinsics.checkNotNullExpressionValue(columnNames, "getColumnNames(...)");
            int length = columnNames.length;
            // The check on length only chooses the kind of list; every branch holds the same
            // column names in table order.
            this.tableColumns.put(table, length != 0 ? length != 1 ? new ArrayList<String>(ArraysKt.asList(columnNames)) : CollectionsKt.listOf(columnNames[0])
                    : CollectionsKt.<String>emptyList());
            cursor.close();
        }
        List<String> list = this.tableColumns.get(table);
        Intrinsics.checkNotNull(list);
        List<String> columns = list;
        ContentValues contentValues = statement.contentValues;
        // With no values on the statement, a new empty set is used, so a row with every column
        // NULL is written.
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // Columns without a value are written as NULL
        for (String column : columns) {
            if (!contentValues.containsKey(column) && !contentValues.containsKey("'" + column + "'")) {
                contentValues.putNull(column);
            }
        }
        String selection = statement.getSelection();
        // With no selection there is no row to match, so the row is inserted directly.
        if (selection == null) {
            this.database.insert(table, null, contentValues);
            return;
        }
        int update = this.database.update(table, contentValues, selection, statement.getSelectionArgs());
        // The update runs first, and a row is inserted only when it matched nothing. Example:
        // selection "id = ?" with args ["7"] and no row 7 inserts a new row.
        if (update == 0) {
            this.database.insert(table, null, contentValues);
        }
    }

    public final ContentValues findFirst(String table, ValuesBuilder statement) {
        // This overwrites the caller's limit, so the statement keeps a limit of 1 afterwards.
        // Returns null when no row matches.
        statement.limit = 1;
        return (ContentValues) CollectionsKt.firstOrNull(query(table, statement));
    }

    /**
     * Runs a select and returns each row as ContentValues typed by the column's declared type. A
     * null statement selects every column and row with no order, grouping or limit.
     */
    public final ArrayList<ContentValues> query(String table, ValuesBuilder statement) {
        String orderBy = null;
        String limitClause = null;
        ArrayList<String> columnList;
        Integer limit;
        ArrayList<ContentValues> rows = new ArrayList<>();
        if (!this.tableTypes.containsKey(table)) {
            HashMap types = new HashMap();
            Cursor cursor = this.database.rawQuery(ViewFactory.concat("PRAGMA table_info(", table, ")"), null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String typeName = cursor.getString(cursor.getColumnIndex("type"));
                    Intrinsics.checkNotNullExpressionValue(typeName, "getString(...)");
                    // Lowercased so that a type declared as BOOL matches the "bool" case below.
                    types.put(name, typeName.toLowerCase(Locale.ROOT));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            this.tableTypes.put(table, types);
        }
        Map<String, String> map = this.tableTypes.get(table);
        Intrinsics.checkNotNull(map);
        Map<String, String> columnTypes = map;
        // Null columns means every column is selected.
        String[] columns = statement == null || (columnList = statement.getColumns()) == null ? null : (String[]) columnList.toArray(new String[0]);
        String selection = statement == null ? null : statement.getSelection();
        if (statement != null && statement.orderings != null) {
            ArrayList orderTerms = new ArrayList();
            ArrayList<Pair<String, Boolean>> orderings = statement.orderings;
            Intrinsics.checkNotNull(orderings);
            for (Pair<String, Boolean> pair : orderings) {
                Object first = pair.first;
                // A true flag means ascending. Example: [("name", true), ("createdOn", false)]
                // gives "name ASC,createdOn DESC".
                String direction = pair.second ? "ASC" : "DESC";
                orderTerms.add(first + " " + direction);
            }
            orderBy = String.join(",", orderTerms);
        }
        if (statement != null && (limit = statement.limit) != null) {
            // Uses the offset,count form, so a limit of 5 gives "0,5", the first five rows.
            limitClause = "0," + limit;
        }
        String[] selectionArgs = statement == null ? null : statement.getSelectionArgs();
        String groupBy = statement == null ? null : statement.groupBy;
        Cursor cursor = this.database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limitClause);
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            rows.add(values);
            // Loops over the table's declared columns, not the cursor's. Columns left out of the
            // projection have index -1 and are skipped, so each row holds only the selected
            // columns.
            for (String column : columnTypes.keySet()) {
                int columnIndex = cursor.getColumnIndex(column);
                if (columnIndex < 0) {
                    continue;
                } else if (cursor.isNull(columnIndex)) {
                    values.putNull(column);
                } else {
                    String type = columnTypes.get(column);
                    if (type != null) {
                        switch (type) {
                            case "bool":
                                // A stored 1 becomes true, and any other integer becomes false.
                                values.put(column, Boolean.valueOf(cursor.getInt(columnIndex) == 1));
                                // This continue moves on to the next column of the outer loop, so
                                // the log line below is not reached.
                                continue;
                            case "integer":
                                values.put(column, Integer.valueOf(cursor.getInt(columnIndex)));
                                continue;
                            case "real":
                                values.put(column, Double.valueOf(cursor.getDouble(columnIndex)));
                                continue;
                            case "text":
                                values.put(column, cursor.getString(columnIndex));
                                continue;
                            case "null":
                                values.putNull(column);
                                continue;
                        }
                    }
                    // Reached when the declared type is null or outside the five cases. That
                    // column is logged and left out of the row.
                    Log.d("DataBase", "Unknown DataType: " +type);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return rows;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // The framework normally passes a real database here; with null there is nothing to build,
        // so it returns.
        if (database == null) {
            return;
        }
        // Every column is declared as TEXT, INTEGER, REAL or BOOL, and once lowercased each of
        // these matches a case in query.
        database.execSQL("CREATE TABLE Trackings ('identifier' TEXT NOT NULL PRIMARY KEY, 'projectId' INTEGER, 'action' INTEGER NOT NULL, 'createdOn' REAL NOT NULL, 'target' TEXT, 'data' TEXT)");
        database.execSQL("CREATE TABLE Users ('id' INTEGER NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'roleId' INTEGER NOT NULL, 'isConfirmed' BOOL NOT NULL, 'nameFirst' TEXT, 'nameLast' TEXT, 'photoHash' TEXT, 'photoWidth' INTEGER, 'photoHeight' INTEGER)");
        database.execSQL("CREATE INDEX niUsersRoleId ON Users (roleId)");
        database.execSQL("CREATE TABLE UsersMetadatas ('id' INTEGER NOT NULL PRIMARY KEY, 'name' TEXT NOT NULL)");
        database.execSQL("CREATE TABLE UsersMetadatasRelations ('userId' INTEGER NOT NULL, 'metadataId' INTEGER NOT NULL, 'value' TEXT NOT NULL)");
        database.execSQL("CREATE INDEX niUsersMetadatasRelationsUserId ON UsersMetadatasRelations (userId)");
        database.execSQL("CREATE TABLE UsersQuestions ('identifier' TEXT NOT NULL PRIMARY KEY, 'typeId' INTEGER NOT NULL, 'text' TEXT NOT NULL, 'isMandatory' BOOL NOT NULL, 'sorting' INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE UsersQuestionsAnswers ('identifier' TEXT NOT NULL PRIMARY KEY, 'identifierQuestion' TEXT NOT NULL, 'text' TEXT NOT NULL, 'sorting' INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX niUsersQuestionsAnswersIdentifierQuestion ON UsersQuestionsAnswers (identifierQuestion)");
        database.execSQL("CREATE TABLE UsersQuestionsRelations ('identifierQuestion' TEXT NOT NULL, 'userId' INTEGER NOT NULL, 'value' TEXT NOT NULL)");
        database.execSQL("CREATE INDEX niUsersQuestionsRelationsUserId ON UsersQuestionsRelations (userId)");
        database.execSQL("CREATE TABLE Projects ('id' INTEGER NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'name' TEXT, 'startsOn' REAL, 'endsOn' REAL, 'location' TEXT)");
        database.execSQL("CREATE TABLE ProjectsSettings ('projectId' INTEGER NOT NULL, 'settingId' INTEGER NOT NULL, 'value' TEXT NOT NULL)");
        database.execSQL("CREATE INDEX niProjectsSettingsProjectId ON ProjectsSettings (projectId)");
        database.execSQL("CREATE TABLE Settings ('key' INTEGER NOT NULL PRIMARY KEY, 'value' TEXT NOT NULL)");
        database.execSQL("CREATE TABLE Sessions ('identifier' TEXT NOT NULL PRIMARY KEY)");
        database.execSQL("CREATE TABLE SessionsSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'createdOn' REAL NOT NULL, 'isAgenda' BOOL NOT NULL)");
        database.execSQL("CREATE INDEX niSessionsSyncsIdentifier ON SessionsSyncs (identifier)");
        database.execSQL("CREATE TABLE Messages ('identifier' TEXT NOT NULL PRIMARY KEY, 'sender' INTEGER NOT NULL, 'senderRoleId' INTEGER NOT NULL, 'receiver' TEXT, 'receiverRoleId' TEXT, 'visibleFrom' REAL NOT NULL, 'text' TEXT, 'data' TEXT, 'fileHash' TEXT, 'fileWidth' INTEGER, 'fileHeight' INTEGER)");
        database.execSQL("CREATE INDEX niMessagesReceiver ON Messages (receiver)");
        database.execSQL("CREATE INDEX niMessagesReceiverRoleId ON Messages (receiverRoleId)");
        database.execSQL("CREATE INDEX niMessagesSender ON Messages (sender)");
        database.execSQL("CREATE INDEX niMessagesSenderRoleId ON Messages (senderRoleId)");
        database.execSQL("CREATE TABLE MessagesInbox ('sender' INTEGER, 'receiver' TEXT)");
        database.execSQL("CREATE INDEX niMessagesInboxReceiver ON MessagesInbox (receiver)");
        database.execSQL("CREATE INDEX niMessagesInboxSender ON MessagesInbox (sender)");
        database.execSQL("CREATE TABLE MessagesUnreads ('messageIdentifier' TEXT NOT NULL PRIMARY KEY, 'senderId' INTEGER NOT NULL, 'senderRoleId' INTEGER NOT NULL, 'visibleFrom' REAL NOT NULL)");
        database.execSQL("CREATE INDEX niMessagesUnreadsSenderId ON MessagesUnreads (senderId)");
        // IF NOT EXISTS lets this table survive dropAllTables and be skipped on rebuild.
        database.execSQL("CREATE TABLE IF NOT EXISTS MessagesReads ('identifier' TEXT NOT NULL PRIMARY KEY, 'userId' INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE Likes ('identifier' TEXT NOT NULL PRIMARY KEY, 'createdOn' REAL, 'count' INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE LikesSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'createdOn' REAL NOT NULL, 'isLiked' BOOL NOT NULL)");
        database.execSQL("CREATE INDEX niLikesSyncsIdentifier ON LikesSyncs (identifier)");
        database.execSQL("CREATE TABLE Contacts ('userId' INTEGER NOT NULL PRIMARY KEY)");
        database.execSQL("CREATE TABLE ContactsRequests ('userId' INTEGER NOT NULL PRIMARY KEY, 'createdOn' REAL NOT NULL, 'isSent' BOOL NOT NULL)");
        database.execSQL("CREATE TABLE Pictures ('fileHash' TEXT NOT NULL PRIMARY KEY, 'pixelWidth' INTEGER NOT NULL, 'pixelHeight' INTEGER NOT NULL, 'name' TEXT, 'takenOn' REAL NOT NULL, 'size' INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE ChatbotSessions ('identifier' TEXT NOT NULL PRIMARY KEY, 'identifierConversation' TEXT NOT NULL, 'startedOn' REAL NOT NULL, 'endedOn' REAL)");
        database.execSQL("CREATE INDEX niChatbotSessionsidentifierConversation ON ChatbotSessions (identifierConversation)");
        database.execSQL("CREATE TABLE ChatbotSessionsSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifierSession' TEXT NOT NULL)");
        database.execSQL("CREATE TABLE ChatbotAnswers ('identifier' TEXT NOT NULL PRIMARY KEY, 'identifierAnswer' TEXT NOT NULL, 'identifierMessage' TEXT NOT NULL, 'identifierSession' TEXT NOT NULL, 'value' TEXT NOT NULL)");
        database.execSQL("CREATE INDEX niChatbotAnswersIdentifierSession ON ChatbotAnswers (identifierSession)");
        database.execSQL("CREATE TABLE ChatbotAnswersSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifierAnswer' TEXT NOT NULL)");
        // This table also survives dropAllTables. Its composite primary key allows one row per
        // project and container pair.
        database.execSQL("CREATE TABLE IF NOT EXISTS Scans ('identifierProject' TEXT NOT NULL, 'identifierContainer' TEXT NOT NULL, PRIMARY KEY ('identifierProject', 'identifierContainer'))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (database == null) {
            return;
        }
        // Any version change drops every other table, along with its data, and recreates it empty.
        dropAllTables(database);
    }
}
