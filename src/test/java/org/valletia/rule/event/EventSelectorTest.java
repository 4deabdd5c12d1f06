/*
 * Runs selector expressions through the shared EventSelector instance against unsaved account,
 * device and event records built in memory. Each expression is paired with the record it runs
 * against, and the pairs run on a thread pool. Any result other than a Long 1 is gathered as a
 * failure and reported in one assertion. Syntax checks are also timed, to show they run without
 * the result wait. The console program is run as a child process: once to list its functions, and
 * once with commands fed on standard input.
 */
package org.valletia.rule.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.TablesTestSupport;
import org.valletia.rule.selector.ParserException;
import org.valletia.util.GeoPoint;

/**
 * EventSelector as its callers use it. Every result call waits ~11-12 s for the licence check, so
 * each function family and identifier group is one grouped selector, and the groups run side by
 * side (each in its own thread, each paying its own wait). The events, devices and accounts are
 * built in memory (account "t_selector" has no rows); the console job runs as a program on the
 * shipped demo rows.
 */
public class EventSelectorTest
{

    private static final String ID = "t_selector";
    private static final long   TS = 1704110400L;  // Monday 2024/01/01 12:00:00 GMT

    /* an unsaved event of an unsaved device, like the console builds it */
    private static EventData newEvent(double kph)
    {
        // Account and device come from their keys alone and are never saved; the device is linked
        // to the account so the account can be reached from the device as well as from the event.
        Account acct = new Account.Key(ID).getDBRecord();
        Device  dev  = new Device.Key(ID, ID).getDBRecord();
        dev.setAccount(acct);
        // Status code 0xF020 is 61472, the value the "status code" and "fields" groups compare
        // against.
        EventData ev = new EventData.Key(ID, ID, TS, 0xF020).getDBRecord();
        ev.setGeoPoint(new GeoPoint(37.784, -142.399));
        ev.setSpeedKPH(kph);
        ev.setThermoAverage(0, 5.0);
        ev.setDriverID("smith");
        ev.setAccount(acct);
        ev.setDevice(dev);
        // A zero speed makes the device stopped: its start time is 0 and it stopped 23 minutes
        // before TS. The "motion" group depends on this, since $STOPSEC() must equal 23 * 60 =
        // 1380. A moving device instead started 56 minutes earlier and has no stop time.
        if (kph <= 0.0) {
            dev.setLastStartTime(0L);
            dev.setLastStopTime(TS - 23L * 60L);
        } else {
            dev.setLastStartTime(TS - 56L * 60L);
            dev.setLastStopTime(0L);
        }
        return ev;
    }

