/*
 * Exercises DatabaseHelper against a Robolectric database. It covers typed round-trips of inserted
 * values, upsert behaviour, how ValuesBuilder conditions, ordering and limits shape queries, and
 * what deleteRows and dropAllTables remove. Each test instance builds its own helper and closes it
 * after the test.
 */
package app.storage;

import static org.junit.Assert.*;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        db.close();
    }

    /**
     * Inserts a Users row; ValuesBuilder.put takes the value first and the column name second.
     */
    private void user(int id, int role, boolean confirmed, String last) {
        db.insert("Users", new ValuesBuilder().put(id, "id").put("u" + id, "identifier").put(role, "roleId")
                .put(confirmed, "isConfirmed").put(last, "nameLast"));
    }

    /**
     * Collects one column from each returned row, in query order; the tests pass null to select
     * every row.
     */
    private List<Object> ids(String table, String column, ValuesBuilder vb) {
        List<Object> r = new ArrayList<>();
        for (ContentValues v : db.query(table, vb)) r.add(v.get(column));
        return r;
    }

    @Test
    public void insertReadsBackTypedColumns() {
        user(1, 2, true, null);
        ContentValues row = db.findFirst("Users", new ValuesBuilder().where(1, "id"));
        assertEquals(Integer.valueOf(2), row.get("roleId"));
        assertEquals(Boolean.TRUE, row.get("isConfirmed"));
        assertEquals("u1", row.get("identifier"));
        assertTrue(row.containsKey("nameLast"));
        // A column set to null stays in the row map with a null value; it is not omitted.
        assertNull(row.get("nameLast"));
        db.insert("Projects", new ValuesBuilder().put(5, "id").put("p", "identifier").put(1.5, "startsOn"));
        // A double stored in startsOn reads back as the Double 1.5.
        assertEquals(1.5, db.query("Projects", null).get(0).get("startsOn"));
    }

    @Test
    public void upsertUpdatesMatchInsertsOtherwiseAndNullsUnsetColumns() {
        db.upsert("Projects", new ValuesBuilder().put(1, "id").put("a", "identifier").put("Hall", "location").where(1, "id"));
        db.upsert("Projects", new ValuesBuilder().put(1, "id").put("b", "identifier").where(1, "id"));
        db.upsert("Projects", new ValuesBuilder().put(2, "id").put("c", "identifier").where(2, "id"));
        List<ContentValues> rows = db.query("Projects", new ValuesBuilder().orderBy("id"));
        // Only ids 1 and 2 exist: the second call updated the match and the third inserted a new
        // row.
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(0).get("identifier"));
        // Updating row 1 without a location sets location to null instead of keeping Hall.
        assertNull(rows.get(0).get("location"));
        assertEquals("c", rows.get(1).get("identifier"));
    }

    @Test
    public void conditionsAreAndedBoundAndNullSelectsIsNull() {
        user(1, 1, true, null);
        user(2, 1, false, "B");
        user(3, 2, true, null);
        // where(null, column) matches IS NULL, so users 1 and 3 are selected.
        assertEquals(List.of(1, 3), ids("Users", "id", new ValuesBuilder().where(null, "nameLast").orderBy("id")));
        assertEquals(List.of(1), ids("Users", "id", new ValuesBuilder().where(1, "roleId").where(true, "isConfirmed")));
        // The one-argument where adds raw SQL, ANDed with the bound conditions.
        assertEquals(List.of(2), ids("Users", "id", new ValuesBuilder().where("B", "nameLast").where("id < 3")
                .where(false, "isConfirmed")));
        // The quoted text is bound as a value, so it matches no name and the count is 0, not every
        // row.
        assertEquals(0, db.countRows("Users", new ValuesBuilder().where("B' OR '1'='1", "nameLast")));
        assertEquals(2, db.countRows("Users", new ValuesBuilder().where(true, "isConfirmed")));
    }

    @Test
    public void orderTermsKeepSequenceAndLimitCaps() {
        user(1, 1, true, "a");
        user(2, 2, true, "b");
        user(3, 1, true, "c");
        // Descending roleId puts user 2 first; users 1 and 3 tie on role 1, and descending id
        // orders them 3 then 1.
        assertEquals(List.of(2, 3, 1), ids("Users", "id", new ValuesBuilder().orderBy("roleId", false).orderBy("id", false)));
        ValuesBuilder first2 = new ValuesBuilder().orderBy("roleId").orderBy("id");
        // Ascending roleId, then id, gives 1, 3, 2; a limit of 2 cuts that to 1, 3.
        first2.limit = 2;
        assertEquals(List.of(1, 3), ids("Users", "id", first2));
    }

    @Test
    public void deleteRemovesMatchesOnlyAndClearKeepsMessagesReads() {
        user(1, 1, true, null);
        user(2, 1, true, "B");
        // Only user 1 has a null nameLast, so only that row is deleted.
        db.deleteRows("Users", new ValuesBuilder().where(null, "nameLast"));
        assertEquals(List.of(2), ids("Users", "id", null));
        db.insert("MessagesReads", new ValuesBuilder().put("m", "identifier").put(1, "userId"));
        db.dropAllTables(db.database);
        assertEquals(0, db.countRows("Users", null));
        // dropAllTables empties Users but keeps the MessagesReads row.
        assertEquals(1, db.countRows("MessagesReads", null));
        // A null builder deletes every row.
        db.deleteRows("MessagesReads", null);
        assertEquals(0, db.countRows("MessagesReads", null));
    }
}
