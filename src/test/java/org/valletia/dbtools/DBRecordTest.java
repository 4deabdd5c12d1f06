package org.valletia.dbtools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
*** The record layer on the local MariaDB, through two test tables created (and dropped) here:
*** an item table (INT UNSIGNED/BOOLEAN/DOUBLE columns, an alternate key) and a child table.
**/
public class DBRecordTest
{

    public static class Item extends DBRecord<Item> {
        private static DBFactory<Item> factory = null;
        public static DBFactory<Item> getFactory() {
            if (factory == null) {
                factory = DBFactory.createDBFactory("t_db_Item", new DBField[] {
                    new DBField("accountID", String.class , DBField.TYPE_STRING(32), "Account", "key=true"),
                    new DBField("itemID"   , String.class , DBField.TYPE_STRING(32), "Item"   , "key=true"),
                    new DBField("code"     , String.class , DBField.TYPE_STRING(24), "Code"   , "altkey=true"),
                    new DBField("level"    , Integer.TYPE , DBField.TYPE_UINT32    , "Level"  , "edit=2 dftval=5"),
                    new DBField("ratio"    , Double.TYPE  , DBField.TYPE_DOUBLE    , "Ratio"  , ""),
                    new DBField("note"     , String.class , DBField.TYPE_TEXT      , "Note"   , "edit=2"),
                    newField_isActive(),
                    newField_creationTime(),
                }, DBFactory.KeyType.PRIMARY, Item.class, Item.Key.class, true, true);
            }
            return factory;
        }
        public Item(Item.Key key) { super(key); }
        public static class Key extends DBRecordKey<Item> {
            public Key() { super(); }
            public Key(String acct, String item) { setKeyValue("accountID", acct); setKeyValue("itemID", item); }
            public DBFactory<Item> getFactory() { return Item.getFactory(); }
        }
    }

    public static class Part extends DBRecord<Part> {
        private static DBFactory<Part> factory = null;
        public static DBFactory<Part> getFactory() {
            if (factory == null) {
                factory = DBFactory.createDBFactory("t_db_Part", new DBField[] {
                    new DBField("accountID", String.class , DBField.TYPE_STRING(32), "Account", "key=true"),
                    new DBField("itemID"   , String.class , DBField.TYPE_STRING(32), "Item"   , "key=true"),
                    new DBField("partID"   , Integer.TYPE , DBField.TYPE_UINT32    , "Part"   , "key=true"),
                }, DBFactory.KeyType.PRIMARY, Part.class, Part.Key.class, false, false);
                factory.addParentTable(Item.getFactory().getTableName());
            }
            return factory;
        }
        public Part(Part.Key key) { super(key); }
        public static class Key extends DBRecordKey<Part> {
            public Key() { super(); }
            public Key(String a, String i, int p) { setKeyValue("accountID", a); setKeyValue("itemID", i); setKeyValue("partID", p); }
            public DBFactory<Part> getFactory() { return Part.getFactory(); }
        }
    }

    private static void sql(String s) throws Exception {
        DBConnection dbc = DBConnection.getDefaultConnection();
        try { dbc.executeUpdate(s); } finally { DBConnection.release(dbc); }
    }

    @BeforeAll
    public static void createTables() throws Exception {
        sql("DROP TABLE IF EXISTS t_db_Item, t_db_Part");
        sql("CREATE TABLE t_db_Item (accountID VARCHAR(32) NOT NULL, itemID VARCHAR(32) NOT NULL, code VARCHAR(24)," +
            " level INT UNSIGNED, ratio DOUBLE, note TEXT, isActive BOOLEAN, creationTime INT UNSIGNED," +
            " PRIMARY KEY (accountID,itemID), KEY altIndex (code))");
        sql("CREATE TABLE t_db_Part (accountID VARCHAR(32) NOT NULL, itemID VARCHAR(32) NOT NULL, partID INT UNSIGNED NOT NULL," +
            " PRIMARY KEY (accountID,itemID,partID))");
        Part.getFactory();
    }

