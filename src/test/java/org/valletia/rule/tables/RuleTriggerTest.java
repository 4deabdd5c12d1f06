/*
 * Checks RuleTrigger's console job, which validates the account and device, and the per-rule
 * trigger times kept for a device and, separately, for a whole account. A time of 0 means no
 * trigger is recorded.
 */
package org.valletia.rule.tables;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.TablesTestSupport;

public class RuleTriggerTest
{

    private static final String ACCT = "t_trig";

    @RegisterExtension
    static final TablesTestSupport.TestAccount ACCOUNT = new TablesTestSupport.TestAccount(ACCT, "d1");

    @Test
    public void listJobValidatesAccountAndDevice() throws Exception
    {
        String out = TablesTestSupport.run(null, RuleTrigger.class, "-account=" + ACCT, "-device=d1", "-list");
        assertTrue(out.startsWith("exit=0"), out);
        // The unsupported -list still exits with 0, while an unknown device exits with 1.
        assertTrue(out.contains("'-list' not yet supported"), out);
        out = TablesTestSupport.run(null, RuleTrigger.class, "-account=" + ACCT, "-device=nosuch", "-list");
        assertTrue(out.startsWith("exit=1"), out);
        assertTrue(out.contains("Device-ID does not exist: nosuch"), out);
    }

    @Test
    public void setClearAndLastTriggerTimeForDeviceAndAccount() throws Exception
    {
        Account acct = Account.getAccount(ACCT);
        Device  dev  = Device.getDevice(acct, "d1");
        // The rule is never saved; only its ID and action mask are used.
        Rule    rule = new Rule.Key(ACCT, "speed").getDBRecord();
        rule.setActionMask(0x107);

        /* device trigger */
        assertEquals(0L, RuleTrigger.getLastRuleTriggerTime(dev, "speed"));
        assertNotNull(RuleTrigger.setRuleTriggerTime(dev, rule, 1000L));
        assertEquals(1000L, RuleTrigger.getLastRuleTriggerTime(dev, "speed"));
        // The stored trigger carries the rule's action mask.
        assertEquals(0x107, RuleTrigger.getRuleTrigger(dev, "speed").getActionMask());
        // Clearing returns true and the time reads 0 again.
        assertTrue(RuleTrigger.clearRuleTriggerTime(dev, rule));
        assertEquals(0L, RuleTrigger.getLastRuleTriggerTime(dev, "speed"));

        /* account-wide trigger (deviceID ""), kept apart from the device's */
        assertEquals(0L, RuleTrigger.getLastRuleTriggerTime(acct, "speed"));
        RuleTrigger.setRuleTriggerTime(acct, rule, 2000L);
        assertEquals(2000L, RuleTrigger.getLastRuleTriggerTime(acct, "speed"));
        // Setting the account trigger leaves the device's time at 0.
        assertEquals(0L, RuleTrigger.getLastRuleTriggerTime(dev, "speed"));
        assertTrue(RuleTrigger.clearRuleTriggerTime(acct, rule));
        assertEquals(0L, RuleTrigger.getLastRuleTriggerTime(acct, "speed"));
        // Clearing a rule that has no trigger row returns false.
        assertFalse(RuleTrigger.clearRuleTriggerTime(acct, new Rule.Key(ACCT, "other").getDBRecord()));
    }

}
