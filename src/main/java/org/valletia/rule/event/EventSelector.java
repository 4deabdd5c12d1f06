/*
 * Provides the event-rule selector: a lazily created singleton Selector whose private constructor
 * first runs a single-pass chain of checks and then installs the function and identifier map
 * factories. The checks cover the configured service account ID, an HMAC-SHA256 of the Jar holding
 * the class compared with a configured value, and a device count. Failures are recorded in static
 * flags and in one error string. The evaluation overrides read those flags before delegating to
 * Selector, adding multi-second delays and sometimes a false result. The map factories wrap
 * EventData, Account or Device objects, and main is an interactive console tester that builds a
 * sample event from options and evaluates typed selectors or slash-commands.
 */
package org.valletia.rule.event;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.valletia.Version;
import org.valletia.db.AccountRecord;
import org.valletia.db.DBConfig;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.Resource;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.rule.EventRuleAction;
import org.valletia.rule.selector.FunctionHandler;
import org.valletia.rule.selector.FunctionMap;
import org.valletia.rule.selector.FunctionMapFactory;
import org.valletia.rule.selector.IdentifierHandler;
import org.valletia.rule.selector.IdentifierMap;
import org.valletia.rule.selector.IdentifierMapFactory;
import org.valletia.rule.selector.ParserException;
import org.valletia.rule.selector.Selector;
import org.valletia.rule.tables.Rule;
import org.valletia.rule.tables.RuleTrigger;
import org.valletia.util.DateTime;
import org.valletia.util.FileTools;
import org.valletia.util.GeoPoint;
import org.valletia.util.ListTools;
import org.valletia.util.MethodAction;
import org.valletia.util.OSTools;
import org.valletia.util.OrderedSet;
import org.valletia.util.Payload;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

