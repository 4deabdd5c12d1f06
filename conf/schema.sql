-- Schema of the rules engine (MariaDB). Column names are the DBField names of the table classes.
-- Loaded by bin/setup-db:  mysql valletia < conf/schema.sql
-- Times are epoch seconds; fuel levels are fractions 0.0..1.0.

-- ---------------------------------------------------------------------------------------------
-- tracking tables (org.valletia.db.tables)

CREATE TABLE IF NOT EXISTS Account (
    accountID              VARCHAR(32)   NOT NULL,
    isActive               TINYINT(1)    NOT NULL DEFAULT 1,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    displayName            VARCHAR(40)   NOT NULL DEFAULT '',
    notifyEmail            VARCHAR(255)  NOT NULL DEFAULT '',
    smsEnabled             TINYINT(1)    NOT NULL DEFAULT 0,
    privateLabelName       VARCHAR(32)   NOT NULL DEFAULT '',
    timeZone               VARCHAR(40)   NOT NULL DEFAULT '',
    dateFormat             VARCHAR(32)   NOT NULL DEFAULT '',
    timeFormat             VARCHAR(32)   NOT NULL DEFAULT '',
    totalPingCount         SMALLINT UNSIGNED NOT NULL DEFAULT 0,
    expirationTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    passwdChangeTime       INT UNSIGNED  NOT NULL DEFAULT 0,
    passwdExpireInterval   INT UNSIGNED  NOT NULL DEFAULT 0,
    lastLoginTime          INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Device (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    isActive               TINYINT(1)    NOT NULL DEFAULT 1,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    displayName            VARCHAR(40)   NOT NULL DEFAULT '',
    vehicleID              VARCHAR(24)   NOT NULL DEFAULT '',
    lastVehicleID          VARCHAR(24)   NOT NULL DEFAULT '',
    equipmentType          VARCHAR(40)   NOT NULL DEFAULT '',
    equipmentStatus        INT UNSIGNED  NOT NULL DEFAULT 0,
    deviceCode             VARCHAR(24)   NOT NULL DEFAULT '',
    pushpinID              VARCHAR(32)   NOT NULL DEFAULT '',
    thermalProfile         VARCHAR(128)  NOT NULL DEFAULT '',
    hoursOfOperation       VARCHAR(128)  NOT NULL DEFAULT '',
    jobNumber              VARCHAR(32)   NOT NULL DEFAULT '',
    notifyEmail            VARCHAR(255)  NOT NULL DEFAULT '',
    notifySelector         TEXT,
    notifyAction           INT UNSIGNED  NOT NULL DEFAULT 0,
    notifyDescription      VARCHAR(64)   NOT NULL DEFAULT '',
    notifySubject          TEXT,
    notifyText             TEXT,
    notifyUseWrapper       TINYINT(1)    NOT NULL DEFAULT 1,
    notifyPriority         SMALLINT UNSIGNED NOT NULL DEFAULT 0,
    lastNotifyTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastNotifyCode         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastNotifyRule         VARCHAR(32)   NOT NULL DEFAULT '',
    activeCorridor         VARCHAR(32)   NOT NULL DEFAULT '',
    speedLimitKPH          DOUBLE        NOT NULL DEFAULT 0,
    lastValidLatitude      DOUBLE        NOT NULL DEFAULT 0,
    lastValidLongitude     DOUBLE        NOT NULL DEFAULT 0,
    lastGPSTimestamp       INT UNSIGNED  NOT NULL DEFAULT 0,
    lastOdometerKM         DOUBLE        NOT NULL DEFAULT 0,
    odometerOffsetKM       DOUBLE        NOT NULL DEFAULT 0,
    lastEngineHours        DOUBLE        NOT NULL DEFAULT 0,
    engineHoursOffset      DOUBLE        NOT NULL DEFAULT 0,
    lastFuelLevel          DOUBLE        NOT NULL DEFAULT 0,
    lastOilLevel           DOUBLE        NOT NULL DEFAULT 0,
    lastInputState         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastIgnitionOnTime     INT UNSIGNED  NOT NULL DEFAULT 0,
    lastIgnitionOffTime    INT UNSIGNED  NOT NULL DEFAULT 0,
    lastStartTime          INT UNSIGNED  NOT NULL DEFAULT 0,
    lastStopTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    lastTotalConnectTime   INT UNSIGNED  NOT NULL DEFAULT 0,
    totalPingCount         SMALLINT UNSIGNED NOT NULL DEFAULT 0,
    maintIntervalKM0       DOUBLE        NOT NULL DEFAULT 0,
    maintOdometerKM0       DOUBLE        NOT NULL DEFAULT 0,
    maintIntervalKM1       DOUBLE        NOT NULL DEFAULT 0,
    maintOdometerKM1       DOUBLE        NOT NULL DEFAULT 0,
    maintIntervalHR0       DOUBLE        NOT NULL DEFAULT 0,
    maintEngHoursHR0       DOUBLE        NOT NULL DEFAULT 0,
    reminderInterval       INT UNSIGNED  NOT NULL DEFAULT 0,
    reminderTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    reminderMessage        VARCHAR(128)  NOT NULL DEFAULT '',
    parkedLatitude         DOUBLE        NOT NULL DEFAULT 0,
    parkedLongitude        DOUBLE        NOT NULL DEFAULT 0,
    parkedRadius           DOUBLE        NOT NULL DEFAULT 0,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS EventData (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    timestamp              INT UNSIGNED  NOT NULL,
    statusCode             INT UNSIGNED  NOT NULL,
    latitude               DOUBLE        NOT NULL DEFAULT 0,
    longitude              DOUBLE        NOT NULL DEFAULT 0,
    gpsAge                 INT UNSIGNED  NOT NULL DEFAULT 0,
    speedKPH               DOUBLE        NOT NULL DEFAULT 0,
    heading                DOUBLE        NOT NULL DEFAULT 0,
    altitude               DOUBLE        NOT NULL DEFAULT 0,
    cellLatitude           DOUBLE        NOT NULL DEFAULT 0,
    cellLongitude          DOUBLE        NOT NULL DEFAULT 0,
    address                VARCHAR(90)   NOT NULL DEFAULT '',
    subdivision            VARCHAR(32)   NOT NULL DEFAULT '',
    geozoneIndex           INT UNSIGNED  NOT NULL DEFAULT 0,
    geozoneID              VARCHAR(32)   NOT NULL DEFAULT '',
    odometerKM             DOUBLE        NOT NULL DEFAULT 0,
    distanceKM             DOUBLE        NOT NULL DEFAULT 0,
    inputMask              INT UNSIGNED  NOT NULL DEFAULT 0,
    priority               SMALLINT UNSIGNED NOT NULL DEFAULT 0,
    driverID               VARCHAR(32)   NOT NULL DEFAULT '',
    driverMessage          VARCHAR(200)  NOT NULL DEFAULT '',
    jobNumber              VARCHAR(32)   NOT NULL DEFAULT '',
    j1708Fault             BIGINT UNSIGNED NOT NULL DEFAULT 0,
    speedLimitKPH          DOUBLE        NOT NULL DEFAULT 0,
    fuelLevel              DOUBLE        NOT NULL DEFAULT 0,
    fuelLevel2             DOUBLE        NOT NULL DEFAULT 0,
    fuelTotal              DOUBLE        NOT NULL DEFAULT 0,
    oilLevel               DOUBLE        NOT NULL DEFAULT 0,
    oilTemp                DOUBLE        NOT NULL DEFAULT 0,
    oilPressure            DOUBLE        NOT NULL DEFAULT 0,
    coolantTemp            DOUBLE        NOT NULL DEFAULT 0,
    coolantLevel           DOUBLE        NOT NULL DEFAULT 0,
    engineRpm              INT UNSIGNED  NOT NULL DEFAULT 0,
    batteryLevel           DOUBLE        NOT NULL DEFAULT 0,
    batteryVolts           DOUBLE        NOT NULL DEFAULT 0,
    vBatteryVolts          DOUBLE        NOT NULL DEFAULT 0,
    thermoAverage0         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage1         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage2         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage3         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage4         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage5         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage6         DOUBLE        NOT NULL DEFAULT -9999,
    thermoAverage7         DOUBLE        NOT NULL DEFAULT -9999,
    analog0                DOUBLE        NOT NULL DEFAULT 0,
    analog1                DOUBLE        NOT NULL DEFAULT 0,
    analog2                DOUBLE        NOT NULL DEFAULT 0,
    analog3                DOUBLE        NOT NULL DEFAULT 0,
    pulseCount             DOUBLE        NOT NULL DEFAULT 0,
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID, timestamp, statusCode)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS User (
    accountID              VARCHAR(32)   NOT NULL,
    userID                 VARCHAR(32)   NOT NULL,
    isActive               TINYINT(1)    NOT NULL DEFAULT 1,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    contactEmail           VARCHAR(128)  NOT NULL DEFAULT '',
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, userID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS DeviceGroup (
    accountID              VARCHAR(32)   NOT NULL,
    groupID                VARCHAR(32)   NOT NULL,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    displayName            VARCHAR(40)   NOT NULL DEFAULT '',
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, groupID)
) DEFAULT CHARSET=utf8mb4;

-- device membership of DeviceGroup
CREATE TABLE IF NOT EXISTS DeviceList (
    accountID              VARCHAR(32)   NOT NULL,
    groupID                VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, groupID, deviceID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Driver (
    accountID              VARCHAR(32)   NOT NULL,
    driverID               VARCHAR(32)   NOT NULL,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    displayName            VARCHAR(40)   NOT NULL DEFAULT '',
    badgeID                VARCHAR(32)   NOT NULL DEFAULT '',
    licenseNumber          VARCHAR(32)   NOT NULL DEFAULT '',
    licenseExpire          INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, driverID)
) DEFAULT CHARSET=utf8mb4;

-- zoneType 0 = point-radius (latitude1/longitude1 + radius), 1 = polygon (latitude1..8/longitude1..8)
CREATE TABLE IF NOT EXISTS Geozone (
    accountID              VARCHAR(32)   NOT NULL,
    geozoneID              VARCHAR(32)   NOT NULL,
    sortID                 INT UNSIGNED  NOT NULL DEFAULT 0,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    zonePurposeID          VARCHAR(32)   NOT NULL DEFAULT '',
    reverseGeocode         TINYINT(1)    NOT NULL DEFAULT 0,
    arrivalZone            TINYINT(1)    NOT NULL DEFAULT 1,
    departureZone          TINYINT(1)    NOT NULL DEFAULT 1,
    groupID                VARCHAR(32)   NOT NULL DEFAULT '',
    speedLimitKPH          DOUBLE        NOT NULL DEFAULT 0,
    zoneType               SMALLINT UNSIGNED NOT NULL DEFAULT 0,
    radius                 INT UNSIGNED  NOT NULL DEFAULT 0,
    latitude1              DOUBLE        NOT NULL DEFAULT 0,
    longitude1             DOUBLE        NOT NULL DEFAULT 0,
    latitude2              DOUBLE        NOT NULL DEFAULT 0,
    longitude2             DOUBLE        NOT NULL DEFAULT 0,
    latitude3              DOUBLE        NOT NULL DEFAULT 0,
    longitude3             DOUBLE        NOT NULL DEFAULT 0,
    latitude4              DOUBLE        NOT NULL DEFAULT 0,
    longitude4             DOUBLE        NOT NULL DEFAULT 0,
    latitude5              DOUBLE        NOT NULL DEFAULT 0,
    longitude5             DOUBLE        NOT NULL DEFAULT 0,
    latitude6              DOUBLE        NOT NULL DEFAULT 0,
    longitude6             DOUBLE        NOT NULL DEFAULT 0,
    latitude7              DOUBLE        NOT NULL DEFAULT 0,
    longitude7             DOUBLE        NOT NULL DEFAULT 0,
    latitude8              DOUBLE        NOT NULL DEFAULT 0,
    longitude8             DOUBLE        NOT NULL DEFAULT 0,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, geozoneID, sortID)
) DEFAULT CHARSET=utf8mb4;

-- deviceID '' = every device of the account, accountID '' = every account
CREATE TABLE IF NOT EXISTS StatusCode (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    statusCode             INT UNSIGNED  NOT NULL,
    statusName             VARCHAR(18)   NOT NULL DEFAULT '',
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    iconSelector           VARCHAR(128)  NOT NULL DEFAULT '',
    iconName               VARCHAR(24)   NOT NULL DEFAULT '',
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID, statusCode)
) DEFAULT CHARSET=utf8mb4;

