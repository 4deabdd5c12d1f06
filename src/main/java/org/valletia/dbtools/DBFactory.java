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

public class DBFactory<RT> {
    public static <T extends DBRecord<T>> DBFactory<T> createDBFactory(String tableName, DBField[] fields, DBFactory.KeyType keyType, Class<T> rcdClass, Class<? extends DBRecordKey<T>> keyClass, boolean editable, boolean viewable) { return null; }
    public void addParentTable(String tableName) { }
    public void setFieldDefaultValue(String fieldName, Object dftVal) { }
    public boolean hasField(String fieldName) { return false; }
    public DBField getField(String fieldName) { return null; }
    public static enum KeyType {
        PRIMARY;
    }
}
