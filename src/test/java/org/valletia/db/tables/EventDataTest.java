/*
 * Checks event lookups, range counts, notification text and event insertion against the account
 * fixture registered below, which holds three events for device d1 and an event-free device d2.
 * The first two tests only read d1; the third writes d2 and swaps in a recording rule factory,
 * putting the old one back at the end. In the fixture, 61472 and 62465 are 0xF020 and 0xF401
 * written in decimal, so status filters in the tests match those rows.
 */
package org.valletia.db.tables;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.valletia.db.RuleFactory;
import org.valletia.rule.EventRuleAction;

public class EventDataTest
{

    private static final String ACCT = "t_event";

    // 1000: location, 2000: ignition on without GPS, 3000: location
    @RegisterExtension
    static final TablesTestSupport.TestAccount ACCOUNT = new TablesTestSupport.TestAccount(ACCT, "d1",
        "INSERT INTO EventData (accountID,deviceID,timestamp,statusCode,latitude,longitude,speedKPH,address) VALUES " +
        "('" + ACCT + "','d1',1000,61472,37.1,-122.1,10,'First St')," +
        "('" + ACCT + "','d1',2000,62465,0,0,0,'')," +
        "('" + ACCT + "','d1',3000,61472,37.3,-122.3,30,'Third St')",
        "INSERT INTO Device (accountID, deviceID) VALUES ('" + ACCT + "','d2')");

    @Test
    public void previousNextAndRangeCounts() throws Exception
    {
        // The previous event of 3000 is 2000 unless only valid GPS is wanted; then 2000, at 0/0,
        // is skipped and 1000 is found.
        EventData ev = new EventData.Key(ACCT, "d1", 3000L, 0xF020).getDBRecord();
        assertEquals(2000L, ev.getPreviousEventData(false).getTimestamp());
        assertEquals(1000L, ev.getPreviousEventData(true).getTimestamp());
        assertEquals("First St", ev.getPreviousEventData(true).getAddress());
        // Filtering on 0xF020 skips the 0xF401 event at 2000, giving 1000.
        assertEquals(1000L, ev.getPreviousEventData(new int[] { 0xF020 }, false).getTimestamp());
        assertNull(EventData.getNextEventData(ACCT, "d1", 3000L, null, false));
        assertEquals(2000L, EventData.getNextEventData(ACCT, "d1", 1000L, null, false).getTimestamp());
        assertEquals(3000L, EventData.getNextEventData(ACCT, "d1", 1000L, null, true).getTimestamp());
        // A start of 1000 with an open end (-1) counts all three events; 1500 to 3000 counts 2000
        // and 3000 only.
        assertEquals(3L, EventData.countRangeEvents(ACCT, "d1", 1000L, -1L, null, false, EventData.LimitType.LAST, -1L, null));
        assertEquals(2L, EventData.countRangeEvents(ACCT, "d1", 1500L, 3000L, null, false, EventData.LimitType.LAST, -1L, null));
        // Valid GPS only drops the 0/0 event, leaving 2; the 0xF401 filter matches only 2000; a
        // limit of 2 caps the count of 3 at 2.
        assertEquals(2L, EventData.countRangeEvents(ACCT, "d1", -1L, -1L, null, true, EventData.LimitType.LAST, -1L, null));
        assertEquals(1L, EventData.countRangeEvents(ACCT, "d1", -1L, -1L, new int[] { 0xF401 }, false, EventData.LimitType.LAST, -1L, null));
        assertEquals(2L, EventData.countRangeEvents(ACCT, "d1", -1L, -1L, null, false, EventData.LimitType.LAST, 2L, null));
    }