-- accountID '' = global resource
CREATE TABLE IF NOT EXISTS Resource (
    accountID              VARCHAR(32)   NOT NULL,
    resourceID             VARCHAR(80)   NOT NULL,
    type                   VARCHAR(16)   NOT NULL DEFAULT '',
    title                  VARCHAR(70)   NOT NULL DEFAULT '',
    value                  BLOB,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, resourceID)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- rule tables (org.valletia.rule.tables)

CREATE TABLE IF NOT EXISTS Rule (
    accountID              VARCHAR(32)   NOT NULL,
    ruleID                 VARCHAR(32)   NOT NULL,
    isCronRule             TINYINT(1)    NOT NULL DEFAULT 0,
    ruleTag                VARCHAR(24)   NOT NULL DEFAULT '',
    selector               TEXT,
    actionMask             INT UNSIGNED  NOT NULL DEFAULT 0,
    cannedActions          VARCHAR(80)   NOT NULL DEFAULT '',
    priority               SMALLINT UNSIGNED NOT NULL DEFAULT 0,
    minNotifyAge           INT UNSIGNED  NOT NULL DEFAULT 0,
    notifyEmail            VARCHAR(255)  NOT NULL DEFAULT '',
    emailSubject           TEXT,
    emailText              TEXT,
    smsText                TEXT,
    useEmailWrapper        TINYINT(1)    NOT NULL DEFAULT 0,
    ruleDisable            VARCHAR(64)   NOT NULL DEFAULT '',
    ruleEnable             VARCHAR(64)   NOT NULL DEFAULT '',
    sendCommand            TEXT,
    isActive               TINYINT(1)    NOT NULL DEFAULT 1,
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, ruleID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS RuleList (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL DEFAULT '-',
    groupID                VARCHAR(32)   NOT NULL DEFAULT '-',
    statusCode             INT UNSIGNED  NOT NULL DEFAULT 0,
    ruleID                 VARCHAR(32)   NOT NULL,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID, groupID, statusCode, ruleID)
) DEFAULT CHARSET=utf8mb4;