    @AfterAll
    public static void dropTables() throws Exception {
        sql("DROP TABLE IF EXISTS t_db_Item, t_db_Part");
    }

    private static Item newItem(String acct, String id, String code) throws DBException {
        Item it = new Item.Key(acct, id).getDBRecord();
        it.setFieldValue("code", code);
        it.save();
        return it;
    }

    @Test
    public void whereSelectDeleteText() throws Exception {
        DBWhere w = new DBWhere(Item.getFactory());
        assertEquals("", w.toString());
        assertEquals("", w.WHERE(w.toString()));
        w.append(w.AND(w.EQ("accountID", "a'b\\c"), null, w.NE("level", 0), null));
        w.append(w.OR_(w.AND(w.INLIST("itemID", Arrays.asList("x", "y")), w.GE("level", 2), w.LE("level", 9))));
        w.append(w.AND_(w.OR(w.EQ("code", "c"), w.EQ("level", 3))));
        assertEquals("(accountID='a''b\\\\c' AND level!=0) OR (itemID IN ('x','y') AND level>=2 AND level<=9)" +
            " AND (code='c' OR level=3)", w.toString());
        DBSelect<Item> dsel = new DBSelect<Item>(Item.getFactory());
        dsel.setSelectedFields("itemID", "note");
        dsel.setWhere(w.WHERE_(w.EQ("accountID", "t_db")));
        dsel.setOrderByFields("itemID");
        dsel.setOrderAscending(false);
        dsel.setLimit(-1L);
        assertEquals("SELECT itemID,note FROM t_db_Item WHERE accountID='t_db' ORDER BY itemID DESC", dsel.toString());
        dsel.setLimit(3L);
        assertTrue(dsel.toString().endsWith(" DESC LIMIT 3"));
        DBRecordKey<Part> pk = new Part.Key();
        pk.setFieldValue("accountID", "t_db");
        pk.setFieldValue("partID", 2);
        DBDelete dd = new DBDelete(Part.getFactory());
        dd.setWhere(pk.getWhereClause(DBWhere.KEY_PARTIAL_ALL));
        assertEquals("DELETE FROM t_db_Part WHERE (accountID='t_db' AND partID=2)", dd.toString());
        assertTrue(new Part.Key("t_db", "i", 1).getWhereClause(0).contains("itemID='i'"));

        /* an escaped value read back through the text SQL */
        newItem("t_db", "q1", "O'Br\\n");
        DBWhere q = new DBWhere(Item.getFactory());
        Item found[] = DBRecord.select(Item.getFactory(), q.EQ("code", "O'Br\\n"), null, null, true, -1L, -1L, null);
        assertEquals(1, found.length);
        assertEquals("q1", found[0].getFieldValue("itemID"));
    }

    @Test
    public void saveTypedValuesAndUpdate() throws Exception {
        Item.Key key = new Item.Key("t_db", "s1");
        assertFalse(key.exists());
        Item it = key.getDBRecord();
        assertEquals(Integer.valueOf(5), it.getFieldValue("level"));   // dftval
        it.setFieldValue("level", 7L);                                  // long given for an int field
        it.setFieldValue("ratio", 0.25);
        it.setIsActive(true);
        it.setFieldValue("note", "first");
        it.save();                                                      // insert
        assertTrue(key.exists());
        assertThrows(DBAlreadyExistsException.class, () -> key.getDBRecord().insert());

        Item rd = key.getDBRecord(true);
        assertEquals(Integer.valueOf(7), rd.getFieldValue("level"));     // INT UNSIGNED (Long from JDBC)
        assertEquals(Double.valueOf(0.25), rd.getFieldValue("ratio"));
        assertEquals(Boolean.TRUE, rd.getFieldValue("isActive"));
        assertTrue(rd.getFieldValue("creationTime", 0L) > 0L);
        assertEquals(7L, rd.getFieldValue("level", 0L));
        assertEquals(-1L, rd.getFieldValue("nosuchField", -1L));

        rd.setFieldValue("note", "second");
        rd.setFieldValue("level", 8);
        rd.update("note");                                              // only 'note' is written
        Item rd2 = key.getDBRecord(true);
        assertEquals("second", rd2.getFieldValue("note"));
        assertEquals(Integer.valueOf(7), rd2.getFieldValue("level"));
        rd2.setFieldValue("level", 9);
        rd2.save();                                                     // update, not insert
        rd2.update("note");                                             // unchanged values: row still found
        assertEquals(9, key.getDBRecord(true).getFieldValue("level", 0));
        assertThrows(DBNotFoundException.class, () -> new Item.Key("t_db", "none").getDBRecord(true));
    }

