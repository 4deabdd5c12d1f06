package org.valletia.rule.tables;

import static org.junit.jupiter.api.Assertions.*;
import static org.valletia.rule.RuleTestSupport.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
*** The Rule program: create (with its RuleList row), edit from standard input, list, delete
**/
public class RuleTest
{

    @AfterAll
    public static void cleanup()
        throws Exception
    {
        deleteAccount("t_rule");
    }

    @Test
    public void createEditListDelete()
        throws Exception
    {
        makeAccount("t_rule", "a@t.test", false, "d1", "");

        // -create -edit edits the rule just made: fields in order isCronRule, ruleTag, selector, actionMask, ...
        StringBuffer input = new StringBuffer("\n\nspeed > 40\n0x307\n");
        for (int i = 0; i < 20; i++) { input.append("\n"); }
        String out = run(input.toString(), Rule.class, "-account=t_rule", "-rule=Speed", "-create", "-code=0", "-edit");
        assertTrue(out.contains("Created Rule: t_rule/Speed"), out);
        assertEquals("[1|0|speed > 40|775|New Rule [speed]]", query(
            "SELECT CONCAT_WS('|',isActive,isCronRule,selector,actionMask,description) FROM Rule WHERE accountID='t_rule' AND ruleID='speed'").toString());
        assertEquals("[*|0]", query("SELECT CONCAT_WS('|',deviceID,statusCode) FROM RuleList WHERE accountID='t_rule' AND ruleID='speed'").toString());

        // an existing rule is not created again
        out = run(null, Rule.class, "-account=t_rule", "-rule=speed", "-create", "-list");
        assertTrue(out.contains("Rule already exists: t_rule/speed"), out);
        assertTrue(out.contains("Rule          : speed") && out.contains("  Selector    : speed > 40") && out.contains("  ActionMask  : 775"), out);

        // delete takes its RuleList rows along
        out = run(null, Rule.class, "-account=t_rule", "-rule=speed", "-delete");
        assertTrue(out.contains("Rule deleted: t_rule/speed"), out);
        assertEquals(0, query("SELECT ruleID FROM Rule WHERE accountID='t_rule'").size());
        assertEquals(0, query("SELECT ruleID FROM RuleList WHERE accountID='t_rule'").size());
    }

}
