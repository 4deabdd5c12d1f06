/*
 * Builds account t_rl with devices d1 and d2 and five rules that share one selector. It then
 * drives the RuleList program through add, exists, device-rule listing and remove. A second test
 * checks which rule IDs getRulesForDevice returns for a device and status code when rows use the
 * '*' device and code 0. The account is removed after all tests.
 */
package org.valletia.rule.tables;

import static org.junit.jupiter.api.Assertions.*;
import static org.valletia.rule.RuleTestSupport.*;

import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.valletia.db.DBConfig;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;

/**
*** The RuleList program and the lookup of the rules that apply to a device and status code
**/
public class RuleListTest
{

    @BeforeAll
    public static void init()
        throws Exception
    {
        DBConfig.cmdLineInit(new String[0], false);
        makeAccount("t_rl", "a@t.test", false, "d1", "");
        // d2 gets only its key columns, which is enough for it to be looked up as a device.
        sql("INSERT INTO Device (accountID, deviceID) VALUES ('t_rl','d2')");
        for (String r : new String[] { "speed", "any", "mine", "other", "start" }) {
            makeRule("t_rl", r, false, "speed > 40", 0x107, 0L, true);
        }
    }

    @AfterAll
    public static void cleanup()
        throws Exception
    {
        deleteAccount("t_rl");
    }

    @Test
    public void addExistsDevRulesListRemove()
        throws Exception
    {
        // Code 61472 is echoed as 0xF020[Location], and the group shows as '-'.
        String out = run(null, RuleList.class, "-account=t_rl", "-device=d1", "-code=61472", "-rule=speed", "-add");
        assertTrue(out.contains("Added RuleList entry: t_rl/d1/-/0xF020[Location]/speed"), out);
        assertEquals("[d1|-|61472]", query("SELECT CONCAT_WS('|',deviceID,groupID,statusCode) FROM RuleList WHERE accountID='t_rl'").toString());

        out = run(null, RuleList.class, "-account=t_rl", "-device=d1", "-code=61472", "-rule=speed", "-exists");
        assertTrue(out.contains("RuleList Key found: "), out);
        // only the key parts given take part: code and rule unset match any row of the device
        out = run(null, RuleList.class, "-account=t_rl", "-device=d1", "-exists");
        assertTrue(out.contains("RuleList Key found: t_rl/d1"), out);

        out = run(null, RuleList.class, "-account=t_rl", "-device=d1", "-code=61472", "-devRules", "-list");
        assertTrue(out.contains("Account/Device/StatusCode: t_rl/d1/61472") && out.contains("Rule          : speed"), out);
        assertTrue(out.contains("  DeviceID  : d1") && out.contains("  StatusCode: 61472") && out.contains("  RuleID    : speed"), out);

        // an unknown status code is refused
        out = run(null, RuleList.class, "-account=t_rl", "-device=d1", "-code=12345", "-rule=speed", "-add");
        assertEquals(1, query("SELECT ruleID FROM RuleList WHERE accountID='t_rl'").size(), out);

        out = run(null, RuleList.class, "-account=t_rl", "-device=d1", "-code=61472", "-rule=speed", "-remove");
        assertEquals(0, query("SELECT ruleID FROM RuleList WHERE accountID='t_rl'").size(), out);
    }

    @Test
    public void rulesForDeviceMatchWildcardDeviceAndAllCodes()
        throws Exception
    {
        // Replaces all rows: 'any' for device '*' with code 0, 'mine' for d1 at 61472, 'other' for
        // d2 with code 0, and 'start' for d1 at 61713.
        sql("DELETE FROM RuleList WHERE accountID='t_rl'",
            "INSERT INTO RuleList (accountID, deviceID, groupID, statusCode, ruleID) VALUES " +
            "('t_rl','*','-',0,'any'), ('t_rl','d1','-',61472,'mine'), ('t_rl','d2','-',0,'other'), ('t_rl','d1','-',61713,'start')");
        Account acct = Account.getAccount("t_rl");
        Device d1 = Device.getDevice(acct, "d1"), d2 = Device.getDevice(acct, "d2");
        // For d1 at 0xF020, the wildcard-device row with code 0 matches as well as d1's own 61472
        // row. 'start' (61713) and d2's 'other' do not; a TreeSet sorts the IDs so the text is
        // fixed.
        assertEquals("[any, mine]" , new TreeSet<String>(RuleList.getRulesForDevice(d1, 0xF020)).toString());
        // Asking for code 0 returns only the code-0 row, so 'mine' at 61472 drops out.
        assertEquals("[any]"       , new TreeSet<String>(RuleList.getRulesForDevice(d1, 0)).toString());
        assertEquals("[any, other]", new TreeSet<String>(RuleList.getRulesForDevice(d2, 0xF020)).toString());
        // Clears the rows so the other test starts with an empty RuleList.
        sql("DELETE FROM RuleList WHERE accountID='t_rl'");
    }

}
