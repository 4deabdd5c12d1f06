/*
 * Builds the table of named values that rule selector expressions can read while they are
 * evaluated against one event. initIdentifiers registers handlers through the inherited
 * addIdentifier; each handler is registered under one or more alias names and, given an
 * IdentifierMap, casts it to EventIdentifierMap and reads a value from the map's event record,
 * device, driver or account/device IDs. When the needed record is absent, most handlers return a
 * neutral default (0, 0.0, "" or -1) instead of null. Numbers come back as Long or Double, flags
 * as the inherited LONG_TRUE/LONG_FALSE, and text as String. The last group of handlers ignores
 * the map and returns fixed values such as pi, true/false and day-of-week numbers.
 */
package org.valletia.rule.event;

import org.valletia.db.tables.Device;
import org.valletia.db.tables.Driver;
import org.valletia.db.tables.EventData;
import org.valletia.rule.selector.IdentifierMap;
import org.valletia.rule.selector.IdentifierMapFactory;
import org.valletia.util.StringTools;

/**
 * Extends the generic factory with event-specific identifiers only; it declares no instance
 * fields, so all per-evaluation data is reached through the IdentifierMap passed to each handler.
 */
public class EventIdentifierMapFactory
    extends IdentifierMapFactory
{

    /**
     * Calendar numbers its days from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives a 0-based
     * week: Sunday 1 - 1 = 0 and Saturday 7 - 1 = 6. These match the numbers shown in the day
     * handlers' descriptions. Each value is boxed once here and shared by every call of the day
     * handlers below.
     */
    protected static final Long LONG_SUNDAY    = new Long(java.util.Calendar.SUNDAY    - 1L);
    protected static final Long LONG_MONDAY    = new Long(java.util.Calendar.MONDAY    - 1L);
    protected static final Long LONG_TUESDAY   = new Long(java.util.Calendar.TUESDAY   - 1L);
    protected static final Long LONG_WEDNESDAY = new Long(java.util.Calendar.WEDNESDAY - 1L);
    protected static final Long LONG_THURSDAY  = new Long(java.util.Calendar.THURSDAY  - 1L);
    protected static final Long LONG_FRIDAY    = new Long(java.util.Calendar.FRIDAY    - 1L);
    /**
     * The top of the 0..6 range; every day constant is derived from Calendar, never hard-coded.
     */
    protected static final Long LONG_SATURDAY  = new Long(java.util.Calendar.SATURDAY  - 1L);

    // ------------------------------------------------------------------------

    public EventIdentifierMapFactory()
    {
        // All setup is left to the base class; this subclass adds behaviour only through its
        // initIdentifiers override.
        super();
    }

    // ------------------------------------------------------------------------

    protected void initIdentifiers()
    {

        /* accountID */
        this.addIdentifier(new EventIdentifierHandler("account", "accountid") {
            // Each handler pairs a short human-readable description with a getValue lookup; the
            // description text has no effect on the value returned.
            public String getDescription() {
                return "Event account ID";
            }
            // Every event handler casts the incoming map to EventIdentifierMap, so passing any
            // other IdentifierMap type fails with a ClassCastException on the first event lookup.
            public Object getValue(IdentifierMap idm) {
                // The account ID comes from the map's own accessor rather than from the event
                // record, so this handler needs no null check on eventData; the result is passed
                // through StringTools.trim.
                return StringTools.trim(((EventIdentifierMap)idm).getAccountID());
            }
        });

        /* deviceID */
        this.addIdentifier(new EventIdentifierHandler("device", "deviceid") {
            public String getDescription() {
                return "Event device ID";
            }
            public Object getValue(IdentifierMap idm) {
                // Same pattern as the account handler: the ID is read from the map and trimmed,
                // with no dependence on an event record being present.
                return StringTools.trim(((EventIdentifierMap)idm).getDeviceID());
            }
        });

        /* statusCode */
        this.addIdentifier(new EventIdentifierHandler("statuscode", "code") {
            public String getDescription() {
                return "Event status code";
            }
            public Object getValue(IdentifierMap idm) {
                // This is the first use of the pattern most handlers below follow: fetch the event
                // record, and if it is null return a zero of the handler's type so a rule still
                // gets a number to compare.
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // With no event the status code reads as 0L, which cannot be told apart from a
                // real status code of 0.
                return new Long((eventData != null)? eventData.getStatusCode() : 0L);
            }
        });

        /* timestamp */
        this.addIdentifier(new EventIdentifierHandler("timestamp", "time") {
            public String getDescription() {
                return "Event Epoch timestamp (seconds)";
            }
            public Object getValue(IdentifierMap idm) {
                // The timestamp is in seconds, per the description; a missing event yields 0L, the
                // Epoch itself.
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                return new Long((eventData != null)? eventData.getTimestamp() : 0L);
            }
        });

        /* lat */
        this.addIdentifier(new EventIdentifierHandler("latitude", "lat") {
            public String getDescription() {
                return "Event latitude (degrees)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // A missing event gives latitude 0.0, the same value as a real position on the
                // equator, so a rule cannot tell the two apart from this value alone.
                return new Double((eventData != null)? eventData.getLatitude() : 0.0);
            }
        });

        /* lon */
        this.addIdentifier(new EventIdentifierHandler("longitude", "lon") {
            public String getDescription() {
                return "Event longitude (degrees)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Longitude follows the same rule as latitude: 0.0 when there is no event record.
                return new Double((eventData != null)? eventData.getLongitude() : 0.0);
            }
        });

        /* gpsAge */
        this.addIdentifier(new EventIdentifierHandler("gpsage", "age") {
            public String getDescription() {
                return "Event GPS age (seconds)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // GPS age in seconds, widened to Long; 0L when no event is present.
                return new Long((eventData != null)? eventData.getGpsAge() : 0L);
            }
        });

        /* creationAge */
        this.addIdentifier(new EventIdentifierHandler("creationage", "createage") {
            public String getDescription() {
                return "Event Creation age (seconds)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Creation age in seconds, with the same 0L default as the GPS age.
                return new Long((eventData != null)? eventData.getCreationAge() : 0L);
            }
        });

        /* speedKPH */
        this.addIdentifier(new EventIdentifierHandler("speed", "kph", "speedkph") {
            public String getDescription() {
                return "Event speed (kph)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The raw stored speed in km/h, boxed as a Double; the mph and knots handlers
                // below derive their values from this same field.
                return new Double((eventData != null)? eventData.getSpeedKPH() : 0.0);
            }
        });

        /* speedKPH->mph */
        this.addIdentifier(new EventIdentifierHandler("speedmph", "mph") {
            public String getDescription() {
                return "Event speed (mph)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The factor converts kilometres to statute miles and is applied on every call
                // rather than stored. Example: 100 km/h times 0.621371192237334 gives about 62.137
                // mph. A missing event yields 0.0 without multiplying.
                return new Double((eventData != null)? eventData.getSpeedKPH()*0.621371192237334 : 0.0);
            }
        });

        /* speedKPH->knots */
        this.addIdentifier(new EventIdentifierHandler("speedknots", "knots") {
            public String getDescription() {
                return "Event speed (knots)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The factor is 1/1.852, converting kilometres to nautical miles. Example: 100
                // km/h times 0.5399568034557235 gives about 53.996 knots.
                return new Double((eventData != null)? eventData.getSpeedKPH()*0.5399568034557235 : 0.0);
            }
        });

        /* speedLimitKPH */
        this.addIdentifier(new EventIdentifierHandler("postedspeed", "postedkph") {
            public String getDescription() {
                return "Posted speed (km/h)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The posted limit is stored on the event in km/h, separate from the measured
                // speed, so a rule can compare the two directly, such as speed against
                // postedspeed.
                return new Double((eventData != null)? eventData.getSpeedLimitKPH() : 0.0);
            }
        });

        /* speedLimitKPH->mph */
        this.addIdentifier(new EventIdentifierHandler("postedmph") {
            public String getDescription() {
                return "Posted speed (mph)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Uses the same km-to-mile factor as speedmph. Example: a posted 80 km/h gives 80
                // times 0.621371192237334, about 49.71 mph.
                return new Double((eventData != null)? eventData.getSpeedLimitKPH()*0.621371192237334 : 0.0);
            }
        });

        /* heading */
        this.addIdentifier(new EventIdentifierHandler("heading", "head") {
            public String getDescription() {
                return "Event heading (degrees)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Heading in degrees as a Double; 0.0 when no event is present, which is also a
                // valid heading.
                return new Double((eventData != null)? eventData.getHeading() : 0.0);
            }
        });

        /* altitude */
        this.addIdentifier(new EventIdentifierHandler("altitude", "altm") {
            public String getDescription() {
                return "Event altitude (meters)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Altitude in metres, 0.0 when there is no event record.
                return new Double((eventData != null)? eventData.getAltitude() : 0.0);
            }
        });

        /* distanceKM */
        this.addIdentifier(new EventIdentifierHandler("distance", "distkm") {
            public String getDescription() {
                return "Event distance (km)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The per-event distance value, kept separate from the odometer reading below;
                // both are in kilometres.
                return new Double((eventData != null)? eventData.getDistanceKM() : 0.0);
            }
        });

        /* odometerKM */
        this.addIdentifier(new EventIdentifierHandler("odometer", "odomkm") {
            public String getDescription() {
                return "Event odometer (km)";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The odometer reading in kilometres, 0.0 when no event record is present.
                return new Double((eventData != null)? eventData.getOdometerKM() : 0.0);
            }
        });

        /* address */
        this.addIdentifier(new EventIdentifierHandler("address") {
            public String getDescription() {
                return "Event Address";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Text handlers fall back to the empty string instead of null when the event is
                // missing; the address returned by the event record is handed back as is.
                return (eventData != null)? eventData.getAddress() : "";
            }
        });

        /* subdivision/state */
        this.addIdentifier(new EventIdentifierHandler("subdivision", "state") {
            public String getDescription() {
                return "Event subdivision/state";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Subdivision or state text from the event, "" when no event record is present.
                return (eventData != null)? eventData.getSubdivision() : "";
            }
        });

        /* geozoneid */
        this.addIdentifier(new EventIdentifierHandler("geozoneid", "zoneid") {
            public String getDescription() {
                return "Event geozone id";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The geozone ID text from the event; the next two handlers expose the description
                // and the numeric index of the same geozone.
                return (eventData != null)? eventData.getGeozoneID() : "";
            }
        });

        /* geozone */
        this.addIdentifier(new EventIdentifierHandler("geozone", "zone") {
            public String getDescription() {
                return "Event geozone description";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The geozone description text, "" when no event record is present.
                return (eventData != null)? eventData.getGeozoneDescription() : "";
            }
        });

        /* geozone index */
        this.addIdentifier(new EventIdentifierHandler("geozoneindex", "zoneindex") {
            public String getDescription() {
                return "Event geozone index";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The index is returned as a Long, unlike the ID and description, so rules can
                // compare it numerically.
                return new Long((eventData != null)? eventData.getGeozoneIndex() : 0L);
            }
        });

        /* j1708Fault/faultCode */
        this.addIdentifier(new EventIdentifierHandler("j1708fault", "faultCode") {
            public String getDescription() {
                return "Event OBD fault";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Read through the generic field getter with the field constant and a 0L default,
                // so both a missing column value and a missing event give 0L.
                return new Long((eventData != null)? eventData.getFieldValue(EventData.FLD_j1708Fault,0L) : 0L);
            }
        });

        /* inputMask */
        this.addIdentifier(new EventIdentifierHandler("input", "inputMask") {
            public String getDescription() {
                return "Event inputMask";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The input mask recorded on this event, as opposed to the device-wide last input
                // state in the next handler.
                return new Long((eventData != null)? eventData.getInputMask() : 0L);
            }
        });

        /* lastInputMask */
        this.addIdentifier(new EventIdentifierHandler("lastInput", "lastInputMask") {
            public String getDescription() {
                return "Device lastInput";
            }
            public Object getValue(IdentifierMap idm) {
                Device  device  = ((EventIdentifierMap)idm).getDevice();
                // Comes from the device record, not the event, so it reflects the device's stored
                // state and stays available when the event record is null.
                return new Long((device != null)? device.getLastInputState() : 0L);
            }
        });

        /* ignitionState */
        this.addIdentifier(new EventIdentifierHandler("ignition", "ignitionState") {
            public String getDescription() {
                return "Event ignition state";
            }
            public Object getValue(IdentifierMap idm) {
                // Ignition needs the device even though the state is asked as of the event; the
                // event record may be null here and is passed on unchanged.
                EventIdentifierMap eidm = (EventIdentifierMap)idm;
                EventData  eventData = eidm.getEventData();
                Device     device    = eidm.getDevice();
                // With no device the result is -1 ("not available") even if an event is present.
                if (device == null) { return new Long(-1L); }
                // The switch normalises the device result to a tri-state: 0 off, 1 on, and any
                // other value, such as 2, becomes -1.
                switch (device.getIgnitionStateAsOfEvent(eventData)) {
                    case 0 : return new Long(0L); // off
                    case 1 : return new Long(1L); // on
                    default: return new Long(-1L); // n/a
                }
            }
        });

        /* lastIgnition(State)/currentIgnitionState */
        this.addIdentifier(new EventIdentifierHandler("currentIgnition", "lastIgnition", "lastIgnitionState") {
            public String getDescription() {
                return "Device last ignition state";
            }
            public Object getValue(IdentifierMap idm) {
                // Unlike the ignition handler, this reads only the device's current state and
                // never looks at the event record.
                Device device = ((EventIdentifierMap)idm).getDevice();
                // A missing device gives -1, the same "not available" value used by the switch's
                // default branch.
                if (device == null) { return new Long(-1L);}
                // Same normalisation as the event ignition handler: only 0 and 1 pass through, and
                // everything else maps to -1.
                switch (device.getCurrentIgnitionState()) {
                    case 0 : return new Long(0L); // off
                    case 1 : return new Long(1L); // on
                    default: return new Long(-1L); // n/a
                }
            }
        });

        /* lastIgnitionOnTime */
        this.addIdentifier(new EventIdentifierHandler("lastIgnitionOnTime") {
            public String getDescription() {
                return "Device last ignition on time";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // These time handlers use -1 as the no-device result instead of the 0 used by most
                // numeric handlers; the device's own time value is boxed unchanged.
                if (device == null) { return new Long(-1L); }
                return new Long(device.getLastIgnitionOnTime());
            }
        });

        /* lastIgnitionOffTime */
        this.addIdentifier(new EventIdentifierHandler("lastIgnitionOffTime") {
            public String getDescription() {
                return "Device last ignition off time";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // Mirrors the ignition-on time: -1 when no device is present, otherwise the stored
                // off time.
                if (device == null) { return new Long(-1L); }
                return new Long(device.getLastIgnitionOffTime());
            }
        });

        /* dcs */
        this.addIdentifier(new EventIdentifierHandler("dcs", "dcserver", "deviceCode") {
            public String getDescription() {
                return "Device DCS";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // The device code text from the device record, "" when there is no device.
                return (device != null)? device.getDeviceCode() : "";
            }
        });

        /* vin/vehicleID */
        this.addIdentifier(new EventIdentifierHandler("vin", "vehicleID") {
            public String getDescription() {
                return "Vehice ID";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // The vehicle ID comes from the device record, not the event, so it is "" only
                // when no device is present.
                return (device != null)? device.getVehicleID() : "";
            }
        });

        /* lastVin/lastVehicleID */
        this.addIdentifier(new EventIdentifierHandler("lastVin", "lastVehicleID") {
            public String getDescription() {
                return "Last Vehice ID";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // The device's last recorded vehicle ID, with the same "" default.
                return (device != null)? device.getLastVehicleID() : "";
            }
        });

        /* equipmentType */
        this.addIdentifier(new EventIdentifierHandler("equipmentType", "equipType") {
            public String getDescription() {
                return "Equipment Status";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // Equipment type is text and defaults to "", while equipment status below is
                // numeric and defaults to 0L.
                return (device != null)? device.getEquipmentType() : "";
            }
        });

        /* equipmentStatus */
        this.addIdentifier(new EventIdentifierHandler("equipmentStatus", "equipStat") {
            public String getDescription() {
                return "Equipment Status";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // Equipment status as a Long, 0L when no device is present.
                return new Long((device != null)? device.getEquipmentStatus() : 0L);
            }
        });

        /* priority */
        this.addIdentifier(new EventIdentifierHandler("priority") {
            public String getDescription() {
                return "Event priority";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The event priority as a Long, 0L with no event.
                return new Long((eventData != null)? eventData.getPriority() : 0L);
            }
        });

        /* fuelLevel */
        this.addIdentifier(new EventIdentifierHandler("fuelLevel") {
            public String getDescription() {
                return "Event fuelLevel percent";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The primary fuel level is read with the argument true, while fuelLevel2 below
                // uses a no-argument getter.
                return new Double((eventData != null)? eventData.getFuelLevel(true) : 0.0);
            }
        });

        /* fuelLevel2 */
        this.addIdentifier(new EventIdentifierHandler("fuelLevel2") {
            public String getDescription() {
                return "Event fuelLevel-2 percent";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The second fuel level as a Double, 0.0 when there is no event record.
                return new Double((eventData != null)? eventData.getFuelLevel2() : 0.0);
            }
        });
        
        /* batteryLevel */
        this.addIdentifier(new EventIdentifierHandler("batteryLevel") {
            public String getDescription() {
                return "Event batteryLevel percent";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Battery level as a percent, per the description; 0.0 with no event.
                return new Double((eventData != null)? eventData.getBatteryLevel() : 0.0);
            }
        });

        /* batteryVolts */
        this.addIdentifier(new EventIdentifierHandler("batteryVolts") {
            public String getDescription() {
                return "Event batteryVolts";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Battery voltage from the event; the next handler reads the separate vehicle
                // battery voltage.
                return new Double((eventData != null)? eventData.getBatteryVolts() : 0.0);
            }
        });

        /* vehicle batteryVolts */
        this.addIdentifier(new EventIdentifierHandler("vehicleVolts", "vBatteryVolts") {
            public String getDescription() {
                return "Event vBatteryVolts";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Vehicle battery volts, kept separate from the batteryVolts reading above.
                return new Double((eventData != null)? eventData.getVBatteryVolts() : 0.0);
            }
        });
        
        /* coolantTemp */
        this.addIdentifier(new EventIdentifierHandler("coolantTemp", "coolantTemperature") {
            public String getDescription() {
                return "Event Coolant Temp";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Coolant temperature as a Double; 0.0 when the event is missing.
                return new Double((eventData != null)? eventData.getCoolantTemp() : 0.0);
            }
        });
        
        /* coolantLevel */
        this.addIdentifier(new EventIdentifierHandler("coolantLevel") {
            public String getDescription() {
                return "Event Coolant Level %";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Coolant level as a percent, per the description; 0.0 with no event.
                return new Double((eventData != null)? eventData.getCoolantLevel() : 0.0);
            }
        });
        
        /* oilTemp */
        this.addIdentifier(new EventIdentifierHandler("oilTemp", "oilTemperature") {
            public String getDescription() {
                return "Event Oil Temp";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Oil temperature, 0.0 when there is no event record.
                return new Double((eventData != null)? eventData.getOilTemp() : 0.0);
            }
        });
        
        /* oilLevel */
        this.addIdentifier(new EventIdentifierHandler("oilLevel") {
            public String getDescription() {
                return "Event Oil Level %";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Oil level as a percent, per the description; 0.0 with no event.
                return new Double((eventData != null)? eventData.getOilLevel() : 0.0);
            }
        });
        
        /* oilPressure */
        this.addIdentifier(new EventIdentifierHandler("oilPressure") {
            public String getDescription() {
                return "Event Oil Pressure";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Oil pressure as a Double, 0.0 when there is no event record.
                return new Double((eventData != null)? eventData.getOilPressure() : 0.0);
            }
        });
        
        /* engineRpm */
        this.addIdentifier(new EventIdentifierHandler("engineRpm", "rpm") {
            public String getDescription() {
                return "Event Engine RPM";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Engine RPM is boxed as a Long, unlike the other engine readings, which are
                // Doubles.
                return new Long((eventData != null)? eventData.getEngineRpm() : 0L);
            }
        });

        /* Temperature Thermo #0 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage0", "temp0", "temperature0") {
            public String getDescription() {
                return "Event Temperature #0";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Eight thermo handlers (0 to 7) follow the same shape, each under three aliases,
                // and each reads its own numbered average getter with a 0.0 default.
                return new Double((eventData != null)? eventData.getThermoAverage0() : 0.0);
            }
        });

        /* Temperature Thermo #1 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage1", "temp1", "temperature1") {
            public String getDescription() {
                return "Event Temperature #1";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #1; adding a sensor means adding a handler like this with new aliases and
                // the matching getter.
                return new Double((eventData != null)? eventData.getThermoAverage1() : 0.0);
            }
        });

        /* Temperature Thermo #2 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage2", "temp2", "temperature2") {
            public String getDescription() {
                return "Event Temperature #2";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #2 average, 0.0 with no event.
                return new Double((eventData != null)? eventData.getThermoAverage2() : 0.0);
            }
        });

        /* Temperature Thermo #3 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage3", "temp3", "temperature3") {
            public String getDescription() {
                return "Event Temperature #3";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #3 average, 0.0 with no event.
                return new Double((eventData != null)? eventData.getThermoAverage3() : 0.0);
            }
        });

        /* Temperature Thermo #4 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage4", "temp4", "temperature4") {
            public String getDescription() {
                return "Event Temperature #4";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #4 average, 0.0 with no event.
                return new Double((eventData != null)? eventData.getThermoAverage4() : 0.0);
            }
        });

        /* Temperature Thermo #5 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage5", "temp5", "temperature5") {
            public String getDescription() {
                return "Event Temperature #5";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #5 average, 0.0 with no event.
                return new Double((eventData != null)? eventData.getThermoAverage5() : 0.0);
            }
        });

        /* Temperature Thermo #6 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage6", "temp6", "temperature6") {
            public String getDescription() {
                return "Event Temperature #6";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #6 average, 0.0 with no event.
                return new Double((eventData != null)? eventData.getThermoAverage6() : 0.0);
            }
        });

        /* Temperature Thermo #7 */
        this.addIdentifier(new EventIdentifierHandler("thermoAverage7", "temp7", "temperature7") {
            public String getDescription() {
                return "Event Temperature #7";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Sensor #7 is the last thermo handler registered.
                return new Double((eventData != null)? eventData.getThermoAverage7() : 0.0);
            }
        });

        /* Analog #0 */
        this.addIdentifier(new EventIdentifierHandler("analog0") {
            public String getDescription() {
                return "Event Analog #0";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The four analog handlers, 0 to 3, each register a single alias and return a
                // Double with a 0.0 default.
                return new Double((eventData != null)? eventData.getAnalog0() : 0.0);
            }
        });

        /* Analog #1 */
        this.addIdentifier(new EventIdentifierHandler("analog1") {
            public String getDescription() {
                return "Event Analog #1";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Analog #1 value, 0.0 with no event.
                return new Double((eventData != null)? eventData.getAnalog1() : 0.0);
            }
        });

        /* Analog #2 */
        this.addIdentifier(new EventIdentifierHandler("analog2") {
            public String getDescription() {
                return "Event Analog #2";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Analog #2 value, 0.0 with no event.
                return new Double((eventData != null)? eventData.getAnalog2() : 0.0);
            }
        });

        /* Analog #3 */
        this.addIdentifier(new EventIdentifierHandler("analog3") {
            public String getDescription() {
                return "Event Analog #3";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Analog #3 is the last analog handler registered.
                return new Double((eventData != null)? eventData.getAnalog3() : 0.0);
            }
        });

        /* PulseCount */
        this.addIdentifier(new EventIdentifierHandler("pulseCount") {
            public String getDescription() {
                return "Event Pulse Count";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The pulse count is boxed as a Double, not a Long, so rules compare it as a
                // floating-point number.
                return new Double((eventData != null)? eventData.getPulseCount() : 0.0);
            }
        });

        /* driverID */
        this.addIdentifier(new EventIdentifierHandler("driver", "driverID") {
            public String getDescription() {
                return "Event driver ID";
            }
            public Object getValue(IdentifierMap idm) {
                // There is no fallback here: the result is exactly what the map's getDriverID
                // returns.
                return ((EventIdentifierMap)idm).getDriverID();
            }
        });

        /* driverBadgeID */
        this.addIdentifier(new EventIdentifierHandler("driverBadge", "driverBadgeID") {
            public String getDescription() {
                return "Event driver badge ID";
            }
            public Object getValue(IdentifierMap idm) {
                // The driver handlers read a Driver record from the map and return "" for text, or
                // 0L for the expiration, when it is absent.
                Driver  driver  = ((EventIdentifierMap)idm).getDriver();
                return (driver != null)? driver.getBadgeID() : "";
            }
        });

        /* driverLicense */
        this.addIdentifier(new EventIdentifierHandler("driverLic", "driverLicense") {
            public String getDescription() {
                return "Event driver license";
            }
            public Object getValue(IdentifierMap idm) {
                Driver  driver  = ((EventIdentifierMap)idm).getDriver();
                // The license number text, "" when there is no driver.
                return (driver != null)? driver.getLicenseNumber() : "";
            }
        });

        /* driverLicenseExpiration */
        this.addIdentifier(new EventIdentifierHandler("driverLicExpire", "driverLicExpiration") {
            public String getDescription() {
                return "Event driver license expiration";
            }
            public Object getValue(IdentifierMap idm) {
                Driver  driver  = ((EventIdentifierMap)idm).getDriver();
                // The expiration value is read into a primitive long first, so no driver becomes
                // 0L before boxing.
                long dle = (driver != null)? driver.getLicenseExpire() : 0L;
                return new Long(dle);
            }
        });

        /* Entity ID */
        this.addIdentifier(new EventIdentifierHandler("trailer","entity") {
            public String getDescription() {
                return "Event trailer/entity ID";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Read by the literal column name "entityID" rather than a field constant, with ""
                // both as the field default and as the no-event result.
                return (eventData != null)? eventData.getFieldValue("entityID","") : "";
            }
        });

        /* Job Number */
        this.addIdentifier(new EventIdentifierHandler("jobNumber","eventJobNumber","eventJobID") {
            public String getDescription() {
                return "Event Job ID";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The job number stored on the event; the next handler reads the device's own job
                // number, which can differ.
                return (eventData != null)? eventData.getFieldValue(EventData.FLD_jobNumber,"") : "";
            }
        });

        /* Device Job Number */
        this.addIdentifier(new EventIdentifierHandler("deviceJobNumber","deviceJobID") {
            public String getDescription() {
                return "Device Job Number";
            }
            public Object getValue(IdentifierMap idm) {
                Device device = ((EventIdentifierMap)idm).getDevice();
                // The job number from the device record, "" when there is no device.
                return (device != null)? device.getJobNumber() : "";
            }
        });

        /* Cost Center */
        this.addIdentifier(new EventIdentifierHandler("costCenter","eventCostCenter") {
            public String getDescription() {
                return "Event Cost Center";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Two defaults apply: 0L inside getFieldValue when the column has no value, and
                // the inherited LONG_ZERO when there is no event at all.
                return (eventData != null)? eventData.getFieldValue("costCenter",0L) : LONG_ZERO;
            }
        });

        /* isFirstEvent */
        this.addIdentifier(new EventIdentifierHandler("isFirst", "firstEvent", "isFirstEvent") {
            public String getDescription() {
                return "Last Event in list";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // The && binds tighter than ?:, so this reads ((eventData != null) && isFirst) ?
                // LONG_TRUE : LONG_FALSE; the short-circuit stops getIsFirstEvent from being
                // called on null.
                return (eventData != null) && eventData.getIsFirstEvent()? LONG_TRUE : LONG_FALSE;
            }
        });

        /* isLastEvent */
        this.addIdentifier(new EventIdentifierHandler("isLast", "lastEvent", "isLastEvent") {
            public String getDescription() {
                return "Last Event in list";
            }
            public Object getValue(IdentifierMap idm) {
                EventData eventData = ((EventIdentifierMap)idm).getEventData();
                // Same precedence and short-circuit as the first-event handler, so no event gives
                // LONG_FALSE.
                return (eventData != null) && eventData.getIsLastEvent()? LONG_TRUE : LONG_FALSE;
            }
        });
        
        /* Pi */
        this.addIdentifier(new EventIdentifierHandler("pi") {
            public String getDescription() {
                return "Pi 3.141592653 ...";
            }
            public Object getValue(IdentifierMap idm) {
                // The constant handlers ignore the map and never cast it, so they return a value
                // for any IdentifierMap.
                return new Double(Math.PI);
            }
        });
        
        /* true */
        this.addIdentifier(new EventIdentifierHandler("true") {
            public String getDescription() {
                return "True";
            }
            public Object getValue(IdentifierMap idm) {
                // Rule flags are Longs here, so true is the inherited LONG_TRUE rather than a
                // Boolean.
                return LONG_TRUE;
            }
        });
        
        /* false */
        this.addIdentifier(new EventIdentifierHandler("false") {
            public String getDescription() {
                return "False";
            }
            public Object getValue(IdentifierMap idm) {
                // The inherited LONG_FALSE, the same value the first and last event handlers
                // return when their flag is not set.
                return LONG_FALSE;
            }
        });
        
        /* sunday */
        this.addIdentifier(new EventIdentifierHandler("sunday", "sun") {
            public String getDescription() {
                return "Day-Of-Week: Sunday (0)";
            }
            public Object getValue(IdentifierMap idm) {
                // Returns the shared 0-based constant, so a rule can name Sunday, or "sun",
                // instead of writing 0.
                return LONG_SUNDAY;
            }
        });
        
        /* monday */
        this.addIdentifier(new EventIdentifierHandler("monday", "mon") {
            public String getDescription() {
                return "Day-Of-Week: Monday (1)";
            }
            public Object getValue(IdentifierMap idm) {
                // Monday resolves to 1, from Calendar.MONDAY 2 minus 1.
                return LONG_MONDAY;
            }
        });
        
        /* tuesday */
        this.addIdentifier(new EventIdentifierHandler("tuesday", "tue") {
            public String getDescription() {
                return "Day-Of-Week: Tuesday (2)";
            }
            public Object getValue(IdentifierMap idm) {
                // Tuesday resolves to 2.
                return LONG_TUESDAY;
            }
        });
        
        /* wednesday */
        this.addIdentifier(new EventIdentifierHandler("wednesday", "wed") {
            public String getDescription() {
                return "Day-Of-Week: Wednesday (3)";
            }
            public Object getValue(IdentifierMap idm) {
                // Wednesday resolves to 3.
                return LONG_WEDNESDAY;
            }
        });
        
        /* thursday */
        this.addIdentifier(new EventIdentifierHandler("thursday", "thu") {
            public String getDescription() {
                return "Day-Of-Week: Thursday (4)";
            }
            public Object getValue(IdentifierMap idm) {
                // Thursday resolves to 4.
                return LONG_THURSDAY;
            }
        });
        
        /* friday */
        this.addIdentifier(new EventIdentifierHandler("friday", "fri") {
            public String getDescription() {
                return "Day-Of-Week: Friday (5)";
            }
            public Object getValue(IdentifierMap idm) {
                // Friday resolves to 5.
                return LONG_FRIDAY;
            }
        });
        
        /* saturday */
        this.addIdentifier(new EventIdentifierHandler("saturday", "sat") {
            public String getDescription() {
                return "Day-Of-Week: Saturday (6)";
            }
            public Object getValue(IdentifierMap idm) {
                // Saturday resolves to 6, the last day registered.
                return LONG_SATURDAY;
            }
        });

    }

    // ------------------------------------------------------------------------

}
