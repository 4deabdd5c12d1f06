package org.valletia.dbtools;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.valletia.util.Print;

/**
*** Console editor of a record.<br>
*** For each editable field ('edit=2') the title and current value are shown, and a new value is
*** read from standard input: a blank line keeps the value, anything else is parsed for the
*** field's type (asked again if invalid).  The record is then saved.  The end of the input
*** ends the editor with an EOFException (nothing is saved).
**/

public class DBEdit
{

    // ------------------------------------------------------------------------

    private DBRecord<?> record = null;

    /**
    *** Constructor
    *** @param rcd  The record to edit
    **/
    public DBEdit(DBRecord<?> rcd)
    {
        this.record = rcd;
    }

    // ------------------------------------------------------------------------

    /**
    *** Edits the record on the console, then saves it
    *** @throws EOFException  At the end of the input
    *** @throws IOException   If the input cannot be read
    *** @throws DBException   If the record cannot be saved
    **/
    public void edit()
        throws IOException, DBException
    {
        DBFactory<?> fact = DBRecord.getFactory(this.record);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Print.sysPrintln("");
        Print.sysPrintln("Edit " + fact.getTableName() + ": " + this.record + "  (blank line keeps the value)");
        for (DBField f : fact.getFields()) {
            if (!f.isEditable()) {
                continue;
            }
            for (;;) {
                Object cur = this.record.getFieldValue(f.getName());
                Print.sysPrint("  " + f.getTitle() + " [" + ((cur != null)? cur : "") + "]: ");
                String line = in.readLine();
                if (line == null) {
                    Print.sysPrintln("");
                    throw new EOFException("End of input");
                }
                if (line.trim().equals("")) {
                    break; // keep
                }
                Object val = f.parseStringValue((f.getJavaClass() == String.class)? line : line.trim());
                if (val == null) {
                    Print.sysPrintln("  Invalid value for " + f.getName() + ": " + line);
                    continue;
                }
                this.record.setFieldValue(f.getName(), val);
                break;
            }
        }
        this.record.save();
        Print.sysPrintln("Saved: " + this.record);
    }

}