    @Test
    public void partialKeyCascadeAltKeyAndLockedSelect() throws Exception {
        newItem("t_pk", "i1", "AB12");
        newItem("t_pk", "i2", "CD34");
        for (int p = 1; p <= 2; p++) {
            new Part.Key("t_pk", "i1", p).getDBRecord().insert();
            new Part.Key("t_pk", "i2", p).getDBRecord().insert();
        }
        DBRecordKey<Part> pk = new Part.Key();
        pk.setFieldValue("accountID", "t_pk");
        pk.setFieldValue("partID", 2);
        assertTrue(pk.exists(DBWhere.KEY_PARTIAL_ALL));
        assertFalse(pk.exists());                                       // whole key: itemID "" does not exist
        pk.setFieldValue("accountID", "t_other");
        assertFalse(pk.exists(DBWhere.KEY_PARTIAL_ALL));

        new Item.Key("t_pk", "i1").delete(true);                        // also the parts of i1
        assertFalse(new Item.Key("t_pk", "i1").exists());
        assertFalse(new Part.Key("t_pk", "i1", 1).exists());
        assertTrue(new Part.Key("t_pk", "i2", 2).exists());

        Item.Key alt = new Item.Key();
        alt.setKeyValue("code", "cd34");                                // case-insensitive collation
        assertTrue(alt.altIndexExists("altIndex"));

        /* select on the locked table, through the same connection */
        newItem("t_pk", "i3", "EF56");
        DBProvider.lockTables(new String[] { "t_db_Item" }, null);
        Item items[];
        try {
            items = DBRecord.select(Item.getFactory(), "accountID='t_pk'", null, new String[] { "code" }, false, 1, -1L, null);
        } finally {
            DBProvider.unlockTables();
        }
        assertEquals(1, items.length);
        assertEquals("i3", items[0].getFieldValue("itemID"));
        assertEquals(Integer.valueOf(5), items[0].getFieldValue("level"));

        alt.altIndexDelete("altIndex");
        assertFalse(new Item.Key("t_pk", "i2").exists());
        DBSelect<Item> dsel = new DBSelect<Item>(Item.getFactory());
        dsel.setWhere(dsel.createDBWhere().WHERE("accountID='t_pk'"));
        List<String> ids = new ArrayList<String>();
        DBRecord.select(dsel, r -> ids.add(r.getFieldValue("itemID", "")));
        assertEquals(Arrays.asList("i3"), ids);
    }

    @Test
    public void editFromStdin() throws Exception {
        InputStream stdin = System.in;
        try {
            Item it = newItem("t_ed", "e1", "X1");
            System.setIn(new ByteArrayInputStream("x\n12\nedited note\n\n".getBytes()));   // bad level, level, note, keep isActive
            new DBEdit(it).edit();
            Item rd = new Item.Key("t_ed", "e1").getDBRecord(true);
            assertEquals(Integer.valueOf(12), rd.getFieldValue("level"));
            assertEquals("edited note", rd.getFieldValue("note"));

            System.setIn(new ByteArrayInputStream("\n".getBytes()));      // keep level, then end of input
            rd.setFieldValue("note", "unsaved");
            assertThrows(EOFException.class, () -> new DBEdit(rd).edit());
            assertEquals("edited note", new Item.Key("t_ed", "e1").getDBRecord(true).getFieldValue("note"));
        } finally {
            System.setIn(stdin);
        }
    }

}
