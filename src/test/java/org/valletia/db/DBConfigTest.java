package org.valletia.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.valletia.dbtools.DBFactory;
import org.valletia.util.RTConfig;

/**
*** Program start-up: options, settings file, connection, and the table relations a delete needs.
**/
public class DBConfigTest
{

    @Test
    public void cmdLineInitLoadsSettingsAndTables() throws Exception {
        DBConfig.cmdLineInit(new String[] { "-dbConfigTest.value=7" }, false);
        assertEquals(7, RTConfig.getInt("dbConfigTest.value", 0));
        assertEquals("valletia", RTConfig.getString("db.sql.dbname", null));     // conf/default.conf

        /* every table factory exists, so deleting a parent finds its children */
        List<DBFactory<?>> acctChildren = DBFactory.getFactoryByName("Account").getChildFactories();
        for (String t : new String[] { "Device", "EventData", "Rule", "RuleList", "RuleTrigger", "NotifyQueue", "FuelRegister", "GeoCorridor" }) {
            assertTrue(acctChildren.contains(DBFactory.getFactoryByName(t)), t);
        }
        assertTrue(DBFactory.getFactoryByName("Rule").getChildFactories().contains(DBFactory.getFactoryByName("RuleList")));
        assertTrue(DBFactory.getFactoryByName("GeoCorridor").getChildFactories().contains(DBFactory.getFactoryByName("GeoCorridorList")));
    }

}