-- deviceID '' = account-wide trigger
CREATE TABLE IF NOT EXISTS RuleTrigger (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    ruleID                 VARCHAR(32)   NOT NULL,
    lastTriggerTime        INT UNSIGNED  NOT NULL DEFAULT 0,
    actionMask             INT UNSIGNED  NOT NULL DEFAULT 0,
    isActive               TINYINT(1)    NOT NULL DEFAULT 0,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID, ruleID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS NotifyQueue (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    ruleID                 VARCHAR(32)   NOT NULL,
    timestamp              INT UNSIGNED  NOT NULL,
    statusCode             INT UNSIGNED  NOT NULL,
    messageID              VARCHAR(24)   NOT NULL DEFAULT '',
    priority               INT UNSIGNED  NOT NULL DEFAULT 0,
    sender                 VARCHAR(64)   NOT NULL DEFAULT '',
    recipients             VARCHAR(256)  NOT NULL DEFAULT '',
    subject                TEXT,
    message                TEXT,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID, ruleID, timestamp, statusCode),
    KEY altIndex (messageID)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS FuelRegister (
    accountID              VARCHAR(32)   NOT NULL,
    deviceID               VARCHAR(32)   NOT NULL,
    timestamp              INT UNSIGNED  NOT NULL,
    statusCode             INT UNSIGNED  NOT NULL DEFAULT 0,
    latitude               DOUBLE        NOT NULL DEFAULT 0,
    longitude              DOUBLE        NOT NULL DEFAULT 0,
    fuelLevel              DOUBLE        NOT NULL DEFAULT 0,
    deltaFuelLevel         DOUBLE        NOT NULL DEFAULT 0,
    isIncrease             TINYINT(1)    NOT NULL DEFAULT 0,
    fuelTotal              DOUBLE        NOT NULL DEFAULT 0,
    odometerKM             DOUBLE        NOT NULL DEFAULT 0,
    subdivision            VARCHAR(32)   NOT NULL DEFAULT '',
    address                VARCHAR(90)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, deviceID, timestamp)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS GeoCorridor (
    accountID              VARCHAR(32)   NOT NULL,
    corridorID             VARCHAR(32)   NOT NULL,
    radius                 INT UNSIGNED  NOT NULL DEFAULT 0,
    displayName            VARCHAR(40)   NOT NULL DEFAULT '',
    description            VARCHAR(128)  NOT NULL DEFAULT '',
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    lastUpdateUser         VARCHAR(32)   NOT NULL DEFAULT '',
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, corridorID)
) DEFAULT CHARSET=utf8mb4;

