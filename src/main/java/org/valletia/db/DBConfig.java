package org.valletia.db;

import java.io.File;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.DeviceGroup;
import org.valletia.db.tables.Driver;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.Geozone;
import org.valletia.db.tables.Resource;
import org.valletia.db.tables.StatusCode;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBProvider;
import org.valletia.rule.tables.FuelRegister;
import org.valletia.rule.tables.GeoCorridor;
import org.valletia.rule.tables.GeoCorridorList;
import org.valletia.rule.tables.NotifyQueue;
import org.valletia.rule.tables.Rule;
import org.valletia.rule.tables.RuleList;
import org.valletia.rule.tables.RuleTrigger;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** Program start-up: settings, database connection, table factories.
**/

public class DBConfig
{

    // ------------------------------------------------------------------------

    /**
    *** Initializes a program: loads the settings file and the '-key=value' options (see RTConfig),
    *** connects to the database the settings name (db.sql.*), and creates every table factory, so
    *** that each table's parent/child relations are known before a record is deleted.<br>
    *** A database that cannot be reached is logged here; the program's first database call then
    *** fails with a DBException.
    *** @param argv         The program arguments
    *** @param interactive  True when started from the command line (database errors are then also
    ***                     printed to the console)
    **/
    public static void cmdLineInit(String argv[], boolean interactive)
    {

        /* settings file and options */
        RTConfig.setCommandLineArgs(argv);

        /* database */
        DBConnection dbc = null;
        try {
            dbc = DBConnection.getDefaultConnection();
        } catch (DBException dbe) {
            Print.logError("Database not available: " + DBProvider.getDBUri() + " [" + dbe.getCause() + "]");
            if (interactive) {
                Print.sysPrintln("Database not available: " + DBProvider.getDBUri() + " (see bin/setup-db)");
            }
        } finally {
            DBConnection.release(dbc);
        }

        /* table factories (each registers its parent tables) */
        try {
            Account.getFactory();
            Device.getFactory();
            EventData.getFactory();
            User.getFactory();
            DeviceGroup.getFactory();
            Driver.getFactory();
            Geozone.getFactory();
            StatusCode.getFactory();
            Resource.getFactory();
            Rule.getFactory();
            RuleList.getFactory();
            RuleTrigger.getFactory();
            NotifyQueue.getFactory();
            FuelRegister.getFactory();
            GeoCorridor.getFactory();
            GeoCorridorList.getFactory();
        } catch (Throwable th) {
            Print.logException("Unable to create the table factories", th);
        }

    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the installation directory: the GTS_HOME system property or environment variable,
    *** else the working directory
    **/
    public static File get_GTS_HOME()
    {
        return RTConfig.getGTSHome();
    }

    /**
    *** Returns the name, relative to GTS_HOME, of the file holding the DCS authorization keys of
    *** the named rule module (read by EventSelector when its setting is not given)
    **/
    public static String AUTHKEY_DCS_CONF(String ruleArg)
    {
        String name = StringTools.trim(ruleArg);
        return "authkeys_" + (!name.equals("")? name : "dcs") + ".conf";
    }

}
