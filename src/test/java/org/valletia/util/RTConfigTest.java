package org.valletia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
*** The settings rules the programs rest on: settings file, -conf, options over the file,
*** alias keys, bare flags
**/

public class RTConfigTest
{

    @AfterAll
    public static void restore()
    {
        RTConfig.setCommandLineArgs(new String[0]);
    }

    @Test
    public void settingsFileOptionsAliasesAndFlags(@TempDir Path dir)
        throws Exception
    {
        File conf = dir.resolve("other.conf").toFile();
        Files.writeString(conf.toPath(), "# test settings\nsmtp.host = mail.test\nkey=fromFile\ncode=0x10\n");
        assertTrue(RTConfig.setCommandLineArgs(new String[] { "-conf=" + conf, "-key=fromOption", "-list", "-acct=a1" }));
        assertEquals(conf.getAbsoluteFile(), RTConfig.getLoadedConfigFile());
        assertEquals(dir.toFile().getAbsoluteFile(), RTConfig.getLoadedConfigDir());

        assertEquals("mail.test", RTConfig.getString("smtp.host", null));
        assertEquals("fromOption", RTConfig.getString("key", null));       // option over file
        assertEquals(16, RTConfig.getInt("code", 0));
        assertEquals("a1", RTConfig.getString(new String[] { "account", "acct", "a" }, "demo"));
        assertEquals("demo", RTConfig.getString(new String[] { "device", "dev" }, "demo"));
        assertNull(RTConfig.getString("device"));

        // a bare flag reads as "" and as true
        assertTrue(RTConfig.hasProperty("list"));
        assertEquals("", RTConfig.getString("list", null));
        assertTrue(RTConfig.getBoolean(new String[] { "list" }, false));
        assertFalse(RTConfig.getBoolean("create", false));

        // without -conf: $GTS_HOME/conf/default.conf (tests run in the project directory); options replaced
        assertTrue(RTConfig.setCommandLineArgs(new String[0]));
        assertEquals("default.conf", RTConfig.getLoadedConfigFile().getName());
        assertEquals("localhost", RTConfig.getString("smtp.host", null));
        assertFalse(RTConfig.hasProperty("list"));

        // a missing -conf file is reported
        assertFalse(RTConfig.setCommandLineArgs(new String[] { "-conf=" + new File(dir.toFile(), "none.conf") }));
        assertNull(RTConfig.getLoadedConfigFile());
    }

}