-- the points of a GeoCorridor, up to 10 per row, rows in sortID order
CREATE TABLE IF NOT EXISTS GeoCorridorList (
    accountID              VARCHAR(32)   NOT NULL,
    corridorID             VARCHAR(32)   NOT NULL,
    sortID                 INT UNSIGNED  NOT NULL,
    geoPoints              TEXT,
    lastUpdateTime         INT UNSIGNED  NOT NULL DEFAULT 0,
    creationTime           INT UNSIGNED  NOT NULL DEFAULT 0,
    PRIMARY KEY (accountID, corridorID, sortID)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- demo rows the programs' defaults use (FuelRegister -test, EventRuleAction and NotifyQueue mains)

INSERT IGNORE INTO Account (accountID, description, notifyEmail, creationTime)
    VALUES ('demo', 'Demo Account', 'demo@localhost', UNIX_TIMESTAMP()),
           ('opendmtp', 'OpenDMTP Account', 'opendmtp@localhost', UNIX_TIMESTAMP());

INSERT IGNORE INTO Device (accountID, deviceID, description, notifyEmail, creationTime)
    VALUES ('demo', 'demo', 'Demo Device', 'demo@localhost', UNIX_TIMESTAMP()),
           ('opendmtp', 'mobile', 'Mobile Device', 'mobile@localhost', UNIX_TIMESTAMP());
