// SHELL: generated placeholder, to be replaced
package org.valletia.dbtools;

import java.util.*;
import java.io.*;
import java.sql.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class DBSelect<RT> {
    public DBSelect(DBFactory<RT> factory) { }
    public DBWhere createDBWhere() { return null; }
    public void setWhere(String where) { }
    public void setSelectedFields(String... fields) { }
    public void setOrderByFields(String... fields) { }
    public void setOrderAscending(boolean ascending) { }
    public void setLimit(long limit) { }
}