    @Test
    public void notificationTemplateKeys() throws Exception
    {
        Account acct = Account.getAccount(ACCT);
        Device  dev  = Device.getDevice(acct, "d1");
        EventData ev = EventData.getEventData(ACCT, "d1", 3000L, 0xF020);
        ev.setAccount(acct);
        ev.setDevice(dev);
        ev.setHeading(90.0);
        ev.setOdometerKM(1234.5);
        ev.setAltitude(457.0);
        String text = new EventRuleAction.EventDataText(acct, dev, ev, null, null, null, null).toString();
        assertTrue(text.contains("Account   : [" + ACCT + "] Acct " + ACCT + "\n"), text);
        assertTrue(text.contains("Vehicle   : [d1] Dev d1\n"), text);
        // Timestamp 3000 read as seconds after the epoch is 00:50:00 GMT.
        assertTrue(text.contains("Date/Time : 1970/01/01 00:50:00 GMT\n"), text);
        assertTrue(text.contains("Status    : [0xF020] "), text);
        assertTrue(text.contains("Location  : 37.30000/-122.30000\n"), text);
        // The heading of 90.0 set above is shown as the direction E.
        assertTrue(text.contains("Speed     : 30.0 km/h  E\n"), text);
        assertTrue(text.contains("Altitude  : 457 m\n") && text.contains("Odometer  : 1234.5 km\n"), text);
        // A key with no value would leave a parenthesis in the text.
        assertFalse(text.contains("("), text); // no unresolved key
        String prior = new EventRuleAction.EventDataText(acct, dev, ev, null, null, null, null).toString("${#address}/${priorAddress}/${#speedKPH}");
        // The prior valid-GPS event is 1000, so 'First St' and 10 km/h come from it, not from
        // 2000.
        assertEquals("First St/First St/10.0", prior); // the prior event with valid GPS
    }

    @Test
    public void insertEventDataSavesThenRunsRules() throws Exception
    {
        List<EventData> seen = new ArrayList<EventData>();
        // The proxy records each event passed to executeRules and returns -1 for int methods and
        // null for all others.
        RuleFactory rf = (RuleFactory)Proxy.newProxyInstance(RuleFactory.class.getClassLoader(), new Class<?>[] { RuleFactory.class },
            (proxy, m, args) -> {
                if (m.getName().equals("executeRules") && (args.length == 1) && (args[0] instanceof EventData)) {
                    EventData e = (EventData)args[0];
                    // The record must already be readable when rules run, proving the insert
                    // happens before the rules.
                    assertNotNull(EventData.getEventData(ACCT, "d2", e.getTimestamp(), e.getStatusCode())); // saved first
                    seen.add(e);
                }
                return m.getReturnType().equals(Integer.TYPE)? Integer.valueOf(-1) : null;
            });
        RuleFactory old = Device.getRuleFactory();
        Device.setRuleFactory(rf);
        try {
            Device dev = Device.getDevice(Account.getAccount(ACCT), "d2");
            EventData ev = new EventData.Key(ACCT, "d2", 4000L, 0xF401).getDBRecord();
            ev.setGeoPoint(37.4, -122.4);
            assertTrue(dev.insertEventData(ev));
            EventData syn = EventData.copySynthesizedEvent(ev, 0xFF01);
            assertTrue(syn.getIsSynthesizedEvent() && !ev.getIsSynthesizedEvent());
            assertTrue(dev.insertEventData(syn));
            // Inserting the same key again fails and runs no rules, so exactly two events were
            // seen.
            assertFalse(dev.insertEventData(EventData.copySynthesizedEvent(ev, 0xFF01))); // already saved
            assertEquals(2, seen.size());
            // The synthesized copy keeps the source event's location.
            assertEquals(37.4, EventData.getEventData(ACCT, "d2", 4000L, 0xFF01).getLatitude(), 1e-9);
            assertEquals(EventData.INVALID_TEMPERATURE, EventData.getEventData(ACCT, "d2", 4000L, 0xF401).getThermoAverage(2), 0.0); // not reported
            Device rd = Device.getDevice(Account.getAccount(ACCT), "d2");
            assertEquals("37.40000/-122.40000", rd.getLastValidLocation().toString());
            // The reloaded device shows ignition on, at time 4000, after the 0xF401 insert.
            assertEquals(1, rd.getCurrentIgnitionState());
            assertEquals(4000L, rd.getLastIgnitionOnTime());
        } finally {
            // Restoring the previous factory keeps the proxy from reaching other tests.
            Device.setRuleFactory(old);
        }
    }

}