    @Test
    public void functionFamiliesAndIdentifierGroups() throws Exception
    {
        EventData moving  = newEvent(120.0);
        EventData stopped = newEvent(0.0);
        // This record gets an account but no device, geopoint, speed or driver, so only its status
        // code feeds the input checks.
        EventData input2  = new EventData.Key(ID, ID, TS, 0xF421).getDBRecord(); // digital input #2 (index 1) on
        input2.setAccount(moving.getAccount());
        // This account has no device and no event, so identifiers evaluated against it fall back
        // to the defaults checked in the last group.
        Account   sysAdm  = new Account.Key("sysadmin").getDBRecord(); // the default SystemAdmin ID
        // Insertion order is kept so that the futures list, filled in values() order, lines up
        // with the keySet() loop below. Each value is { record to evaluate against, selector text
        // }.
        Map<String,Object[]> groups = new LinkedHashMap<String,Object[]>();
        groups.put("status code", new Object[] { moving,
            "$SC(0xF020) && $CODE(1,2,61472) && !$SC(0xF021) && !$SCINP() && $BIT(0x40,6) && !$BIT(0x40,5) && !$INP()" });
        groups.put("digital input", new Object[] { input2,
            "$SCINP() && $SCINP(2) && $SCINP(2,true) && !$SCINP(2,false) && !$SCINP(1) && !$SCINP(1,true) && $SCINP(0,true)" });
        groups.put("date/time", new Object[] { moving,
            "$DOW() == monday && $WEEKDAY() && !$WEEKEND() && $DOW(6,1,2024) == saturday && $TOD() == 720 && $TOD('13:45') == 825" });
        groups.put("geozone/distance", new Object[] { moving,
            "$INZONE(37.784,-142.399,100) && !$INZONE(37.79,-142.399,100) && $NEAR(37.7841,-142.399,20)" });
        groups.put("motion", new Object[] { stopped,
            "$STOPSEC() == 1380 && $ELAPSED(1,2,0xF020) > 0" });
        groups.put("speed/temperature", new Object[] { moving,
            "$SPEEDING(100,10) && !$SPEEDING(130) && $THERMO(0,2,8) && !$THERMO(0,6,8)" });
        groups.put("strings/math", new Object[] { moving,
            "$EQ(driver,'SMITH') && $STARTSWITH('smith','sm') && $MAX(1,2.5,3) == 3.0 && $ROUND(2.5) == 3 && $INDEX(1,'a','b','c') == 'b' && $RANGE(5,10,1)" });
        groups.put("fields", new Object[] { moving,
            "$EFIELD('statusCode') == 61472 && $DFIELD('deviceID') == 't_selector'" });
        groups.put("nested", new Object[] { moving,
            "$EVAL('speed > 50') && !$EVAL('speed > 500')" });
        groups.put("system-admin only, cron only", new Object[] { sysAdm,
            "$GTS_HOME() != '' && $G_MEMORYTOTAL() == 0" });
        // The same function as in the group above gives a non-empty value for the sysadmin account
        // and an empty one for t_selector.
        groups.put("system-admin only (other account)", new Object[] { moving,
            "$GTS_HOME() == ''" });
        groups.put("event identifiers", new Object[] { moving,
            "code == 0xF020 && timestamp == 1704110400 && speed == 120 && mph > 74.5 && mph < 74.6 && temp0 == 5 && account == 't_selector' && deviceID == 't_selector' && lat > 37.7" });
        groups.put("driver identifiers and constants", new Object[] { moving,
            "driver == 'smith' && driverBadge == '' && monday == 1 && saturday == 6 && true && !false && pi > 3.14" });
        groups.put("identifiers without an event", new Object[] { sysAdm,
            "code == 0 && speed == 0 && account == 'sysadmin' && device == '' && lastIgnitionOnTime == -1" });

        // Cron mode is switched off before the instance is fetched; with it off, the group above
        // expects $G_MEMORYTOTAL() to be 0.
        EventSelector.SetCronMode(false);
        EventSelector sel = EventSelector.getInstance();
        // One thread per group lets the per-call waits overlap, so the test takes about one wait
        // instead of one per group.
        ExecutorService pool = Executors.newFixedThreadPool(groups.size());
        List<Future<Object>> results = new ArrayList<Future<Object>>();
        for (Object g[] : groups.values()) {
            results.add(pool.submit(() -> sel.getResult((String)g[1], g[0]).getValue()));
        }
        // shutdown() lets the submitted tasks finish; awaitTermination returns false if any of
        // them is still running after 5 minutes.
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.MINUTES));
        List<String> failed = new ArrayList<String>();
        int i = 0;
        for (String family : groups.keySet()) {
            Object v;
            try {
                // Futures are read in the same order as the keys, so index i names the right
                // family.
                v = results.get(i++).get();
            } catch (Exception e) {
                // get() wraps a failure in an ExecutionException; its cause, such as a
                // ParserException, is what goes into the failure text.
                v = e.getCause();
            }
            // Only a Long equal to 1 passes: Long.equals also checks the type, so Integer 1 or
            // Double 1.0 would be listed as failures.
            if (!Long.valueOf(1L).equals(v)) {
                failed.add(family + " => " + v);
            }
        }
        assertTrue(failed.isEmpty(), "failed: " + failed);
    }

    @Test
    public void syntaxCheckWithoutWait() throws ParserException
    {
        EventSelector sel = EventSelector.getInstance();
        // checkSyntax has no wait, so the six checks together must finish in under 5 seconds.
        long t0 = System.currentTimeMillis();
        assertTrue(sel.checkSyntax("$INZONE(37.784,-142.399,100) && mph > 50 || $dow == Sunday"));
        assertTrue(sel.checkSyntax("$EVAL('speed > 50', 0, true)", newEvent(0.0)));
        assertFalse(sel.checkSyntax("$INZONEX(1)"));
        assertFalse(sel.checkSyntax("speedy > 5"));
        assertFalse(sel.checkSyntax("speed > 5 &"));
        // Checking against a String in place of an event record gives false.
        assertFalse(sel.checkSyntax("speed", "not an event"));
        assertTrue(System.currentTimeMillis() - t0 < 5000L);
    }

    @Test
    public void consoleJob() throws Exception
    {
        // -list prints every function and identifier; the captured output starts with the exit
        // code.
        String out = TablesTestSupport.run(null, EventSelector.class, "-list");
        assertTrue(out.startsWith("exit=0\n"), out);
        assertTrue(out.contains("$INZONE(") && out.contains("$G_SOCKET(") && out.contains("thermoAverage0,temp0,temperature0"), out);

        // The input holds an expression, a malformed expression, a /syntax command, a /list prefix
        // and exit, all run on the demo account and device at 120 km/h and 5 degrees.
        out = TablesTestSupport.run("$MAX(1,2.5,3) + mph\nspeed >> 3\n/syntax $THERMO(0,2,8) && $NOSUCH\n/list $G_SOC\nexit\n",
            EventSelector.class, "-account=demo", "-device=demo", "-kph=120", "-temp=5");
        assertTrue(out.startsWith("exit=0\n"), out);
        // $MAX(1,2.5,3) gives 3.0, and 120 km/h is 120 / 1.609344 = 74.56454306848 mph, so the sum
        // is 77.56454306848, a Double.
        assertTrue(out.contains(" ==> value   : 77.56454306848"), out);
        assertTrue(out.contains(" ==> type    : Double") && out.contains(" ==> match   : true"), out);
        // The malformed line is reported with an error, and the session still ends with exit=0.
        assertTrue(out.contains(" ERROR: Unexpected '>' at position 8"), out);
        // /syntax flags the unknown $NOSUCH, and /list with a prefix prints the usage of the
        // matching functions.
        assertTrue(out.contains(" ==> syntax: Invalid") && out.contains("$G_SOCKET(String HOST"), out);
    }

}
