package org.valletia.dbtools;

/**
*** Receives the records of a select, one call per row, in the select's order
*** (see DBRecord.select(DBSelect,DBRecordHandler)).
**/

public interface DBRecordHandler<RT>
{

    /**
    *** Called for each selected record
    *** @param rcd  The record, with all selected fields loaded
    **/
    public void handleDBRecord(RT rcd)
        throws DBException;

}
