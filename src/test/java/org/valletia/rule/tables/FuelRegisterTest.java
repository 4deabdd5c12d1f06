/*
 * Exercises the fuel register three ways: through its -test console job, through events inserted
 * via Device.insertEventData in a child process running this class's main, and through direct
 * insertFuelLevelChange calls. The TestAccount extension provides account t_fuel with device d1.
 * The rows the child process writes to FuelRegister and EventData are read back with SQL.
 */
package org.valletia.rule.tables;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.valletia.db.DBConfig;
import org.valletia.db.FuelManager;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.TablesTestSupport;

public class FuelRegisterTest
{

    private static final String ACCT = "t_fuel";

    @RegisterExtension
    static final TablesTestSupport.TestAccount ACCOUNT = new TablesTestSupport.TestAccount(ACCT, "d1");

    @Test
    public void testJobDetectsEachRefill() throws Exception
    {
        // The -test job prints one "Fuel-Level: " line per sample, 950 in all, and 9 refill
        // detections.
        String out = TablesTestSupport.run(null, FuelRegister.class, "-test");
        assertTrue(out.startsWith("exit=0"), out);
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches
        // even when one ends the output.
        assertEquals(950, out.split("Fuel-Level: ", -1).length - 1);
        assertEquals(9, out.split("Detected fuel increase \\(refill\\)", -1).length - 1);
    }

    /** The host: events inserted through Device.insertEventData with the fuel manager installed */
    public static void main(String argv[]) throws Exception
    {
        // Runs in a child process started by the test below; cmdLineInit takes its arguments, such
        // as -FuelRegister.installFuelManager=true.
        DBConfig.cmdLineInit(argv, false);
        Device dev = Device.getDevice(Account.getAccount(ACCT), "d1");
        // From a start of 0.20 the levels 0.75, 0.80 and 0.45 at times 1000, 2000 and 3000 give
        // changes of +0.55, +0.05 and -0.35.
        dev.setLastFuelLevel(0.20);
        double level[] = { 0.75, 0.80, 0.45 };
        for (int i = 0; i < level.length; i++) {
            EventData ev = new EventData.Key(ACCT, "d1", 1000L * (i + 1), 0xF020).getDBRecord();
            ev.setGeoPoint(37.0, -122.0);
            ev.setFuelLevel(level[i]);
            System.out.println("inserted=" + dev.insertEventData(ev));
        }
    }

    @Test
    public void insertedEventsRegisterRiseAndFall() throws Exception
    {
        String out = TablesTestSupport.run(null, FuelRegisterTest.class, "-FuelRegister.installFuelManager=true");
        assertTrue(out.startsWith("exit=0") && !out.contains("inserted=false"), out);
        List<String> rows = TablesTestSupport.query("SELECT CONCAT(timestamp,'/',ROUND(fuelLevel,2),'/',ROUND(deltaFuelLevel,2),'/',isIncrease)" +
            " FROM FuelRegister WHERE accountID='" + ACCT + "' ORDER BY timestamp");
        // Only the +0.55 rise and the -0.35 fall are registered; the +0.05 step at 2000 leaves no
        // row. The delta is stored as a positive size, and isIncrease tells the direction.
        assertEquals(List.of("1000/0.75/0.55/1", "3000/0.45/0.35/0"), rows);
        // Each row keeps the level before the change: 0.80 before the fall at 3000, and 0.20
        // before the rise at 1000.
        assertEquals(0.80, FuelRegister.getFuelRegister(ACCT, "d1", 3000L).getLastFuelLevel(), 1e-9);
        assertEquals(0.20, FuelRegister.getFuelRegister(ACCT, "d1", 1000L).getLastFuelLevel(), 1e-9);
        // All three events reach EventData whether or not they made a register row.
        assertEquals("3", TablesTestSupport.query("SELECT COUNT(*) FROM EventData WHERE accountID='" + ACCT + "'").get(0));
    }

    @Test
    public void explicitCodesAndIgnoredLevels() throws Exception
    {
        Device dev = Device.getDevice(Account.getAccount(ACCT), "d1");
        dev.setLastFuelLevel(0.50);
        EventData ev = new EventData.Key(ACCT, "d1", 5000L, 0xF951).getDBRecord();
        ev.setDevice(dev);
        ev.setFuelLevel(0.0); // explicit codes come before the zero-level filter
        assertEquals(FuelManager.LevelChangeType.INCREASE, FuelRegister.insertFuelLevelChange(ev));
        ev = new EventData.Key(ACCT, "d1", 5001L, 0xF952).getDBRecord();
        ev.setDevice(dev);
        ev.setFuelLevel(0.49);
        // With the device's last level at 0.50, the explicit decrease code records a delta of 0.50
        // - 0.49 = 0.01.
        assertEquals(FuelManager.LevelChangeType.DECREASE, FuelRegister.insertFuelLevelChange(ev));
        assertEquals(0.01, FuelRegister.getFuelRegister(ACCT, "d1", 5001L).getDeltaFuelLevel(), 1e-9);
        ev = new EventData.Key(ACCT, "d1", 5002L, 0xF020).getDBRecord();
        ev.setDevice(dev);
        ev.setFuelLevel(0.0);
        // An ordinary status code with a zero level gives UNKNOWN.
        assertEquals(FuelManager.LevelChangeType.UNKNOWN, FuelRegister.insertFuelLevelChange(ev));
        ev.setFuelLevel(0.45);
        // A drop from 0.50 to 0.45 gives NONE, and no register row is written at 5002.
        assertEquals(FuelManager.LevelChangeType.NONE, FuelRegister.insertFuelLevelChange(ev));
        assertNull(FuelRegister.getFuelRegister(ACCT, "d1", 5002L));
    }

}