public class EventSelector
    extends Selector
{

    // ------------------------------------------------------------------------

    public  static final String      UTILITY_VERSION                            = "1.3.12";    // Utility Version string (X.X.X)
    /**
     * Base version string shared by getVersion and _getVersion; both append suffixes to it and
     * never change it.
     */
    public  static final String      ENRE_VERSION                               = "1.2.11";    // ENRE version

    /**
     * Starts at 0 and is assigned only by the constructor's device-count step. The evaluation
     * methods compare its bitwise complement with the same constant, so their delay is skipped
     * only when that step stored the complemented value. Zero (count not reached, or a DB error)
     * and the plain constant (count over the limit) both give a complement that differs from the
     * constant.
     */
    private static       long        LIMIT_TEST                                 = 0L;
    /**
     * Count of failed checks. The constructor increments it once per failure, and every delayed
     * evaluation increments it again. Any nonzero value turns on the periodic internal-error log
     * in getInstance and the leading '*' in _getVersion. It also feeds the modulo-3 test that
     * decides whether a shortened delay returns false.
     */
    private static       long        VCHECK                                     = 0L;
    /**
     * Call counter for getInstance's error log. It is post-incremented on each call while VCHECK
     * is nonzero, and the log line is printed when its old value is a multiple of VCHECK_MSGMOD.
     */
    private static       long        VCHECK_MSG                                 = 0L;
    /**
     * Log interval for getInstance. With the default 21 and the constructor's reset of VCHECK_MSG
     * to 19, the counter reads 19 on the first call, 20 on the second and 21 on the third, so the
     * first message appears on the third call and then every 21st call. main lowers it to 2 before
     * the instance exists, so the message prints on the very first call.
     */
    private static       long        VCHECK_MSGMOD                              = 21L;
    /**
     * Null until a check fails, then holds the constructor's error text in the form "code:detail".
     * _getVersion shows the part before the first ':' and main prints the whole text in its
     * header.
     */
    private static       String      VCHECK_ERROR                               = null;
    /**
     * Starts true and is set false only by a blank or mismatched service account ID. A false value
     * makes each evaluation take the second delay.
     */
    private static       boolean     SID_MATCH                                  = true; 
    /**
     * Starts true and is set false by any Jar-path, Jar-read or authentication-value failure. A
     * false value also triggers the second delay in the evaluation methods.
     */
    private static       boolean     HASH_MATCH                                 = true; 
    /**
     * Process-wide flag with no other use in this class apart from its accessors and main's
     * summary line. main sets it from the -cron option, which defaults to true.
     */
    private static       boolean     CronMode                                   = false;

    // ------------------------------------------------------------------------

    public static String getJarAuthString(String mainJar)
    {

        /* extract Jar fullpath */
        if (StringTools.isBlank(mainJar)) {
            // When no path is passed in, the %mainJar property (empty by default) is used unless
            // the class was loaded through a jar: URL. In that case the path taken from the URL
            // replaces it.
            mainJar = RTConfig.getString("%mainJar","");
            // Locates this class's own .class resource so the Jar that served it can be found. The
            // system loader is used when the class has no loader of its own.
            Class clazz = EventSelector.class;
            ClassLoader loader = clazz.getClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            if (loader != null) {
                // The resource name is the class name with dots turned into slashes plus ".class".
                // Under a jar: URL the path looks like
                // "file:/opt/app.jar!/org/valletia/rule/event/EventSelector.class". The Jar path
                // is the text between the "file:" prefix and the '!', here "/opt/app.jar".
                URL mainURL = loader.getResource(clazz.getName().replace('.','/') + ".class");
                if (mainURL != null) {
                    String path = mainURL.getPath();
                    // Only the jar protocol is handled here, compared case-insensitively after
                    // trimming. A file: directory URL leaves mainJar at the property value.
                    if ((path != null) && StringTools.trim(mainURL.getProtocol()).equalsIgnoreCase("jar")) {
                        // Skips the five characters of a leading "file:" (case-insensitive), so a
                        // path without that prefix is kept from index 0.
                        int pos1 = StringTools.startsWithIgnoreCase(path,"file:")? "file:".length() : 0;
                        int pos2 = path.indexOf("!");
                        if (pos2 >= 0) { // this is transient Jar file path
                            mainJar = path.substring(pos1,pos2); // transient Jar fullpath
                        } else { // just strip off the "file:" portion
                            mainJar = path.substring(pos1,path.length()); // Jar fullpath
                        }
                    }
                }
            }
        }

        /* return authentication string */
        long runKeyLong = RTConfig.getLong("RuleFactory.key", 0L) & 0x0000FFFFFFFFFFFFL;
        // Builds one comma-separated line from six fields in fixed order: the service ID literal,
        // the rule name "ruledb", the build stamp, the build number, the low 48 bits of
        // RuleFactory.key, and the Jar path. The key is masked with 0x0000FFFFFFFFFFFF, so a
        // negative or over-wide key keeps only its low 48 bits.
        return "sampleservice"
            + "," + "ruledb"
            + "," + 1381279040L
            + "," + 110L
            + "," + runKeyLong
            + "," + mainJar;

    }

    /**
     * Sets a static value, so the change is seen by every caller in the JVM, not just one
     * selector.
     */
    public static void SetCronMode(boolean cron)
    {
        CronMode = cron;
    }

    public static boolean GetCronMode()
    {
        return CronMode;
    }

    // ------------------------------------------------------------------------

    public  static String getVersion()
    {
        // Same as getVersion(true): the version with its build suffix appended.
        return EventSelector.getVersion(true);
    }

    /**
    *** Returns the Version number for this application
    *** @param incl True to include the build number, false to return only the version number 
    *** @return The version String (ie Major.Minor.Revision)
    **/
    public static String getVersion(boolean incl)
    {
        // With incl true the result is ENRE_VERSION followed by "-L(109)", for example
        // "1.2.11-L(109)". With incl false it is the bare "1.2.11". The addDash flag makes sure
        // only one '-' goes between the version and the first suffix.
        if (incl) {
            StringBuffer sb = new StringBuffer();
            sb.append(EventSelector.ENRE_VERSION);
            boolean addDash = true;
            if (0 == 0) {
                if (addDash) { sb.append("-"); addDash = false; }
                sb.append("L(").append(109L).append(")");
            }
            return sb.toString();
        } else {
            return EventSelector.ENRE_VERSION;
        }
    }

    // ------------------------------------------------------------------------

    private static EventSelector eventSelectorInstance = null;
    /**
     * Creates the single instance on its first call. All the constructor's checks and factory
     * setup therefore run once, at first use, and later calls reuse that result.
     */
    public static void initSingleton()
    {
        // The check-then-assign pair has no locking, so the one-instance guarantee depends on the
        // first call being made before other threads use the class.
        if (eventSelectorInstance == null) {
            eventSelectorInstance = new EventSelector();
        }
    }
    public static EventSelector getInstance()
    {
        // Creating the instance first means the constructor has already set VCHECK before it is
        // tested below.
        EventSelector.initSingleton();
        // Once any check has failed, every call counts toward the periodic log line. Example: with
        // VCHECK_MSGMOD 21 the message appears on calls 3, 24, 45 and so on after the
        // constructor's reset.
        if (VCHECK > 0L) { 
            if ((VCHECK_MSG++ % VCHECK_MSGMOD) == 0L) {
                Print._log(2, -1, "*** Internal error: EX2959-2-" + VCHECK_ERROR + " (contact service provider)");
            }
        }
        return eventSelectorInstance;
    }

    // ------------------------------------------------------------------------

    /* Tracking Server Jar file path */
    public static String getDCSJarFilePath(String ruleArg)
    {

        /* extract GTS etc/config location */
        File etcConfig = RTConfig.getLoadedConfigDir();
        // An empty string tells getMainJarFilePath's callers that no Jar was found. The
        // constructor reports that as error 1120.
        if (etcConfig == null) {
            return "";
        }

        /* check for DCS Jar file */
        File dcsJarFile = new File(etcConfig,"build/lib/" + ruleArg + ".jar");
        if (dcsJarFile == null) {
            return "";
        }
        // Example: with ruleArg "ruledb" the candidate is <configDir>/build/lib/ruledb.jar. Its
        // path is returned only if it exists as a regular file, and "" otherwise.
        if (!dcsJarFile.isFile()) {
            return "";
        }

        /* return dcs jar file path */
        return dcsJarFile.toString();

    }

    // ------------------------------------------------------------------------

    private static String getMainJarFilePath(String ruleArg, Class clz)
    {

        /**
        *** Attempts to locate the Main Jar fullpath based on a class specification
        *** @param ruleArg  The rule identifier
        *** @param clz      The Class used to locate the Jar file containing the class
        *** @return The Jar file path, the DCS Jar file path, or an error code starting with ':'
        **/

        /* extract Jar fullpath */
        Class clazz = (clz != null)? clz : EventSelector.class;
        // Falls back to the system loader for classes loaded by the bootstrap loader. Each failure
        // returns a short code starting with ':' so the constructor can tell an error from a real
        // path.
        ClassLoader loader = clazz.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
            if (loader == null) {
                return ":loader";
            }
        }
        // Same resource lookup as getJarAuthString, but every missing piece (loader, resource,
        // path) gets its own error code instead of a silent fallback.
        URL mainURL = loader.getResource(clazz.getName().replace('.','/') + ".class");
        if (mainURL == null) {
            return ":resource";
        }
        String path = mainURL.getPath();
        if (path == null) {
            return ":path";
        }
        // For a non-jar URL, a file: path ending in the TrackServer or TrackClientPacketHandler
        // class file is redirected to the build/lib Jar lookup by rule name. Any other file: path
        // is logged and reported as ":proto". Other protocols return ":proto" directly.
        String proto = StringTools.trim(mainURL.getProtocol());
        if (!proto.equalsIgnoreCase("jar")) {
            if (proto.equalsIgnoreCase("file")) {
                if (path.endsWith("TrackServer.class")) {
                    return getDCSJarFilePath(ruleArg);
                } else
                if (path.endsWith("TrackClientPacketHandler.class")) {
                    return getDCSJarFilePath(ruleArg);
                } else {
                    Print.logInfo("File: " + path);
                }
            }
            return ":proto";
        }

        /* return Jar file path */
        int pos1 = StringTools.startsWithIgnoreCase(path,"file:")? "file:".length() : 0;
        // Without a '!' the whole path after the optional prefix is returned unchanged. The
        // constructor then rejects it if it does not end in ".jar".
        int pos2 = path.indexOf("!");
        if (pos2 >= 0) {
            // this is transient Jar file path
            return path.substring(pos1,pos2); // Jar fullpath
        } else {
            // just strip off the "file:" portion
            return path.substring(pos1,path.length()); 
        }
        
    }

    // ------------------------------------------------------------------------

    private static byte[] shuffle(byte shufBytes[], Random random)
    {

        /**
        *** Shuffle an array of bytes (in place) using the specified pseudorandom number generator
        *** @param shufBytes  The bytes to shuffle
        *** @param random     The pseudorandom number generator to use
        *** @return The byte[] of shuffled bytes
        **/

        /* shuffle seed values */
        if ((shufBytes != null) && (shufBytes.length > 1) && (random != null)) {
            // Fisher-Yates shuffle in place: each position from the end swaps with a random index
            // from 0 to i inclusive. A Random with a given seed, in a given state, always yields
            // the same permutation, so the constructor's salt and digest order can be reproduced
            // from the key. Null input, one or zero bytes, or a null Random return the array
            // untouched. The returned array is the same object that was passed in.
            int n = shufBytes.length;
            for (int i = n - 1; i > 0; i--) {
                // nextInt(i+1) draws from 0..i. This consumes exactly n-1 values from the Random,
                // which shifts every later draw made from the same generator.
                int j = random.nextInt(i+1);
                if (i != j) {
                    // swap i and j
                    byte x = shufBytes[i];
                    shufBytes[i] = shufBytes[j];
                    shufBytes[j] = x;
                }
            }
        }

        /* return shuffled seed values */
        return shufBytes;

    }

    // ------------------------------------------------------------------------

    private static byte[] readFile(File file)
    {
        // Returns the whole file content, or null when the file is null, missing, not a regular
        // file or fails to read. The constructor treats null and empty the same. The finally block
        // closes the stream on both the success and the IOException paths.
        if ((file != null) && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte fileData[] = FileTools.readStream(fis);
                return fileData;
            } catch (IOException ioe) {
                // ignore
            } finally {
                if (fis != null) { try { fis.close(); } catch (IOException ioe) {/*ignore*/} }
            }
        }
        return null;
    }
    
    // ------------------------------------------------------------------------

    private static byte[] getRandomBytes(int size, Random random)
    {
        // Returns size bytes drawn from random, consuming its state. A zero or negative size, or a
        // null Random, yields an empty array rather than null, so MessageDigest.update and
        // Payload.writeBytes receive no data instead of failing.
        if ((size > 0) && (random != null)) {
            byte rndBuf[] = new byte[size];
            random.nextBytes(rndBuf);
            return rndBuf;
        } else {
            byte rndBuf[] = new byte[0];
            return rndBuf;
        }
    }
    
    // ------------------------------------------------------------------------

    private EventSelector()
    {

        // Collects at most one "code:detail" entry. Every failing step in the loop below appends
        // and then breaks, and the device-count step runs only after all the earlier steps have
        // passed. Codes are 1000 plus a step number, for example 1101 for a blank rule name.
        String errMSG = "";

        /* constants */
        long    buildStamp = 1381279040L;
        // Build number and stamp are mixed into the salt. Changing either changes the expected
        // authentication value.
        long    buildInt   = 110L;
        // Rule name used in property keys, in the DCS Jar file name, as an XOR salt for the key
        // and in the salt bytes.
        String  ruleArg    = "ruledb";
        // Blank when ServiceAccount.ID is unset, which leads to error 1200 below.
        String       sid   = RTConfig.getString("ServiceAccount.ID", "");
        // Expected service ID. It must equal the configured ID for the check below to pass.
        String       orig  = "sampleservice";

        /* validate service account and main Jar authentication */
        do { // single pass, 'break' on first error

            /* rule name defined? */
            if (StringTools.isBlank(ruleArg)) {
                // A blank rule name stops all later checks, although the map factories are still
                // installed after the loop.
                VCHECK++;
                errMSG += (1000 + 101) + ":";
                break;
            }

            /* Service Account specified? */
            if (StringTools.isBlank(sid)) {
                // Missing service ID: records failure 1200 and leaves HASH_MATCH at true, so only
                // the "S" marker appears in _getVersion.
                SID_MATCH = false; 
                VCHECK++;
                errMSG += (1000 + 200) + ":";
                break;
            }

            /* Service Account matches? */
            if (!sid.equals(RTConfig.getString("ServiceAccount.ID", "")) ||
                !sid.equals("sampleservice") ||
                !sid.equals(orig)) {
                // The ID must equal the re-read property, the literal and orig at the same time. A
                // mismatch records "1201:" followed by the configured ID.
                SID_MATCH = false; 
                VCHECK++;
                errMSG += (1000 + 201) + ":" + sid;
                break;
            }

            /* get main Jar file path */
            String mainJarPath = getMainJarFilePath(ruleArg, this.getClass());
            // A blank result, such as an empty DCS Jar lookup, gives "1120:". A ':' code is
            // appended after it, for example "1120::proto" when the class came from a plain
            // directory.
            if (StringTools.isBlank(mainJarPath)) {
                HASH_MATCH = false; 
                VCHECK++;
                errMSG += (1000 + 120) + ":";
                break;
            } else
            if (mainJarPath.startsWith(":")) {
                // The error code from getMainJarFilePath is kept in the message so the failing
                // step (loader, resource, path or protocol) stays visible.
                HASH_MATCH = false; 
                VCHECK++;
                errMSG += (1000 + 120) + ":" + mainJarPath;
                break;
            }

            /* main Jar file path exists? */
            if (!StringTools.endsWithIgnoreCase(mainJarPath,".jar")) { 
                // The path must end in ".jar" (case-insensitive); otherwise code 1305 is recorded
                // with the path.
                HASH_MATCH = false; 
                VCHECK++;
                errMSG += (1000 + 305) + ":" + mainJarPath;
                break;
            } else
            if (!FileTools.isFile(mainJarPath)) { 
                // The path must exist as a regular file; otherwise code 1310 is recorded with the
                // path.
                HASH_MATCH = false; 
                VCHECK++;
                errMSG += (1000 + 310) + ":" + mainJarPath;
                break;
            }

            /* original main Jar file */
            byte mainJarBytes[] = readFile(new File(mainJarPath));
            // The complete Jar content becomes the HMAC message below. Any change to a single byte
            // of the Jar produces a different digest and so fails the comparison.
            if (ListTools.isEmpty(mainJarBytes)) { // null or empty
                HASH_MATCH = false;
                VCHECK++;
                errMSG += (1000 + 320) + ":" + mainJarPath;
                break;
            }

            /* read GTS config file */
            File cfgFile = RTConfig.getLoadedConfigFile();
            // Looks for a sibling file of the loaded configuration file, in the same directory. If
            // no config file was loaded, null is passed and readFile returns null, which gives
            // error 1210.
            byte configBytes[] = readFile((cfgFile != null)? new File(cfgFile.getParentFile(),"GTS_Enterprise") : null); // null if not readable/found
            if (ListTools.isEmpty(configBytes)) { // null or empty, error
                VCHECK++;
                errMSG += (1000 + 210) + ":";
                break;
            }

            /* check Config */
            boolean WITH_CONFIG_AUTH = false; // true==include the GTS_Enterprise file in the HMAC
            RTProperties cfgProps = new RTProperties(new ByteArrayInputStream(configBytes));
            StringBuffer gtsProp = new StringBuffer("GTS.");
            String copyright = cfgProps.getString(gtsProp + "Copyright", "");
            String svcId     = cfgProps.getString(gtsProp + "ServiceID", "");
            cfgProps.getString(gtsProp + "Version", "");
            if (StringTools.isBlank(copyright)) {
                VCHECK++;
                errMSG += (1000 + 220) + ":";
                break;
            }

            /* default key */
            String propKey = "RuleFactory." + ruleArg;
            // Default lookup keys are "RuleFactory.ruledb" for the expected value and
            // "gtsauth:rule.ruledb" for the saved resource. The caller-class step below may switch
            // both to a name-qualified form.
            String rscKey  = "gtsauth:rule." + ruleArg;

            /* attempt to read property value from DCS caller */
            if (OSTools.hasGetCallerClass()) {
                // Walks the call stack from depth 2 until getCallerClass returns null and keeps
                // the last class found, the outermost caller. If that class answers the static
                // DCServerFactory_LoadName call with, for example, "abc", and
                // "RuleFactory.abc.ruledb" is set, both keys switch to the qualified form. Any
                // reflective failure leaves the defaults in place.
                Class  dcc  = null;
                int    clcnt = 2;
                for (;;) {
                    Class clz = OSTools.getCallerClass(clcnt);
                    if (clz == null) { break; }
                    // the outermost caller class is kept
                    dcc = clz;
                    clcnt++;
                }
                if (dcc != null) {
                    try {
                        MethodAction ma = new MethodAction(dcc, "DCServerFactory_LoadName");
                        String dcsName = (String)ma.invoke();
                        String pKey1 = "RuleFactory." + dcsName + "." + ruleArg;
                        if (RTConfig.hasProperty(pKey1)) {
                            Print.logInfo("Changing DCS ruledb property to: " + pKey1);
                            propKey = pKey1;
                            rscKey  = "gtsauth:rule." + dcsName + "." + ruleArg;
                        }
                    } catch (Throwable th) {
                        // ignore
                    }
                }
            }

            /* get property */
            String propVal = StringTools.trim(RTConfig.getString(propKey, ""));

            /* read authkeys file if property not set */
            if (StringTools.isBlank(propVal)) {
                // When the property is blank, the same key is read from an authkeys file under the
                // home directory. The rule-specific name from DBConfig.AUTHKEY_DCS_CONF is tried
                // first, then "authkeys.conf". If neither file exists, propVal stays blank.
                File gtsHome = DBConfig.get_GTS_HOME();
                if (gtsHome != null) {
                    File authkeysFile = new File(gtsHome,DBConfig.AUTHKEY_DCS_CONF(ruleArg));
                    if (!authkeysFile.isFile()){
                        authkeysFile = new File(gtsHome,"authkeys.conf"); // possible old name
                    }
                    if (authkeysFile.isFile()) {
                        propVal = StringTools.trim((new RTProperties(authkeysFile)).getString(propKey,""));
                    }
                }
            }

            /* Generate GTS Key authentication string */
            try {

                // key (48 bits)
                long runKeyLong = RTConfig.getLong("RuleFactory.key", 0L) & 0x0000FFFFFFFFFFFFL;

                // xor key with rule name
                BigInteger biKey  = BigInteger.valueOf(runKeyLong);
                // The bytes of "ruledb" form a positive 48-bit BigInteger that is XORed with the
                // masked key. longValue keeps the low 64 bits, and both Random seeds are then
                // masked back to 48 bits.
                BigInteger biSalt = new BigInteger(ruleArg.getBytes());
                biKey = biKey.xor(biSalt);
                long runKeyXor = biKey.longValue();

                // Random
                Random rand1 = new Random(runKeyXor & 0x0000FFFFFFFFFFFFL);
                // rand2 is seeded from half the XORed key and is used only to shuffle the copy
                // saved as a resource. rand1 drives the salt branch, every random-byte insertion
                // and both shuffles. Reordering or adding any draw from rand1 changes the expected
                // value for every existing key.
                Random rand2 = new Random((runKeyXor / 2L) & 0x0000FFFFFFFFFFFFL);

                /* salt values */
                byte saltBytes[];

                /* either an MD5 digest (16 bytes) or a 160-byte payload */
                if (rand1.nextBoolean()) {
                    
                    /* MD5 */
                    MessageDigest md = MessageDigest.getInstance("MD5");

                    // - insert 0-7 random bytes
                    md.update(getRandomBytes(rand1.nextInt(8), rand1)); 

                    // - insert build number
                    md.update(String.valueOf(buildInt).getBytes()); 

                    // - insert 0-7 random bytes
                    md.update(getRandomBytes(rand1.nextInt(8), rand1)); 

                    // - insert build time
                    md.update(String.valueOf(buildStamp).getBytes()); 

                    // - insert 0-7 random bytes
                    md.update(getRandomBytes(rand1.nextInt(8), rand1)); 

                    // - insert ruleName
                    md.update(ruleArg.getBytes()); 

                    // - insert 0-7 random bytes
                    md.update(getRandomBytes(rand1.nextInt(8), rand1)); 

                    // - insert ServiceID
                    md.update(sid.getBytes()); // ServiceID

                    // - insert 0-7 random bytes
                    md.update(getRandomBytes(rand1.nextInt(8), rand1)); 

                    // - insert Copyright String
                    md.update(copyright.getBytes()); 

                    // - insert ServiceID
                    md.update(svcId.getBytes()); 
                    
                    // - insert 0-7 random bytes
                    md.update(getRandomBytes(rand1.nextInt(8), rand1)); 

                    // final salt
                    byte digest[] = md.digest(); 
                    // This branch yields a 16-byte MD5 salt. The other branch builds a 160-byte
                    // payload: the fixed fields are written first and then topped up with random
                    // bytes equal to 160 minus the bytes already written.
                    saltBytes = digest;

                } else {

                    /* Payload */
                    Payload payload = new Payload();

                    // - insert 4 random bytes
                    payload.writeBytes(getRandomBytes(4, rand1)); 

                    // - insert build number
                    payload.writeULong(buildInt, 4, false); 

                    // - insert build time
                    payload.writeULong(buildStamp, 8); 

                    // - insert ruleName
                    payload.writeString(ruleArg, 20, true); 

                    // - insert ServiceID
                    payload.writeString(sid, 20, true); 

                    // - insert Copyright String
                    payload.writeString(copyright, 80, true); 

                    // - insert ServiceID
                    payload.writeString(svcId, 20, true); 

                    // - pad to 160 bytes with random bytes
                    payload.writeBytes(getRandomBytes(20*8 - payload.getSize(), rand1)); 

                    // final salt
                    saltBytes = payload.getBytes();

                }

                /* shuffle salt */
                saltBytes = shuffle(saltBytes, rand1);

                // init HMAC on salt
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(saltBytes, mac.getAlgorithm()));

                if (WITH_CONFIG_AUTH) {
                    mac.update(configBytes);
                }

                // unique key
                byte digest[] = mac.doFinal(mainJarBytes);

                // shuffle digest
                byte authBytes[] = shuffle(digest, rand1);

                // authentication String
                BigInteger bigInt = new BigInteger(1,authBytes);
                // The 32-byte digest, shuffled again by rand1, is read as an unsigned number and
                // printed in hex. Leading zero nibbles are dropped, so the string can be shorter
                // than 64 characters. The comparison with the configured value ignores case.
                String bigIntStr = bigInt.toString(16);
                // The check passes when the hex matches the configured value, or when the
                // configured value starts with "<sid>,ruledb,<buildStamp>". Otherwise one of the
                // two failure branches below runs.
                if (!bigIntStr.equalsIgnoreCase(propVal) &&
                    !propVal.startsWith(sid + "," + ruleArg + "," + buildStamp)) {
                    // authString match failure
                    if (StringTools.isBlank(propVal)) {
                        // No value configured: records 1330 with the property name and stores the
                        // rand2-shuffled digest as a binary global resource under rscKey. shuffle
                        // permutes authBytes in place, which is harmless here because the loop
                        // breaks straight after.
                        HASH_MATCH = false; 
                        VCHECK++;
                        errMSG += (1000 + 330) + ":" + "RuleFactory." + ruleArg;
                        // save RTProperties resource
                        Resource.setGlobalResourceValue(rscKey, "binary", "", shuffle(authBytes,rand2));
                        break;
                    } else {
                        // A value was configured but does not match: records 1350 with the service
                        // ID, rule name, build stamp, build number, masked key and Jar path, then
                        // saves the rand2-shuffled digest like the blank case.
                        HASH_MATCH = false; 
                        VCHECK++;
                        errMSG += (1000 + 350) + ":" + sid + "," + ruleArg + "," + buildStamp + "," + buildInt + "," + runKeyLong + "," + mainJarPath;
                        // save RTProperties resource
                        Resource.setGlobalResourceValue(rscKey, "binary", "", shuffle(authBytes,rand2));
                        break;
                    }
                }

            } catch (Throwable th) {
                // Reached when any step of the digest chain throws, for example an unavailable
                // algorithm or a failed resource write. The prefix rule still lets the check pass.
                // Otherwise a blank value gives 1330 and a non-blank one gives 1390.
                if (!propVal.startsWith(sid + "," + ruleArg + "," + buildStamp)) {
                    if (StringTools.isBlank(propVal)) {
                        HASH_MATCH = false; 
                        VCHECK++;
                        errMSG += (1000 + 330) + ":" + "RuleFactory." + ruleArg;
                        break;
                    } else {
                        HASH_MATCH = false; 
                        VCHECK++;
                        errMSG += (1000 + 390) + ":";
                        break;
                    }
                }
            }

            /* import restriction (disabled) */
            boolean exp = false;

            /* database limit */
            if (exp) {
                VCHECK++;
                errMSG += (1000 + 500) + ":";
            } else
            try {
                // Counts all Device rows. More than 118 records "1400:<count>" and stores the
                // plain constant. 118 or fewer stores its complement, the only value that lets
                // evaluations skip the first delay. A DBException records 1490 with its message
                // and leaves LIMIT_TEST at 0.
                long numDev = DBRecord.getRecordCount(Device.getFactory());
                if (numDev > 118L) {
                    VCHECK++;
                    errMSG += (1000 + 400) + ":" + numDev;
                    LIMIT_TEST =  1562587685504633840L;
                } else {
                    LIMIT_TEST = ~1562587685504633840L;
                }
            } catch (DBException dbe) {
                VCHECK++;
                errMSG += (1000 + 490) + ":" + dbe.getMessage();
            }

        } while (false);

        /* standard functions */
        {
            // Runs whether or not the checks passed, because the loop is left with break, not
            // return. A configured class name is handed to MethodAction, and the object it returns
            // must be an EventFunctionMapFactory. Any failure, including a wrong type, logs the
            // exception and installs the default factory.
            String fmfClassName = RTConfig.getString("EventFunctionMapFactory.class");
            if (!StringTools.isBlank(fmfClassName)) {
                try {
                    MethodAction ma = new MethodAction(fmfClassName);
                    EventFunctionMapFactory fmf = (EventFunctionMapFactory)ma.invoke();
                    this.setFunctionMapFactory(fmf);
                } catch (Throwable t) {
                    Print.logException("Unable to instantiate '" + fmfClassName + "'", t);
                    this.setFunctionMapFactory(new EventFunctionMapFactory());
                }
            } else {
                this.setFunctionMapFactory(new EventFunctionMapFactory());
            }
        }

        /* standard identifiers */
        {
            // Mirrors the function factory setup: the configured identifier factory class, with
            // the default EventIdentifierMapFactory on any failure or when no class is named.
            String imfClassName = RTConfig.getString("EventIdentifierMapFactory.class");
            if (!StringTools.isBlank(imfClassName)) {
                try {
                    MethodAction ma = new MethodAction(imfClassName);
                    EventIdentifierMapFactory imf = (EventIdentifierMapFactory)ma.invoke();
                    this.setIdentifierMapFactory(imf);
                } catch (Throwable t) {
                    Print.logException("Unable to instantiate '" + imfClassName + "'", t);
                    this.setIdentifierMapFactory(new EventIdentifierMapFactory());
                }
            } else {
                this.setIdentifierMapFactory(new EventIdentifierMapFactory());
            }
        }

        /* syntax event */
        this.syntaxCheckEventData = null;

        /* display errors */
        if (VCHECK > 0L) {
            // Saves the error text and sets VCHECK_MSG to VCHECK_MSGMOD-2. With the default of 21
            // it becomes 19, so getInstance first logs on its third call. When main has set the
            // interval to 2, it becomes 0 and the log appears on the first call.
            VCHECK_ERROR = errMSG;
            VCHECK_MSG = VCHECK_MSGMOD - 2L;
        }
    
    }

    // ------------------------------------------------------------------------

    public  String _getVersion()
    {
        // Builds a status version string from the check flags. Example: if the Jar could not be
        // read, VCHECK_ERROR is "1320:/x.jar" and the result is "*1.2.11-H1320-L(109)". A service
        // ID mismatch gives "*1.2.11-S-L(109)". A clean run gives "1.2.11-L(109)". addDash ensures
        // only the first suffix is preceded by '-'.
        String ver = EventSelector.ENRE_VERSION;
        boolean addDash = false;
        StringBuffer verSB = new StringBuffer();
        if (VCHECK > 0L) {
            verSB.append("*");
        }
        verSB.append(ver);
        if (!HASH_MATCH) {
            if (!addDash) { verSB.append("-"); addDash = true; }
            verSB.append("H");
            // Requires a ':' after at least one character. A null or colon-leading error string
            // adds only "H" with no code.
            int p = (VCHECK_ERROR != null)? VCHECK_ERROR.indexOf(":") : -1;
            if (p > 0) {
                verSB.append(VCHECK_ERROR.substring(0,p));
            }
        } 
        if (!SID_MATCH) {
            if (!addDash) { verSB.append("-"); addDash = true; }
            verSB.append("S");
        } 
        if (0 == 0) {
            if (!addDash) { verSB.append("-"); addDash = true; }
            verSB.append("L(").append(109L).append(")");
        }
        return verSB.toString();
    }

    // ------------------------------------------------------------------------

    /**
    *** Creates a new FunctionMap for this EventSelector instance
    *** @param sparseSize  Passed to the EventFunctionMap constructor
    *** @param obj         The EventData/Account/Device object (may be null)
    *** @param sparse      Passed to the EventFunctionMap constructor
    *** @return The new FunctionMap instance, or null if the object type is not supported.
    **/
    @Override
    public FunctionMap newFunctionMap(int sparseSize, Object obj, boolean sparse)
    {
        // Picks the EventFunctionMap constructor by runtime type, and all three share this
        // selector's function factory. A null object is cast to EventData so a constructor can be
        // chosen. Any other type logs its class name and returns null, which callers must handle.
        FunctionMapFactory fmf = this.getFunctionMapFactory();
        if (obj instanceof EventData) {
            return new EventFunctionMap(fmf, sparseSize, (EventData)obj, sparse);
        } else
        if (obj instanceof Account) {
            return new EventFunctionMap(fmf, sparseSize, (Account)obj, sparse);
        } else
        if (obj instanceof Device) {
            return new EventFunctionMap(fmf, sparseSize, (Device)obj, sparse);
        } else
        if (obj == null) {
            return new EventFunctionMap(fmf, sparseSize, (EventData)null, sparse);
        } else {
            Print.logError("Object must be one of type EventData/Account/Device! [found " + StringTools.className(obj) + "]");
            return null;
        }
    }

    /**
    *** Gets the list of function names registered with this EventSelector
    **/
    public List<String> getFunctionNames()
    {
        // The handlers are copied into an OrderedSet and sorted with a null comparator. Only the
        // first name of each handler is kept, and handlers with no names are skipped. A new Vector
        // is returned, so callers may modify it without touching the factory.
        FunctionMapFactory fmf = this.getFunctionMapFactory();
        OrderedSet<FunctionHandler> fset = new OrderedSet(fmf.getFunctions(),true);
        List<String> nameList = new Vector<String>();
        for (FunctionHandler ftn : (List<FunctionHandler>)(List)ListTools.sort(fset,null)) {
            String n[] = ftn.getNames();
            if (!ListTools.isEmpty(n)) {
                nameList.add(n[0]);
            }
        }
        return nameList;
    }

    /**
    *** Gets the specified function by name.
    *** @param name  The name of the function to retrieve
    *** @return The function instance if found, or null if not found.
    **/
    public FunctionHandler getFunction(String name)
    {
        // A blank or null name returns null without asking the factory.
        if (!StringTools.isBlank(name)) {
            FunctionMapFactory fmf = this.getFunctionMapFactory();
            return fmf.getFunction(name);
        } else {
            return null;
        }
    }

    /**
    *** Adds an EventFunctionHandler instance to this EventSelector's FunctionMapFactory
    *** @param ftn  The EventFunctionHandler instance to add.
    *** @return The value returned by the FunctionMapFactory
    **/
    public int addFunction(EventFunctionHandler ftn)
    {
        // Registers the handler with the factory held by the singleton. That same factory is
        // passed to every map made later by newFunctionMap.
        FunctionMapFactory fmf = this.getFunctionMapFactory();
        return fmf.addFunction(ftn);
    }

    // ------------------------------------------------------------------------

    /**
    *** Creates a new IdentifierMap for this EventSelector instance
    *** @param obj  The object for which the identifiers value are being referenced.
    *** @return The new IdentifierMap instance.
    **/
    @Override
    public IdentifierMap newIdentifierMap(Object obj)
    {
        // Same type dispatch as newFunctionMap, using the identifier factory. Null gets an
        // EventData-typed map and unsupported types get null plus an error log.
        IdentifierMapFactory imf = this.getIdentifierMapFactory();
        if (obj instanceof EventData) {
            return new EventIdentifierMap(imf, (EventData)obj);
        } else
        if (obj instanceof Account) {
            return new EventIdentifierMap(imf, (Account)obj);
        } else
        if (obj instanceof Device) {
            return new EventIdentifierMap(imf, (Device)obj);
        } else
        if (obj == null) {
            return new EventIdentifierMap(imf, (EventData)null);
        } else {
            Print.logError("Object must be one of type EventData/Account/Device! [found " + StringTools.className(obj) + "]");
            return null;
        }
    }

    /**
    *** Gets the list of identifier names registered with this EventSelector
    **/
    public List<String> getIdentifierNames()
    {
        // Sorted first names of the registered identifier handlers, in a new Vector, built the
        // same way as getFunctionNames.
        IdentifierMapFactory imf = this.getIdentifierMapFactory();
        OrderedSet<IdentifierHandler> iset = new OrderedSet(imf.getIdentifiers(),true);
        List<String> nameList = new Vector<String>();
        for (IdentifierHandler idh : (List<IdentifierHandler>)(List)ListTools.sort(iset,null)) {
            String n[] = idh.getNames();
            if (!ListTools.isEmpty(n)) {
                nameList.add(n[0]);
            }
        }
        return nameList;
    }

    /**
    *** Gets the specified identifier by name.
    *** @param name  The name of the identifier to retrieve
    *** @return The identifier instance if found, or null if not found.
    **/
    public IdentifierHandler getIdentifier(String name)
    {
        // Blank names short-circuit to null; otherwise the identifier factory's own lookup decides
        // the result.
        if (!StringTools.isBlank(name)) {
            IdentifierMapFactory imf = this.getIdentifierMapFactory();
            return imf.getIdentifier(name);
        } else {
            return null;
        }
    }

    /**
    *** Adds an EventIdentifierHandler instance to this EventSelector's IdentifierMapFactory
    *** @param idh  The EventIdentifierHandler instance to add.
    *** @return The value returned by the IdentifierMapFactory
    **/
    public int addIdentifier(EventIdentifierHandler idh)
    {
        // Adds the handler to the factory shared with every later newIdentifierMap result and
        // returns the factory's own return value.
        IdentifierMapFactory imf = this.getIdentifierMapFactory();
        return imf.addIdentifier(idh);
    }

    // ------------------------------------------------------------------------

    /**
    *** Checks the syntax of the specified selector String
    *** @param selector  The selector String to syntax check
    *** @return True if the selector String contains valid syntax.
    **/
    @Override
    public boolean checkSyntax(String selector)
    {
        // Checks syntax against syntaxCheckEventData. That field is set to null at construction
        // and assigned nowhere else in this class. If the check fails, the selector is evaluated
        // once more only to capture and log the ParserException. That run goes through the
        // overridden getResult(int,...), so its delays apply too. The method returns false whether
        // or not the re-run throws.
        Object chkObj = this.getSyntaxCheckObject();
        if (super.checkSyntax(selector,chkObj)) {
            return true;
        }
        try {
            super.getResult(-1, selector, chkObj); // may throw ParserException
        } catch (ParserException pe) {
            // report the parse error
            Print.logError("Selector: " + pe);
            Print.logException("Selector: " + selector, pe);
        }
        return false;
    }

    /**
     * Object used for the one-argument checkSyntax. It is set to null in the constructor.
     */
    private EventData syntaxCheckEventData = null;
    private Object getSyntaxCheckObject()
    {
        return this.syntaxCheckEventData;
    }

    // ------------------------------------------------------------------------

    /**
    *** Common run-time selector result
    *** @param selector  The selector to execute
    *** @param obj  The Object associated with the selector (Account/Device/EventData)
    *** @return The result value
    **/
    @Override
    public Object getResultValue(String selector, Object obj)
        throws ParserException
    {
        // First delay, governed by LIMIT_TEST. Each pass increments VCHECK and sleeps about 5
        // seconds. If the sleep throws, the result is LONG_FALSE. If it ends early (under 5000 ms)
        // and VCHECK is then a multiple of 3, the result is also LONG_FALSE. A full sleep
        // continues normally.
        if (~LIMIT_TEST != 1562587685504633840L) {
            VCHECK++;
            long t00 = System.currentTimeMillis();
            try {
                Thread.sleep(5017L);
            } catch (Throwable sle) {
                return FunctionHandler.LONG_FALSE;
            }
            long dt = System.currentTimeMillis() - t00;
            if (dt < 5000L) {
                if ((VCHECK % 3L) == 0L) {
                    return FunctionHandler.LONG_FALSE;
                }
            }
        }
        // Second delay, taken when either the service ID or the Jar check failed. It sleeps about
        // 7.2 seconds, with the same interrupt and modulo-3 rules as the first. Both delays can
        // add up on a single call.
        if (!SID_MATCH || !HASH_MATCH) {
            VCHECK++;
            long t00 = System.currentTimeMillis();
            try {
                Thread.sleep(7187L);
            } catch (Throwable sle) {
                return FunctionHandler.LONG_FALSE;
            }
            long dt = System.currentTimeMillis() - t00;
            if (dt < 5000L) {
                if ((VCHECK % 3L) == 0L) {
                    return FunctionHandler.LONG_FALSE;
                }
            }
        }
        // After any delays, evaluation is left to Selector.
        return super.getResultValue(selector, obj);
    }
    
    /**
    *** Common run-time selector result
    *** @param selector  The selector to execute
    *** @param obj  The Object associated with the selector (Account/Device/EventData)
    *** @return The return value as a Selector.Result instance (use `.getValue()' to return the 
    *** same type as would be returned if `getResultValue' were called.
    **/
    @Override
    public Selector.Result getResult(String selector, Object obj)
        throws ParserException
    {
        // Same two delays as getResultValue but with slightly different sleep lengths. Every early
        // exit returns RESULT_FALSE instead of LONG_FALSE.
        if (~LIMIT_TEST != 1562587685504633840L) {
            VCHECK++;
            long t00 = System.currentTimeMillis();
            try {
                Thread.sleep(5021L);
            } catch (Throwable sle) {
                return Selector.RESULT_FALSE;
            }
            long dt = System.currentTimeMillis() - t00;
            if (dt < 5000L) {
                if ((VCHECK % 3L) == 0L) {
                    return Selector.RESULT_FALSE;
                }
            }
        }
        // Each delayed call raises VCHECK again, so the getInstance log keeps firing and the
        // modulo-3 outcome shifts from call to call.
        if (!SID_MATCH || !HASH_MATCH) {
            VCHECK++;
            long t00 = System.currentTimeMillis();
            try {
                Thread.sleep(7053L);
            } catch (Throwable sle) {
                return Selector.RESULT_FALSE;
            }
            long dt = System.currentTimeMillis() - t00;
            if (dt < 5000L) {
                if ((VCHECK % 3L) == 0L) {
                    return Selector.RESULT_FALSE;
                }
            }
        }
        // Passes straight to Selector once both gates are passed.
        return super.getResult(selector, obj);
    }
    
    /**
    *** Common run-time selector result
    *** @param db  Passed through to the Selector result evaluation
    *** @param selector  The selector to execute
    *** @param obj  The Object associated with the selector (Account/Device/EventData)
    *** @return The return value as a Selector.Result instance (use `.getValue()' to return the 
    *** same type as would be returned if `getResultValue' were called.
    **/
    @Override
    public Selector.Result getResult(int db, String selector, Object obj)
        throws ParserException
    {
        // Variant with the extra int argument that main, checkSyntax and the rule helpers use. The
        // sleep lengths differ, but the LIMIT_TEST and flag tests are the same as in the other two
        // overrides.
        if (~LIMIT_TEST != 1562587685504633840L) {
            VCHECK++;
            long t00 = System.currentTimeMillis();
            try {
                Thread.sleep(5027L);
            } catch (Throwable sle) {
                return Selector.RESULT_FALSE;
            }
            long dt = System.currentTimeMillis() - t00;
            if (dt < 5000L) {
                if ((VCHECK % 3L) == 0L) {
                    return Selector.RESULT_FALSE;
                }
            }
        }
        // Roughly a six-second wait when either check flag is false.
        if (!SID_MATCH || !HASH_MATCH) {
            VCHECK++;
            long t00 = System.currentTimeMillis();
            try {
                Thread.sleep(6073L);
            } catch (Throwable sle) {
                return Selector.RESULT_FALSE;
            }
            long dt = System.currentTimeMillis() - t00;
            if (dt < 5000L) {
                if ((VCHECK % 3L) == 0L) {
                    return Selector.RESULT_FALSE;
                }
            }
        }
        // The int argument is passed to Selector unchanged.
        return super.getResult(db, selector, obj);
    }

    // ------------------------------------------------------------------------

    /**
    *** Common run-time selector result for an Account rule
    *** @param dp        Passed through to the Selector result evaluation
    *** @param account   The Account owning the rule
    *** @param ruleID    The ID of the rule to retrieve
    *** @param event     The EventData object
    **/
    public Selector.Result getAccountRuleResult(int dp, Account account, String ruleID, EventData event)
        throws ParserException, DBException
    {
    
        /* get Rule */
        Rule rule = Rule.getRule(account, ruleID);
        // A missing rule is an error and throws a ParserException, while an inactive rule is only
        // logged and treated as no match. A match runs through this class's getResult override, so
        // the delays apply. The event is evaluated when given, otherwise the account.
        if (rule == null) {
            String acctId = (account != null)? account.getAccountID() : "?";
            throw new ParserException("Rule not found: " + ruleID);
        } else
        if (!rule.isActive()) {
            String acctId = (account != null)? account.getAccountID() : "?";
            Print.logWarn("Rule not active: " + acctId + "/" + ruleID);
            return Selector.RESULT_FALSE;
        }
        
        /* result */
        return this.getResult(dp, rule.getSelector(), (event != null)? event : account);
        
    }

    /**
    *** Common run-time selector result for a SystemAdmin rule
    *** @param dp       Passed through to the Selector result evaluation
    *** @param ruleID   The Rule ID for which to return the result
    *** @param event    The EventData associated with the rule
    *** @return The return value as a Selector.Result instance
    **/
    public Selector.Result getSysAdminRuleResult(int dp, String ruleID, EventData event)
        throws ParserException, DBException
    {
    
        /* Get SystemAdmin account */
        String acctId = AccountRecord.getSystemAdminAccountID();
        // Rules for this path belong to the system-admin account. A blank admin ID throws before
        // any rule lookup.
        if (StringTools.isBlank(acctId)) {
            throw new ParserException("No SystemAdmin account to retrieve Rule: " + ruleID);
        }
        
        /* get Rule */
        Rule rule = Rule.getRule(acctId, ruleID);
        // Missing rule throws with "<account>/<rule>". An inactive rule logs a warning and returns
        // RESULT_FALSE, as in the account variant.
        if (rule == null) {
            throw new ParserException("Rule not found: " + acctId + "/" + ruleID);
        } else
        if (!rule.isActive()) {
            Print.logWarn("Rule not active: " + acctId + "/" + ruleID);
            return Selector.RESULT_FALSE;
        }
        
        /* result */
        return this.getResult(dp, rule.getSelector(), (event != null)? event : null);
        
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    private static final String ARG_HELP[]      = new String[] { "help"                         , "h"   };
    /**
     * Each array holds the accepted option names for one setting and is passed whole to the
     * RTConfig lookups in main.
     */
    private static final String ARG_LIST[]      = new String[] { "list"                         };
    private static final String ARG_ACCOUNT[]   = new String[] { "account"      , "acct", "a"  };
    private static final String ARG_USER[]      = new String[] { "user"         , "usr" , "u"  };
    private static final String ARG_DEVICE[]    = new String[] { "device"       , "dev" , "d"  };
    private static final String ARG_TIMESTAMP[] = new String[] { "timestamp"    , "time", "ts" };
    private static final String ARG_CODE[]      = new String[] { "statusCode"   , "code", "sc" };
    private static final String ARG_GPS[]       = new String[] { "geoPoint"     , "gps" , "gp" };
    private static final String ARG_KPH[]       = new String[] { "kph"          , "speed"      };
    private static final String ARG_MPH[]       = new String[] { "mph"                         };
    private static final String ARG_ODOM[]      = new String[] { "odometer"     , "odom", "od" };
    private static final String ARG_THERMAL[]   = new String[] { "thermo"       , "temp", "tp" };
    private static final String ARG_CRON[]      = new String[] { "cron"         };

    // ------------------------------------------------------------------------

    private static void usage()
    {
        // Prints the option list and exits with status 1. Every error path in main that calls it
        // therefore ends the program there.
        String clsname = EventSelector.class.getName();
        Print.sysPrintln("");
        Print.sysPrintln("Usage:");
        Print.sysPrintln("  java ... " + clsname + " -help");
        Print.sysPrintln("  java ... " + clsname + " -list");
        Print.sysPrintln("  java ... " + clsname + " {options}");
        Print.sysPrintln("Options:");
        Print.sysPrintln("  -help               This help");
        Print.sysPrintln("  -list               List all available functions/identifiers");
        Print.sysPrintln("  -account=<id>       Acount ID which owns Device/Event");
        Print.sysPrintln("  -device=<id>        Device ID which owns Event");
        Print.sysPrintln("  -timestamp=<code>   Timestamp");
        Print.sysPrintln("  -code=<code>        Status Code ('0' to leave EventData null)");
        Print.sysPrintln("  -gps=<lat>/<lon>    GPS Location");
        Print.sysPrintln("  -mph=<speedMPH>     Speed in MPH");
        Print.sysPrintln("  -kph=<speedKPH>     Speed in KM/H");
        Print.sysPrintln("  -odom=<odometerKM>  Odometer in KM");
        Print.sysPrintln("  -temp=<C>,<C>,...   Comma separated list of temperatures");
        Print.sysPrintln("  -cron=<mode>        Set 'Cron' mode true/false [default true]");
        Print.sysPrintln("");
        System.exit(1);
    }

    private static void listFunctions(EventSelector sel, int idWidth, String indent, String idPrefix)
    {
        // Lists sorted function handlers whose first name starts with idPrefix; a blank prefix
        // lists all. The first column is the usage text, or the comma-joined names when usage is
        // blank, padded to idWidth. The description follows on its own line with a double indent.
        Print.sysPrintln("Functions:");
        FunctionMapFactory fmf = sel.getFunctionMapFactory();
        OrderedSet<FunctionHandler> fset = new OrderedSet(fmf.getFunctions(),true);
        for (FunctionHandler fth : (List<FunctionHandler>)(List)ListTools.sort(fset,null)) {
            String fid[] = fth.getNames();
            if (StringTools.isBlank(idPrefix) || fid[0].startsWith(idPrefix)) {
                String usage = fth.getUsage();
                String desc  = fth.getDescription();
                StringBuffer sb = new StringBuffer(indent);
                if (!StringTools.isBlank(usage)) {
                    sb.append(StringTools.leftAlign(usage,idWidth));
                } else {
                    sb.append(StringTools.leftAlign(StringTools.join(fth.getNames(),","),idWidth)); 
                }
                Print.sysPrintln(sb.toString());
                Print.sysPrintln(indent + indent + desc);
            }
        }
    }

    private static void listIdentifiers(EventSelector sel, int idWidth, String indent, String idPrefix)
    {
        // Same layout as listFunctions, but the first column is always the comma-joined identifier
        // names, since identifier handlers have no usage text here.
        Print.sysPrintln("Identifiers:");
        IdentifierMapFactory imf = sel.getIdentifierMapFactory();
        OrderedSet<IdentifierHandler> iset = new OrderedSet(imf.getIdentifiers(),true);
        for (IdentifierHandler idh : (List<IdentifierHandler>)(List)ListTools.sort(iset,null)) {
            String id[] = idh.getNames();
            if (StringTools.isBlank(idPrefix) || id[0].startsWith(idPrefix)) {
                String desc = idh.getDescription();
                StringBuffer sb = new StringBuffer(indent);
                sb.append(StringTools.leftAlign(StringTools.join(id,","),idWidth));
                Print.sysPrintln(sb.toString());
                Print.sysPrintln(indent + indent + desc);
            }
        }
    }

    // ------------------------------------------------------------------------

    public static void main(String arg[])
    {
        // Loads the command-line arguments first, so every RTConfig lookup below sees the options.
        DBConfig.cmdLineInit(arg,true);
        RTConfig.setBoolean("log.include.frame", true);
        final int     wdth = 25;
        final String ident = "    ";
        // Set before getInstance runs the constructor, so the constructor resets VCHECK_MSG to 0
        // and any check failure is logged on the first getInstance call.
        VCHECK_MSGMOD = 2L;

        /* help */
        if (RTConfig.hasProperty(ARG_HELP)) {
            usage();
        }

        /* cron flag */
        EventSelector.SetCronMode(RTConfig.getBoolean(ARG_CRON, true));

        /* get EventSelector instance */
        EventSelector sel = EventSelector.getInstance();

        /* list identifiers/functions */
        if (RTConfig.hasProperty(ARG_LIST)) {
            Print.sysPrintln("");
            Print.sysPrintln("Function Usage Legend:");
            Print.sysPrintln("    (...)  = Function argument list, '()' is optional if function has no arguments");
            Print.sysPrintln("    [...]  = Optional specification");
            Print.sysPrintln("    {...}  = Mandatory specification set (one of the items must be specified)");
            Print.sysPrintln("    |      = Indicates alternative specifications");
            Print.sysPrintln("");
            listFunctions(sel, wdth, ident, null);
            Print.sysPrintln("");
            listIdentifiers(sel, wdth, ident, null);
            Print.sysPrintln("");
            System.exit(0);
        }

        /* AccountID */
        String acctId = RTConfig.getString(ARG_ACCOUNT,"demo");
        if (StringTools.isBlank(acctId)) {
            Print.sysPrintln("");
            Print.sysPrintln("ERROR: Account-ID not specified.");
            usage();
        }
        try {
            if (!Account.exists(acctId)) {
                Print.sysPrintln("");
                Print.sysPrintln("ERROR: Account-ID does not exist: " + acctId);
                usage();
            }
        } catch (DBException dbe) {
            Print.logException("Error checking Account existance: " + acctId, dbe);
            System.exit(99);
        }

        /* UserID */
        String userId = RTConfig.getString(ARG_USER,"");
        // A user ID is optional. It is checked only when given, and a database error exits with
        // 99.
        try {
            if (!StringTools.isBlank(userId) && !User.exists(acctId,userId)) {
                Print.sysPrintln("");
                Print.sysPrintln("ERROR: User-ID does not exist: " + acctId+"/"+userId);
                usage();
            }
        } catch (DBException dbe) {
            Print.logException("Error checking User existance: " + acctId+"/"+userId, dbe);
            System.exit(99);
        }

        /* DeviceID */
        String devId = RTConfig.getString(ARG_DEVICE,"");
        // With the demo account and no device given, the "demo" device is used. Passing "NONE"
        // runs with no device, and therefore no EventData is built.
        if (StringTools.isBlank(devId) && acctId.equals("demo")) {
            devId = "demo";
        }
        if (devId.equals("NONE")) {
            devId = "";
        } else
        if (!StringTools.isBlank(devId)) {
            try {
                if (StringTools.isBlank(devId)) {
                    Print.sysPrintln("");
                    Print.sysPrintln("ERROR: Device-ID not specified.");
                    usage();
                }
                if (!Device.exists(acctId,devId)) {
                    Print.sysPrintln("");
                    Print.sysPrintln("ERROR: Device-ID does not exist: " + acctId + "/" + devId);
                    usage();
                }
            } catch (DBException dbe) {
                Print.logException("Error checking Device existance: " + acctId+"/"+devId, dbe);
                System.exit(99);
            }
        }

        /* timestamp */
        long timestamp = DateTime.getCurrentTimeSec();
        // An unparsable timestamp only prints a message, and the current time is kept.
        if (RTConfig.hasProperty(ARG_TIMESTAMP)) {
            String timestampStr = RTConfig.getString(ARG_TIMESTAMP, null);
            try {
                timestamp = DateTime.parseArgumentDate(timestampStr, null/*current*/, false).getTimeSec();
            } catch (DateTime.DateParseException dpe) {
                Print.sysPrintln("Invalid Time format: " + timestampStr);
            }
        }

        /* status code */
        int statusCode = RTConfig.getInt(ARG_CODE,0xF020);

        /* geoPoint */
        String gpStr = RTConfig.getString(ARG_GPS,"37.784/-142.399");
        // The default location is used when -gps is absent. An invalid value goes to usage and
        // exits.
        GeoPoint geoPoint = new GeoPoint(gpStr);
        if (!geoPoint.isValid()) {
            Print.sysPrintln("");
            Print.sysPrintln("ERROR: Specified GeoPoint is not valid: " + gpStr);
            usage();
        }

        /* speed */
        double kph = 0.0;
        // -kph takes priority over -mph. Miles are converted with 1.609344, so 60 mph becomes
        // 96.56064 km/h.
        if (RTConfig.hasProperty(ARG_KPH)) {
            kph = RTConfig.getDouble(ARG_KPH,0.0);
        } else
        if (RTConfig.hasProperty(ARG_MPH)) {
            kph = RTConfig.getDouble(ARG_MPH,0.0) * 1.609344;
        }

        /* odometer */
        double odomKM = RTConfig.getDouble(ARG_ODOM,0.0);

        /* temperatures C */
        double tempC[] = RTConfig.getDoubleArray(ARG_THERMAL, null);

        /* Utility Version */
        String UTIL_VERSION = EventSelector.UTILITY_VERSION;
        // Only used for the header's tool version line, where it is also formatted as a date.
        long    UTIL_BUILD  = 1381279040L;
        String  BUILD_DATE  = (new DateTime(UTIL_BUILD)).toString();

        /* ENRE Version */
        String ENRE_VERSION = sel._getVersion() + 
            ((VCHECK_ERROR!=null)?(" [" + VCHECK_ERROR + "]") : "");

        /* header */
        Print.sysPrintln("-------------------------------------------------------------------------------");
        Print.sysPrintln("Rule Evaluation Testing Utility");
        Print.sysPrintln("Copyright 2007-2013, Sample Vendor Ltd.");
        Print.sysPrintln("Service ID  : sampleservice");
        Print.sysPrintln("Tool Version: " + UTIL_VERSION + ", " + UTIL_BUILD + " [" + BUILD_DATE  + "]");
        Print.sysPrintln("ENRE Version: " + ENRE_VERSION);
        Print.sysPrintln("GTS  Version: " + Version.getVersion()); // Global GTS Version
        Print.sysPrintln("(subject to licensing terms/conditions which accompany this software product)");
        Print.sysPrintln("-------------------------------------------------------------------------------");

        Account            account = null;
        User               user    = null;
        Device             device  = null;
        EventData          event   = null;
        TimeZone           tmz     = null;
        
        /* load/initialize account/device/event */
        boolean reloadDevice = true;
        // Both reload flags start on, so the account and device are refreshed from the database
        // before each command until /reload turns them off.
        boolean reloadAccount = true;
        try {
        
            /* get account/device/event */
            account = Account.getAccount(acctId);
            // User and device are loaded only when their IDs are non-blank. Otherwise they stay
            // null, and later steps choose their fallbacks from that.
            user    = (!StringTools.isBlank(userId))? User.getUser(account, userId) : null;
            device  = (!StringTools.isBlank(devId) )? Device.getDevice(account, devId) : null;

            /* timezone */
            tmz = (account != null)? DateTime.getTimeZone(account.getTimeZone()) : DateTime.getGMTTimeZone();

            /* event */
            if ((statusCode != 0) && (timestamp > 0L)) {
                // An in-memory EventData is built only when the status code is non-zero, the
                // timestamp is positive and a device is loaded. Position, speed, odometer, account
                // and device are then set on it.
                if (device != null) {
                    EventData.Key eventKey = new EventData.Key(acctId, devId, timestamp, statusCode);
                    EventData rcd = eventKey.getDBRecord();
                    rcd.setGeoPoint(geoPoint);
                    rcd.setSpeedKPH(kph);
                    rcd.setOdometerKM(odomKM);
                    rcd.setAccount(account);
                    rcd.setDevice(device);
                    // Fakes the motion state for rules that use it. Example: at timestamp T with
                    // speed 0 the device is marked stopped at T minus 23 minutes with no start
                    // time. With speed above 0 it is marked started at T minus 56 minutes with no
                    // stop time.
                    long lastMoveMins = 56L; // minutes since start of movement
                    if (kph <= 0.0) {
                        // current SpeedKPH<=0, device stopped 23 minutes ago
                        long statusTime = timestamp - DateTime.MinuteSeconds(23L);
                        Print.logInfo("Setting Device as STOPPED");
                        device.setLastStartTime(0L);
                        device.setLastStopTime(statusTime);
                    } else {
                        // current SpeedKPH>0, device started moving 56 minutes ago
                        long statusTime = timestamp - DateTime.MinuteSeconds(lastMoveMins);
                        Print.logInfo("Setting Device as MOVING");
                        device.setLastStartTime(statusTime);
                        device.setLastStopTime(0L);
                    }
                    // Each -temp value goes to the thermo slot with the same index, in the order
                    // the values were given.
                    if (!ListTools.isEmpty(tempC)) {
                        for (int t = 0; t < tempC.length; t++) {
                            rcd.setThermoAverage(t, tempC[t]);
                        }
                    }
                    rcd.setDriverMessage("Hello World");
                    rcd.setDriverID("smith");
                    event = rcd;
                } else {
                    event = null;
                }
            } else {
                event = null;
            }
            // Attaches the optional user, possibly null, as the account's current user for later
            // evaluation and message text.
            account.setCurrentUser(user);

        } catch (DBException dbe) {
            Print.sysPrintln("Unable to load Account/Device/EventData");
            Print.sysPrintln("AccountID : " + acctId);
            Print.sysPrintln("DeviceID  : " + devId);
            Print.sysPrintln("-------------------------------------------------------------------------------");
            dbe.printStackTrace();
            Print.sysPrintln("-------------------------------------------------------------------------------");
            System.exit(99);
        }

        /* current defaults summary */
        GeoPoint prevGP = (device != null)? device.getLastValidLocation() : GeoPoint.INVALID_GEOPOINT;
        Print.sysPrintln("Default Attributes:");
        Print.sysPrintln("  CronMode  : " + GetCronMode());
        Print.sysPrintln("  Account   : " + account);
        Print.sysPrintln("  User      : " + user);
        Print.sysPrintln("  Device    : " + device);
        Print.sysPrintln("  EventData : " + event);
        Print.sysPrintln("  Timestamp : " + timestamp + " [" + new DateTime(timestamp, tmz) + "]");
        Print.sysPrintln("  StatusCode: " + StatusCodes.GetHex(statusCode) + " [" + StatusCodes.GetDescription(statusCode,null) + "]");
        Print.sysPrintln("  GeoPoint  : " + geoPoint);
        Print.sysPrintln("  Prev GP   : " + prevGP);
        Print.sysPrintln("  Speed     : " + kph + " km/h");
        Print.sysPrintln("  Odometer  : " + odomKM + " km");
        Print.sysPrintln("  Temp C    : " + StringTools.join(tempC,","));
        Print.sysPrintln("-------------------------------------------------------------------------------");

        /* standard command mode */
        {
            // Printed at start and after each /help. It does not mention /quit, /ftncheck, /get or
            // /reload, which the loop also accepts.
            String helpStr = 
                 "Special commands: (prefixed with '/' character\n" +
                 "  exit                      Exit this command-line utility\n" +
                 "  /exit                     Exit this command-line utility\n" +
                 "  /list    [<partialID>]    List of identifiers beginning with partial name\n" +
                 "  /list    $[<partialFTN>]  List of functions beginning with partial name\n" +
                 "  /syntax  <selector>       syntax check specified selector\n" +
                 "  /rule    <ruleID>         execute selector for specified rule-id\n" +
                 "  /exerule <ruleID>         execute selector and action for specified rule-id\n" +
                 "  /message <text>           display message with replaced ${..} vars\n" +
                 "  /set     <field>=<value>  set EventData field to value\n" +
                 "  /help    <identifier>     <identifier> help information\n" +
                 "  /help    $<function>      $<function> help information" + 
                 "";
            Print.sysPrintln(helpStr);
            Print.sysPrintln("------------------------------------------------------------------------------");
            BufferedReader reader = null;
            final String exitCmd    = "/exit";
            final String quitCmd    = "/quit";
            final String listCmd    = "/list";
            final String helpCmd    = "/help";
            final String synCmd     = "/syntax";
            final String ftnCheckCmd= "/ftncheck";
            final String ruleCmd    = "/rule";
            final String exeRuleCmd = "/exerule";
            final String msgCmd     = "/message";
            final String msgCmd2    = "/msg";
            final String setCmd     = "/set";
            final String getCmd     = "/get";
            final String reloadCmd  = "/reload";
            // Used only by the ParserException handler, to suggest a missing '/' when a failed
            // line contains a command word.
            final String cmdList[]  = new String[] {
                exitCmd, quitCmd, listCmd, helpCmd, synCmd, ftnCheckCmd, 
                ruleCmd, exeRuleCmd, msgCmd, msgCmd2, setCmd, getCmd, reloadCmd
            };
            try {
                // Reads one line per prompt until end of input or an exit/quit word, with or
                // without '/', ignoring case. Blank lines just prompt again.
                reader = new BufferedReader(new InputStreamReader(System.in));
                for (;;) {
                    Print.sysPrint("Expression> ");
                    String line = "";
                    try {
                        String input = reader.readLine();
                        if (input == null) {
                            // means end-of-file in redirection
                            break;
                        }
                        line = input.trim();
                        if (line.equalsIgnoreCase("exit") || line.equalsIgnoreCase(exitCmd) || 
                            line.equalsIgnoreCase("quit") || line.equalsIgnoreCase(quitCmd)    ) {
                            break;
                        }
                        if (StringTools.isBlank(line)) {
                            continue;
                        }
                        // Runs before every command. The reload would wipe the fake start and stop
                        // times set earlier, so they are saved and restored around it. Values
                        // changed with /set on Device or Account are lost at the next command
                        // unless reloading has been turned off.
                        if (device == null) {
                            Print.logWarn("Device is null");
                        } else
                        if (reloadDevice) {
                            long lastStart = device.getLastStartTime();
                            long lastStop  = device.getLastStopTime();
                            device.reload();
                            device.setLastStartTime(lastStart);
                            device.setLastStopTime(lastStop);
                        }
                        if (account == null) {
                            Print.logWarn("Account is null");
                        } else
                        if (reloadAccount) {
                            account.reload();
                        }
                        // Sets both flags to the parsed argument. If parseBoolean cannot read it,
                        // the current device flag is used as the default. The new value takes
                        // effect from the next command.
                        if (line.startsWith(reloadCmd)) {
                            boolean flg = StringTools.parseBoolean(line.substring(reloadCmd.length()).trim(), reloadDevice);
                            reloadAccount = flg;
                            reloadDevice  = flg;
                            Print.sysPrintln("Account/Device reload is " + (flg?"ON":"OFF"));
                            continue;
                        }
                        // Example: "/set Device.speedKPH=20" splits at the first '=' and then at
                        // the first '.' of the field part. With no '.', the table is EventData. A
                        // line starting with '=' is rejected. Unknown tables and fields are
                        // reported, primary-key fields are refused, and the value is parsed by the
                        // field's own type.
                        if (line.startsWith(setCmd)) {
                            String fv = line.substring(setCmd.length()).trim();
                            int EQ_ = fv.indexOf("=");
                            if (EQ_ <= 0) {
                                Print.sysPrintln("Invalid FIELD=VALUE specification.");
                                continue;
                            }
                            String tableName = "EventData";
                            String fldName   = fv.substring(0,EQ_).trim(); // may start with table name
                            String valStr    = fv.substring(EQ_+1).trim();
                            int _pos         = fldName.indexOf(".");
                            if (_pos >= 0) {
                                tableName = fldName.substring(0,_pos).trim();
                                fldName   = fldName.substring(_pos+1).trim();
                            }
                            DBRecord rcd = null;
                            if (tableName.equalsIgnoreCase("EventData") || StringTools.isBlank(tableName)) {
                                rcd = event;
                            } else
                            if (tableName.equalsIgnoreCase("Device")) {
                                rcd = device;
                            } else
                            if (tableName.equalsIgnoreCase("Account")) {
                                rcd = account;
                            } else {
                                Print.sysPrintln("'/set' not supported for table: " + tableName);
                                continue;
                            }
                            DBFactory fact = DBRecord.getFactory(rcd);
                            DBField fld = (fact != null)? fact.getField(fldName) : null;
                            if (fld == null) {
                                Print.sysPrintln("Field not found: "+tableName+"."+fldName);
                                continue;
                            }
                            if (fld.isPrimaryKey()) {
                                Print.sysPrintln("'/set' cannot be used on a primary key field: "+tableName+"."+fldName);
                                continue;
                            }
                            rcd.setValue(fldName, fld.parseStringValue(valStr));
                            Print.sysPrintln("Set '"+tableName+"."+fldName+"': " + rcd.getValue(fldName));
                            continue;
                        }
                        // Any "=value" part is dropped so that a /set line can be reused. The
                        // table and field are then resolved exactly as for /set.
                        if (line.startsWith(getCmd)) {
                            String fv = line.substring(getCmd.length()).trim();
                            int   EQ_ = fv.indexOf("=");
                            if (EQ_ >= 0) {
                                fv = fv.substring(0,EQ_).trim();
                            }
                            String tableName = "EventData";
                            String fldName   = fv; // may start with table name
                            int _pos = fldName.indexOf(".");
                            if (_pos >= 0) {
                                tableName = fldName.substring(0,_pos).trim();
                                fldName   = fldName.substring(_pos+1).trim();
                            }
                            DBRecord rcd = null;
                            if (tableName.equalsIgnoreCase("EventData") || StringTools.isBlank(tableName)) {
                                rcd = event;
                            } else
                            if (tableName.equalsIgnoreCase("Device")) {
                                rcd = device;
                            } else
                            if (tableName.equalsIgnoreCase("Account")) {
                                rcd = account;
                            } else {
                                Print.sysPrintln("'/get' not supported for table: " + tableName);
                                continue;
                            }
                            DBFactory fact = DBRecord.getFactory(rcd);
                            DBField fld = (fact != null)? fact.getField(fldName) : null;
                            if (fld == null) {
                                Print.sysPrintln("Field not found: "+tableName+"."+fldName);
                                continue;
                            }
                            Object val = rcd.getValue(fldName);
                            Print.sysPrintln("Get '"+tableName+"."+fldName+"': " + val);
                            continue;
                        }
                        // A prefix starting with "$" lists functions and anything else lists
                        // identifiers. A bare "/list" therefore lists all identifiers and no
                        // functions.
                        if (line.startsWith(listCmd)) {
                            String partID = line.substring(listCmd.length()).trim();
                            Print.sysPrintln("------------------------------------------------------------------------------");
                            if (partID.startsWith("$")) {
                                listFunctions(sel, wdth, ident, partID);
                            } else {
                                listIdentifiers(sel, wdth, ident, partID);
                            }
                            Print.sysPrintln("------------------------------------------------------------------------------");
                            Print.sysPrintln("");
                            continue;
                        }
                        // "$name" looks up a function, and any other non-blank argument looks up
                        // an identifier. The full help text is printed after the lookup in either
                        // case.
                        if (line.startsWith(helpCmd)) {
                            String idf = line.substring(helpCmd.length()).trim();
                            if (idf.startsWith("$")) {
                                Print.sysPrintln("------------------------------------------------------------------------------");
                                FunctionHandler ftn = sel.getFunction(idf);
                                if (ftn != null) {
                                    Print.sysPrintln(ftn.getUsage());
                                    Print.sysPrintln(ftn.getDescription());
                                } else {
                                    Print.sysPrintln("Function not found: " + idf);
                                }
                            } else 
                            if (!StringTools.isBlank(idf)) {
                                Print.sysPrintln("------------------------------------------------------------------------------");
                                IdentifierHandler idh = sel.getIdentifier(idf);
                                if (idh != null) {
                                    Print.sysPrintln(idh.getDescription());
                                } else {
                                    Print.sysPrintln("Identifier not found: " + idf);
                                }
                            }
                            Print.sysPrintln("------------------------------------------------------------------------------");
                            Print.sysPrintln(helpStr);
                            Print.sysPrintln("------------------------------------------------------------------------------");
                            Print.sysPrintln("");
                            continue;
                        }
                        // Uses the inherited two-argument check with the event, or the account
                        // when there is no event, instead of the null object the one-argument
                        // override uses.
                        if (line.startsWith(synCmd)) {
                            String expr = line.substring(synCmd.length()).trim();
                            Print.sysPrintln("------------------------------------------------------------------------------");
                            boolean ok = sel.checkSyntax(expr, (event!=null)? event : account);
                            Print.sysPrintln(" ==> syntax: " + (ok?"Valid":"Invalid"));
                            Print.sysPrintln("------------------------------------------------------------------------------");
                            Print.sysPrintln("");
                            continue;
                        }
                        // Smoke-tests every registered function. Each handler is cast to
                        // EventFunctionHandler, and one call text is built per allowed argument
                        // count, with a sample value for each declared type. Example: one String
                        // argument gives name("demo"). typeList is read by argument position, so
                        // it must have at least as many entries as the largest count.
                        if (line.startsWith(ftnCheckCmd)) {
                            Object obj = (event!=null)? event : account;
                            for (FunctionHandler fth : sel.getFunctionMapFactory().getFunctions()) {
                                EventFunctionHandler efth = (EventFunctionHandler)fth;
                                String fn[] = efth.getNames();
                                EventFunctionHandler.ArgCk argCk = efth.getArgCheck();
                                if (argCk == null) {
                                    Print.sysPrintln(fn[0] + " : ArgCk is null ...");
                                    Print.sysPrintln("");
                                } else {
                                    int     countList[] = argCk.getArgCounts();
                                    Class   typeList[]  = argCk.getArgTypes();
                                    String  expr        = fn[0];
                                    for (int c = 0; c < countList.length; c++) {
                                        // first try with quoted Object args, then retry unquoted
                                        for (int t = 0; t < 2; t++) {
                                            StringBuffer sb = new StringBuffer();
                                            sb.append(expr);
                                            sb.append("(");
                                            int count = countList[c];
                                            for (int a = 0; a < count; a++) {
                                                if (a > 0) { sb.append(","); }
                                                Class argTyp = typeList[a];
                                                if (argTyp.equals(String.class)) {
                                                    sb.append("\"demo\"");
                                                } else if (argTyp.equals(Object.class)) {
                                                    // An Object argument is first tried quoted as a
                                                    // string and then, on the retry, as a bare number.
                                                    // The break after a successful run skips the retry.
                                                    sb.append((t == 0)? "\"1\"" : "1"); // 'Object' is used for String & Number
                                                } else if (argTyp.equals(Double.class)) {
                                                    sb.append("0.0");
                                                } else if (argTyp.equals(Long.class)) {
                                                    sb.append("1");
                                                } else if (argTyp.equals(Boolean.class)) {
                                                    sb.append("1");
                                                } else {
                                                    Print.logError("Unrecognized type: " + StringTools.className(argTyp));
                                                }
                                            }
                                            sb.append(")");
                                            String ftnExpr = sb.toString();
                                            boolean ok = sel.checkSyntax(ftnExpr, obj);
                                            String msg = "   " + StringTools.leftAlign(ftnExpr,22) + " ==> ";
                                            if (t > 0) {
                                                msg += "(retry) ";
                                            }
                                            if (ok) {
                                                try {
                                                    Selector sel2 = EventSelector.getInstance();
                                                    sel2.getResult(0, ftnExpr, obj);
                                                    Print.sysPrintln(msg + "OK");
                                                    break;
                                                } catch (ParserException pe) {
                                                    Print.sysPrintln(msg + pe.getMessage());
                                                }
                                            } else {
                                                Print.sysPrintln(msg + "Invalid Syntax");
                                            }
                                        }
                                    }
                                }
                            }
                            Print.sysPrintln("");
                            continue;
                        }
                        // "/message" is checked first. Text after either prefix has its ${...}
                        // variables filled from the current account, device and event, with the
                        // remaining four constructor arguments null.
                        if (line.startsWith(msgCmd) || line.startsWith(msgCmd2)) {
                            String msgTxt = line.startsWith(msgCmd)? line.substring(msgCmd.length()).trim() :
                                                                     line.substring(msgCmd2.length()).trim();
                            EventRuleAction.EventDataText eventDT = new EventRuleAction.EventDataText(account, device, event, null, null, null, null);
                            String msg = eventDT.toString(msgTxt);
                            Print.sysPrintln("Message: " + msg);
                            Print.sysPrintln("");
                            continue;
                        }
                        // line is selector
                        Rule rule = null;
                        boolean doAction = false;
                        // "/rule id" evaluates the rule's selector and "/exerule id" also runs its
                        // actions. Both need an account. An optional second word replaces the
                        // rule's canned actions on the loaded copy only. The typed line is
                        // replaced with the rule's selector, so the result output shows the
                        // selector.
                        if (line.startsWith(ruleCmd) || line.startsWith(exeRuleCmd)) {
                            if (account == null) {
                                Print.sysPrintln("Account not specified (required for RuleID specification)");
                                Print.sysPrintln("");
                                continue;
                            }
                            String p[] = null;
                            if (line.startsWith(ruleCmd)) {
                                p = StringTools.split(line.substring(ruleCmd.length()).trim(),' ');
                            } else if (line.startsWith(exeRuleCmd)) {
                                p = StringTools.split(line.substring(exeRuleCmd.length()).trim(),' ');
                                doAction = true;
                            }
                            String ruleID  = (p.length >= 1)? p[0] : null;
                            if (StringTools.isBlank(ruleID)) {
                                Print.sysPrintln("RuleID not specified");
                                Print.sysPrintln("");
                                continue;
                            }
                            String cannedActions = (p.length >= 2)? p[1] : null;
                            try {
                                rule = Rule.getRule(account, ruleID);
                                if (rule == null) {
                                    Print.sysPrintln("RuleID does not exist: " + ruleID);
                                    Print.sysPrintln("");
                                    continue;
                                }
                                if (!StringTools.isBlank(cannedActions)) {
                                    rule.setCannedActions(cannedActions);
                                }
                            } catch (DBException dbe) {
                                Print.sysPrintln("Unable to retrieve Rule: " + dbe);
                                Print.sysPrintln("");
                                continue;
                            }
                            line = rule.getSelector();
                        }
                        // Evaluates against the most specific object available: event, then
                        // device, then account, otherwise null.
                        Object   obj = (event   != null)? event :
                                       (device  != null)? device  :
                                       (account != null)? account :
                                       null;
                        // Fetches the singleton each time, so with the interval of 2 set above,
                        // failed checks are logged on every other evaluation.
                        Selector.Result rslt = EventSelector.getInstance().getResult(0, line, obj);
                        Object result = rslt.getValue();
                        String  clzNm = StringTools.className(result);
                        // Shortens core class names for display, so "java.lang.Long" prints as
                        // "Long".
                        if (clzNm.startsWith("java.lang.")) { clzNm = clzNm.substring("java.lang.".length()); }
                        Print.sysPrintln(" ==> object  : " + StringTools.className(obj));
                        Print.sysPrintln(" ==> selector: " + line);
                        Print.sysPrintln(" ==> value   : " + result);
                        Print.sysPrintln(" ==> type    : " + clzNm);
                        Print.sysPrintln(" ==> match   : " + rslt.isMatch());
                        // Trigger bookkeeping only happens for /rule and /exerule. On a match, the
                        // trigger time is updated only when the rule's minimum notify interval has
                        // passed for the event's device, the device or the account. Otherwise
                        // actions are skipped. On no match the trigger is cleared for the same
                        // object.
                        if (rule != null) {
                            Print.sysPrintln("");
                            if (rslt.isMatch()) {
                                boolean execAction = true;
                                if (event != null) {
                                    if (rule.elapsedMinimumNotifyAge(event.getDevice())) {
                                        Print.sysPrintln("Updating RuleTrigger for Device/Rule ...");
                                        RuleTrigger.setRuleTriggerTime(event.getDevice(), rule, -1L);
                                    } else {
                                        Print.sysPrintln("Skipping rule actions due to recent trigger ...\n");
                                        execAction = false;
                                    }
                                } else 
                                if (device != null) {
                                    if (rule.elapsedMinimumNotifyAge(device)) {
                                        Print.sysPrintln("Updating RuleTrigger for Device/Rule ...");
                                        RuleTrigger.setRuleTriggerTime(device, rule, -1L);
                                    } else {
                                        Print.sysPrintln("Skipping rule actions due to recent trigger ...\n");
                                        execAction = false;
                                    }
                                } else 
                                if (account != null) {
                                    if (rule.elapsedMinimumNotifyAge(account)) {
                                        Print.sysPrintln("Updating RuleTrigger for Account/Rule ...");
                                        RuleTrigger.setRuleTriggerTime(account, rule, -1L);
                                    } else {
                                        Print.sysPrintln("Skipping rule actions due to recent trigger ...\n");
                                        execAction = false;
                                    }
                                } else {
                                    Print.sysPrintln("Skipping rule actions due to unknown object type ...\n");
                                    execAction = false;
                                }
                                // Actions run only for /exerule, after the notify check allowed
                                // them, and only when an event exists. The device's other changed
                                // event fields are then updated.
                                if (execAction && doAction) {
                                    if (event != null) {
                                        String cAct = StringTools.trim(rule.getCannedActions());
                                        String tStr = (rule != null)? 
                                            "[0x"+StringTools.toHexString(rule.getActionMask(),24)+"] "+EventRuleAction.GetActionMaskDescription(rule.getActionMask()) : 
                                            "default";
                                        Print.sysPrintln("-----------------------------------------------------");
                                        if (!StringTools.isBlank(cAct)) {
                                            Print.sysPrintln("Executing Rule Actions: actionMask="+tStr+" [CRA "+cAct+"]");
                                        } else {
                                            Print.sysPrintln("Executing Rule Actions: actionMask="+tStr);
                                        }
                                        EventRuleAction._debugSendNotification(event, rule); // test output
                                        if (device != null) {
                                            device.updateOtherChangedEventFields();
                                        }
                                    } else {
                                        Print.sysPrintln("Unable to execute Rule Action: event is null");
                                    }
                                }
                            } else {
                                if (event != null) {
                                    Print.sysPrintln("Clearing RuleTrigger for Device/Rule ...\n");
                                    RuleTrigger.clearRuleTriggerTime(event.getDevice(), rule);
                                } else 
                                if (device != null) {
                                    Print.sysPrintln("Clearing RuleTrigger for Device/Rule ...\n");
                                    RuleTrigger.clearRuleTriggerTime(device, rule);
                                } else 
                                if (account != null) {
                                    Print.sysPrintln("Clearing RuleTrigger for Account/Rule ...\n");
                                    RuleTrigger.clearRuleTriggerTime(account, rule);
                                }
                            }
                        }
                        Print.sysPrintln("");
                    } catch (ParserException pe) {
                        // Prints the parse error. If the line contains any command word without
                        // its leading '/', for example "list x", a hint is printed once.
                        Print.sysPrintln(" ERROR: " + pe.getMessage());
                        for (String c : cmdList) {
                            if (line.indexOf(c.substring(1)) >= 0) {
                                Print.sysPrintln(" -- Missing prefixing '/'?");
                                break;
                            }
                        }
                        Print.sysPrintln("");
                        continue;
                    }
                }
                Print.sysPrintln("");
                Print.sysPrintln("... exit ...");
                Print.sysPrintln("");
                // The loop is left only by end of input or an exit word, which ends the program
                // with status 0. Any other exception escaping the loop prints a stack trace and
                // main returns.
                System.exit(0);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

    }

}
