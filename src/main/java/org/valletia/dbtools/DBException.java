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

public class DBException extends Exception {
    public DBException(String msg) { }
    public DBException(String msg, Throwable cause) { }
    public void printException() { }
}
