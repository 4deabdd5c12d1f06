/*
 * Parses a selector string into a tree of nodes with a recursive-descent parser, resolves every
 * function and identifier name in that tree against the contexts a subclass builds for the target
 * object, then evaluates the tree, unless only the syntax is being checked. The Parser reads one
 * token ahead and climbs OPERATOR_LEVELS to build ConstNode, IdentifierNode, FunctionNode,
 * UnaryNode and BinaryNode objects. Every node receives the same Context, which holds the
 * FunctionMap and IdentifierMap for one evaluation. resolve must run over the whole tree before
 * eval, because eval uses the handlers that resolve stores. The static helpers convert Long,
 * Double, String and Boolean values for truth tests, comparison and arithmetic.
 */
package org.valletia.rule.selector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
*** <code>Selector</code> parses and evaluates selector expressions against an object (whose
*** functions and identifiers the subclass supplies through <code>newFunctionMap</code> and
*** <code>newIdentifierMap</code>).
*** <pre>
***   $NAME(arg, ...)  function call ('()' is optional when there are no arguments)
***   name             identifier (names of functions and identifiers ignore case)
***   12, 0xF020, 2.5  Long (decimal or hex) and Double numbers
***   'abc', "abc"     Strings
***   ! -              unary not, negation
***   * / %            multiply, divide, remainder
***   + -              add (joins Strings), subtract
***   < <= > >=        compare
***   == !=            equal, not equal (Strings without regard to case)
***   &&               and
***   ||               or
***   ( )              grouping
*** </pre>
*** Comparisons and logical operators return Long 1 (true) or 0 (false). A value is a match when
*** it is a non-zero number, Boolean true, or a non-blank String.
**/

public abstract class Selector
{

    // ------------------------------------------------------------------------

    /* deepest rule-in-rule nesting allowed (a rule that calls itself stops here) */
    private static final int        MAX_RECURSION_LEVEL     = 5;

    /**
     * Shared result that syntax checks return; its value is Long 0, so isMatch is false.
     */
    public  static final Selector.Result RESULT_FALSE       = new Selector.Result(FunctionHandler.LONG_FALSE);

    // ------------------------------------------------------------------------

    /**
    *** The value of an evaluated selector
    **/
    public static class Result
    {
        private Object value = null;
        public Result(Object value) {
            this.value = value;
        }
        /* the value: Long, Double, String, Boolean, or null */
        public Object getValue() {
            return this.value;
        }
        /* true if the value is a non-zero number, Boolean true, or a non-blank String */
        public boolean isMatch() {
            // Numeric-looking Strings count as text here, so a value of "0" is a match:
            // IsTrue("0") takes the String branch, finds it non-blank, and returns true.
            return Selector.IsTrue(this.value);
        }
    }

    // ------------------------------------------------------------------------

    private FunctionMapFactory   functionMapFactory   = null;
    /**
     * Kept for subclasses; _evaluate reaches functions and identifiers only through newFunctionMap
     * and newIdentifierMap.
     */
    private IdentifierMapFactory identifierMapFactory = null;

    protected Selector()
    {
        super();
    }

    // ------------------------------------------------------------------------

    public FunctionMapFactory getFunctionMapFactory()
    {
        return this.functionMapFactory;
    }

    public void setFunctionMapFactory(FunctionMapFactory fmf)
    {
        this.functionMapFactory = fmf;
    }

    public IdentifierMapFactory getIdentifierMapFactory()
    {
        return this.identifierMapFactory;
    }

    public void setIdentifierMapFactory(IdentifierMapFactory imf)
    {
        this.identifierMapFactory = imf;
    }

    /**
    *** Creates the function context for one evaluation against the specified object
    *** @return The FunctionMap, or null if the object type is not supported
    **/
    public abstract FunctionMap newFunctionMap(int sparseSize, Object obj, boolean sparse);

    /**
    *** Creates the identifier context for one evaluation against the specified object
    *** @return The IdentifierMap, or null if the object type is not supported
    **/
    public abstract IdentifierMap newIdentifierMap(Object obj);

    // ------------------------------------------------------------------------

    /**
    *** Checks the syntax of the selector: it must parse, and name only known functions and
    *** identifiers. Nothing is evaluated.
    **/
    public boolean checkSyntax(String selector)
    {
        // With a null object, the result depends on whether the subclass builds contexts for null;
        // if it returns no context, the ParserException turns this into false.
        return this.checkSyntax(selector, null);
    }

    /**
    *** Checks the syntax of the selector for the specified object type. Nothing is evaluated.
    *** @return True if the selector is valid, false otherwise (the ParserException is not thrown)
    **/
    public boolean checkSyntax(String selector, Object obj)
    {
        try {
            // Level -1 tells the FunctionMap that this is a syntax check, and evaluate=false stops
            // after names are resolved. Any ParserException (a parse error, an unknown name or an
            // unsupported object) gives false; other exceptions propagate.
            this._evaluate(-1, selector, obj, false);
            return true;
        } catch (ParserException pe) {
            return false;
        }
    }

    /**
    *** Evaluates the selector against the object
    *** @return The value of the selector
    **/
    public Object getResultValue(String selector, Object obj)
        throws ParserException
    {
        return this._evaluate(0, selector, obj, true).getValue();
    }

    /**
    *** Evaluates the selector against the object
    *** @return The value of the selector as a Result
    **/
    public Selector.Result getResult(String selector, Object obj)
        throws ParserException
    {
        return this._evaluate(0, selector, obj, true);
    }

    /**
    *** Evaluates the selector against the object
    *** @param recursionLevel  The rule-in-rule nesting depth (0 at the top; negative while
    ***                        checking syntax, where functions that evaluate other selectors
    ***                        return their default)
    *** @return The value of the selector as a Result
    **/
    public Selector.Result getResult(int recursionLevel, String selector, Object obj)
        throws ParserException
    {
        // A caller nesting one evaluation inside another passes a deeper level. A negative level
        // reaches the FunctionMap unchanged, even though the tree is still evaluated.
        return this._evaluate(recursionLevel, selector, obj, true);
    }

    // ------------------------------------------------------------------------

    /* parse, resolve the names, and (if 'evaluate') evaluate */
    private Selector.Result _evaluate(int level, String selector, Object obj, boolean evaluate)
        throws ParserException
    {
        // Levels up to 5 are allowed, so a level of 6 throws. This happens before parsing, so even
        // a malformed selector reports the depth error first.
        if (level > MAX_RECURSION_LEVEL) {
            throw new ParserException("Selector nested too deep (more than " + MAX_RECURSION_LEVEL + " levels): " + selector);
        }

        /* parse */
        Parser parser = new Parser(selector);
        // Parsing runs first so that the parser's set of distinct function names is filled, and
        // its size becomes the sparse map's capacity hint.
        Node root = parser.parse();

        /* contexts */
        FunctionMap fmap = this.newFunctionMap(parser.functionNames.size(), obj, true);
        if (fmap == null) {
            throw new ParserException("Unsupported selector object type: " + ((obj != null)? obj.getClass().getName() : "null"));
        }
        // Set before anything is resolved or invoked, so that the FunctionMap (and any subclass or
        // handler reading it through fmap) sees this evaluation's depth.
        fmap.setRecursionLevel(level);
        IdentifierMap idm = this.newIdentifierMap(obj);
        if (idm == null) {
            throw new ParserException("Unsupported selector object type: " + ((obj != null)? obj.getClass().getName() : "null"));
        }

        /* resolve every name, even in branches that would not be evaluated */
        Context ctx = new Context(fmap, idm);
        // Resolves every node, including the right side of && or || that eval may skip, so an
        // unknown name fails even in a branch that would not run.
        root.resolve(ctx);
        if (!evaluate) {
            return RESULT_FALSE;
        }

        /* evaluate */
        return new Selector.Result(root.eval(ctx));

    }

    // ------------------------------------------------------------------------
    // Values

    /* true if the value is a non-zero number, Boolean true, or a non-blank String */
    private static boolean IsTrue(Object v)
    {
        // Double is checked before the general Number case so that 0.5 is true; a Float 0.5
        // reaches the Number branch, truncates to 0, and counts as false.
        if (v instanceof Boolean) {
            return ((Boolean)v).booleanValue();
        } else
        if (v instanceof Double) {
            return ((Double)v).doubleValue() != 0.0;
        } else
        if (v instanceof Number) {
            return ((Number)v).longValue() != 0L;
        } else
        if (v instanceof String) {
            return !((String)v).trim().equals("");
        } else {
            // null and every other type count as false.
            return false;
        }
    }

    /* Long, Double, or null if the value is not a number (Boolean is 1/0) */
    private static Number NumberValue(Object v)
    {
        // Boolean becomes Long 1 or 0, so true + 1 gives 2.
        if (v instanceof Boolean) {
            return ((Boolean)v).booleanValue()? FunctionHandler.LONG_TRUE : FunctionHandler.LONG_FALSE;
        } else
        if ((v instanceof Double) || (v instanceof Float)) {
            return new Double(((Number)v).doubleValue());
        } else
        if (v instanceof Number) {
            // Other Number types become Long through longValue, dropping any fraction.
            return new Long(((Number)v).longValue());
        } else {
            // Strings and null give null here; callers fall back to ParseNumber for Strings.
            return null;
        }
    }

    /* the number in a String, or null */
    private static Number ParseNumber(Object v)
    {
        if (!(v instanceof String)) {
            return null;
        }
        String s = ((String)v).trim();
        try {
            // Tries Long first so that "12" stays integral; "2.5" fails here and becomes Double
            // 2.5 below.
            return new Long(Long.parseLong(s));
        } catch (NumberFormatException nfe) {
            // not a Long
        }
        try {
            return s.equals("")? null : new Double(Double.parseDouble(s));
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private static String StringValue(Object v)
    {
        // null becomes "", so it joins and compares as an empty String.
        return (v != null)? v.toString() : "";
    }

    /* the number value of an operand (a String must hold a number) */
    private static Number NumericOperand(String op, Object v)
        throws ParserException
    {
        // Example: '-' applied to "3" gives Long 3 through ParseNumber, while "abc" throws
        // "Operator '-' needs a number, found 'abc'".
        Number n = NumberValue(v);
        if (n == null) {
            n = ParseNumber(v);
        }
        if (n == null) {
            throw new ParserException("Operator '" + op + "' needs a number, found " + Quote(v));
        }
        return n;
    }

    private static String Quote(Object v)
    {
        // Quotes Strings in messages so that '5' can be told apart from 5; null prints as null.
        return (v instanceof String)? ("'" + v + "'") : String.valueOf(v);
    }

    /* compare: numbers by value, otherwise as Strings without regard to case */
    private static int Compare(Object a, Object b)
    {
        // Text is converted to a number only when the other side is already a number.
        // Compare(10L,"9") parses "9" and gives a positive result, while Compare("10","9")
        // compares the text and gives a negative result, because '1' sorts before '9'.
        Number na = NumberValue(a);
        Number nb = NumberValue(b);
        if ((na != null) && (nb == null)) {
            nb = ParseNumber(b);
        } else
        if ((na == null) && (nb != null)) {
            na = ParseNumber(a);
        }
        // If a String operand does not parse, both sides fall through to the text comparison
        // below; for example, 10 against "abc" compares "10" with "abc".
        if ((na != null) && (nb != null)) {
            // Two Longs are compared exactly; converting them to double could make large distinct
            // values look equal.
            if ((na instanceof Long) && (nb instanceof Long)) {
                return Long.compare(na.longValue(), nb.longValue());
            }
            double da = na.doubleValue(), db = nb.doubleValue();
            return (da < db)? -1 : (da > db)? 1 : 0;
        }
        // null compares as "", so Compare(null, 5L) compares "" with "5" and is negative.
        return StringValue(a).compareToIgnoreCase(StringValue(b));
    }

    private static Object Arithmetic(String op, Object a, Object b)
        throws ParserException
    {
        // Any String operand makes '+' a join, so 1 + "2" gives "12", not 3; the other operators
        // need numbers.
        if (op.equals("+") && ((a instanceof String) || (b instanceof String))) {
            return StringValue(a) + StringValue(b);
        }
        Number na = NumericOperand(op, a);
        Number nb = NumericOperand(op, b);
        // Two Longs use integer arithmetic, so 7 / 2 gives 3 and -7 / 2 gives -3. The default case
        // covers '%', the only other operator that reaches here.
        if ((na instanceof Long) && (nb instanceof Long)) {
            long la = na.longValue(), lb = nb.longValue();
            switch (op.charAt(0)) {
                case '+': return new Long(la + lb);
                case '-': return new Long(la - lb);
                case '*': return new Long(la * lb);
                case '/': if (lb == 0L) { throw new ParserException("Division by zero"); }
                          return new Long(la / lb);
                default : if (lb == 0L) { throw new ParserException("Division by zero"); }
                          return new Long(la % lb);
            }
        } else {
            // If either operand is a Double, the result is a Double: 7 / 2.0 gives 3.5. Division
            // by zero is checked only for Longs, so 1.0 / 0 gives Infinity.
            double da = na.doubleValue(), db = nb.doubleValue();
            switch (op.charAt(0)) {
                case '+': return new Double(da + db);
                case '-': return new Double(da - db);
                case '*': return new Double(da * db);
                case '/': return new Double(da / db);
                default : return new Double(da % db);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Expression tree

    private static class Context
    {
        FunctionMap   fmap;
        IdentifierMap idm;
        Context(FunctionMap fmap, IdentifierMap idm) {
            this.fmap = fmap;
            this.idm  = idm;
        }
    }

    /**
     * Each node is resolved once over the whole tree before eval; eval relies on the handlers that
     * resolve stored.
     */
    private static abstract class Node
    {
        abstract void resolve(Context ctx) throws ParserException;
        abstract Object eval(Context ctx) throws ParserException;
    }

    private static class ConstNode
        extends Node
    {
        private Object value;
        ConstNode(Object value) {
            this.value = value;
        }
        void resolve(Context ctx) {
        }
        Object eval(Context ctx) {
            return this.value;
        }
    }

    private static class IdentifierNode
        extends Node
    {
        private String            name;
        private IdentifierHandler handler = null;
        IdentifierNode(String name) {
            this.name = name;
        }
        void resolve(Context ctx) throws ParserException {
            // The lookup ignores case and surrounding space, through the factory.
            this.handler = ctx.idm.getIdentifier(this.name);
            if (this.handler == null) {
                throw new ParserException("Unknown identifier: " + this.name);
            }
        }
        Object eval(Context ctx) {
            return this.handler.getValue(ctx.idm);
        }
    }

    private static class FunctionNode
        extends Node
    {
        private String          name;
        private Node            args[];
        private FunctionHandler handler = null;
        FunctionNode(String name, Node args[]) {
            this.name = name;
            this.args = args;
        }
        void resolve(Context ctx) throws ParserException {
            // A sparse FunctionMap caches each looked-up key, including keys it did not find.
            this.handler = ctx.fmap.getFunction(this.name);
            if (this.handler == null) {
                throw new ParserException("Unknown function: " + this.name);
            }
            for (Node a : this.args) {
                a.resolve(ctx);
            }
        }
        /**
         * Every argument is evaluated, left to right, before the function runs; there is no
         * short-circuiting inside argument lists.
         */
        Object eval(Context ctx) throws ParserException {
            Object argv[] = new Object[this.args.length];
            for (int i = 0; i < this.args.length; i++) {
                argv[i] = this.args[i].eval(ctx);
            }
            // Goes through the FunctionMap so that a context subclass can decline to run the
            // function and return its default value instead.
            Object rtn = ctx.fmap.invokeFunction(this.handler, argv);
            // A null result means the function rejected its arguments, for example "Invalid
            // arguments for function $f('a',2), usage: ...".
            if (rtn == null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < argv.length; i++) {
                    if (i > 0) { sb.append(","); }
                    sb.append(Quote(argv[i]));
                }
                throw new ParserException("Invalid arguments for function " + this.name + "(" + sb + ")" + 
                    ", usage: " + this.handler.getUsage());
            }
            return rtn;
        }
    }

    private static class UnaryNode
        extends Node
    {
        private String op;
        private Node   node;
        UnaryNode(String op, Node node) {
            this.op   = op;
            this.node = node;
        }
        void resolve(Context ctx) throws ParserException {
            this.node.resolve(ctx);
        }
        Object eval(Context ctx) throws ParserException {
            Object v = this.node.eval(ctx);
            if (this.op.equals("!")) {
                // '!' always gives Long 1 or 0, whatever the operand's type.
                return IsTrue(v)? FunctionHandler.LONG_FALSE : FunctionHandler.LONG_TRUE;
            }
            // The only other unary operator is '-'. A String such as "5" is parsed and negated to
            // Long -5; the parser produces a literal -5 as negation applied to 5.
            Number n = NumericOperand(this.op, v);
            return (n instanceof Long)? (Object)new Long(-n.longValue()) : (Object)new Double(-n.doubleValue());
        }
    }

    private static class BinaryNode
        extends Node
    {
        private String op;
        private Node   left;
        private Node   right;
        BinaryNode(String op, Node left, Node right) {
            this.op    = op;
            this.left  = left;
            this.right = right;
        }
        void resolve(Context ctx) throws ParserException {
            this.left.resolve(ctx);
            this.right.resolve(ctx);
        }
        Object eval(Context ctx) throws ParserException {
            Object a = this.left.eval(ctx);
            // The result is Long 1 or 0, not the operand's value; for example, 'abc' || 0 gives 1.
            if (this.op.equals("&&")) {
                // the right side is evaluated only when needed
                return (IsTrue(a) && IsTrue(this.right.eval(ctx)))? FunctionHandler.LONG_TRUE : FunctionHandler.LONG_FALSE;
            } else
            if (this.op.equals("||")) {
                return (IsTrue(a) || IsTrue(this.right.eval(ctx)))? FunctionHandler.LONG_TRUE : FunctionHandler.LONG_FALSE;
            }
            Object b = this.right.eval(ctx);
            boolean t;
            if (this.op.equals("==")) {
                // Two nulls are equal. null == '' is also true, because Compare treats null as "".
                // 'ABC' == 'abc' is true, and 5 == 5.0 is true through the double comparison.
                t = ((a == null) && (b == null)) || (Compare(a,b) == 0);
            } else
            if (this.op.equals("!=")) {
                t = !(((a == null) && (b == null)) || (Compare(a,b) == 0));
            } else
            if (this.op.equals("<")) {
                t = Compare(a,b) < 0;
            } else
            if (this.op.equals("<=")) {
                t = Compare(a,b) <= 0;
            } else
            if (this.op.equals(">")) {
                t = Compare(a,b) > 0;
            } else
            if (this.op.equals(">=")) {
                t = Compare(a,b) >= 0;
            } else {
                // Only + - * / % remain here, because the parser builds BinaryNodes only from
                // OPERATOR_LEVELS.
                return Arithmetic(this.op, a, b);
            }
            return t? FunctionHandler.LONG_TRUE : FunctionHandler.LONG_FALSE;
        }
    }

    // ------------------------------------------------------------------------
    // Parser

    /* operators by precedence, lowest first */
    private static final String OPERATOR_LEVELS[][] = {
        { "||" },
        { "&&" },
        { "==", "!=" },
        { "<=", ">=", "<", ">" },
        { "+", "-" },
        { "*", "/", "%" },
    };

    /* every operator token, longest first */
    private static final String OPERATORS[] = {
        "||", "&&", "==", "!=", "<=", ">=", "<", ">", "+", "-", "*", "/", "%", "!", "(", ")", ","
    };

    /**
     * Reads one token ahead. After each call to next, at most one of tokOp, tokName and tokValue
     * is set, and none is set when tokEnd is true.
     */
    private static class Parser
    {

        private String      sel;
        private int         pos          = 0;
        private String      tokOp        = null;  // operator/punctuation token
        private String      tokName      = null;  // identifier or '$'function name
        private Object      tokValue     = null;  // Number or String literal
        private int         tokPos       = 0;
        private boolean     tokEnd       = false;
        /**
         * Function names are stored in lower case, so $F and $f count once in the capacity hint.
         */
        Set<String>         functionNames = new LinkedHashSet<String>();

        Parser(String sel) {
            // A null selector becomes empty text, which parse then rejects as blank.
            this.sel = (sel != null)? sel : "";
        }

        Node parse() throws ParserException {
            if (this.sel.trim().equals("")) {
                throw new ParserException("Selector is blank");
            }
            // Loads the first token; every parse method expects the current token to be the one it
            // should examine.
            this.next();
            Node n = this.parseLevel(0);
            // Leftover tokens are an error: "1 2" reports "Unexpected '2' at position 3".
            if (!this.tokEnd) {
                throw this.unexpected();
            }
            return n;
        }

        private ParserException unexpected() {
            // The text from tokPos to pos is the current token, and positions are reported
            // counting from 1.
            String tok = this.tokEnd? "end of selector" : ("'" + this.sel.substring(this.tokPos, this.pos) + "'");
            return new ParserException("Unexpected " + tok + " at position " + (this.tokPos + 1) + " in selector: " + this.sel);
        }

        private boolean isOp(String op) {
            return (this.tokOp != null) && this.tokOp.equals(op);
        }

        /* binary operators of precedence level 'lvl' and above */
        private Node parseLevel(int lvl) throws ParserException {
            // Past the last level of the table, operands are unary expressions or primaries.
            if (lvl >= OPERATOR_LEVELS.length) {
                return this.parseUnary();
            }
            // Each level parses the operands of the next, higher level, so "1 + 2 * 3" gives 7.
            // The loop builds a left-associative chain: "10 - 3 - 2" gives (10-3)-2 = 5.
            Node left = this.parseLevel(lvl + 1);
            for (;;) {
                String op = null;
                for (String o : OPERATOR_LEVELS[lvl]) {
                    if (this.isOp(o)) { op = o; break; }
                }
                if (op == null) {
                    return left;
                }
                this.next();
                left = new BinaryNode(op, left, this.parseLevel(lvl + 1));
            }
        }

        private Node parseUnary() throws ParserException {
            // Unary operators bind tighter than every binary operator: "-2 * 3" is (-2)*3 and "!a
            // == b" is (!a)==b. They may repeat, so "--5" gives 5.
            if (this.isOp("!") || this.isOp("-")) {
                String op = this.tokOp;
                this.next();
                return new UnaryNode(op, this.parseUnary());
            }
            return this.parsePrimary();
        }

        private Node parsePrimary() throws ParserException {
            // Literals are checked first, so a quoted word is always a String constant, never a
            // name.
            if (this.tokValue != null) {
                Node n = new ConstNode(this.tokValue);
                this.next();
                return n;
            } else
            if ((this.tokName != null) && this.tokName.startsWith("$")) {
                String name = this.tokName;
                this.functionNames.add(name.toLowerCase());
                this.next();
                List<Node> args = new ArrayList<Node>();
                if (this.isOp("(")) {
                    this.next();
                    if (!this.isOp(")")) {
                        for (;;) {
                            args.add(this.parseLevel(0));
                            if (this.isOp(",")) {
                                this.next();
                            } else {
                                break;
                            }
                        }
                    }
                    if (!this.isOp(")")) {
                        throw this.unexpected();
                    }
                    this.next();
                }
                return new FunctionNode(name, args.toArray(new Node[args.size()]));
            } else
            if (this.tokName != null) {
                Node n = new IdentifierNode(this.tokName);
                this.next();
                return n;
            } else
            if (this.isOp("(")) {
                this.next();
                Node n = this.parseLevel(0);
                if (!this.isOp(")")) {
                    throw this.unexpected();
                }
                this.next();
                return n;
            } else {
                throw this.unexpected();
            }
        }

        /* read the next token */
        private void next() throws ParserException {
            this.tokOp    = null;
            this.tokName  = null;
            this.tokValue = null;
            // tokPos is set after skipping whitespace, so error positions point at the token
            // itself.
            while ((this.pos < this.sel.length()) && Character.isWhitespace(this.sel.charAt(this.pos))) {
                this.pos++;
            }
            this.tokPos = this.pos;
            this.tokEnd = (this.pos >= this.sel.length());
            if (this.tokEnd) {
                return;
            }
            char ch = this.sel.charAt(this.pos);
            // There are no escape sequences: a literal ends at the next matching quote, so 'it"s'
            // holds a double quote, but a String cannot contain its own quote character.
            if ((ch == '\'') || (ch == '"')) {
                // String literal
                int end = this.sel.indexOf(ch, this.pos + 1);
                if (end < 0) {
                    throw new ParserException("Unterminated string at position " + (this.pos + 1) + " in selector: " + this.sel);
                }
                this.tokValue = this.sel.substring(this.pos + 1, end);
                this.pos = end + 1;
            } else
            if (Character.isDigit(ch) || ((ch == '.') && this.isDigitAt(this.pos + 1))) {
                this.tokValue = this.readNumber();
            } else
            if ((ch == '$') || Character.isLetter(ch) || (ch == '_')) {
                // '$'function name or identifier
                int end = this.pos + 1;
                // After its first character a name may hold letters, digits and underscores; '$'
                // is allowed only at the start, so "$1a" is a valid function name.
                while ((end < this.sel.length()) && (Character.isLetterOrDigit(this.sel.charAt(end)) || (this.sel.charAt(end) == '_'))) {
                    end++;
                }
                if (end == this.pos + 1 && (ch == '$')) {
                    throw new ParserException("Missing function name after '$' at position " + (this.pos + 1) + " in selector: " + this.sel);
                }
                this.tokName = this.sel.substring(this.pos, end);
                this.pos = end;
            } else {
                // Two-character operators come before their one-character prefixes, so "<=" is
                // never read as '<' then '='. A lone '=' or '&' is an invalid character.
                for (String op : OPERATORS) {
                    if (this.sel.startsWith(op, this.pos)) {
                        this.tokOp = op;
                        this.pos += op.length();
                        return;
                    }
                }
                throw new ParserException("Invalid character '" + ch + "' at position " + (this.pos + 1) + " in selector: " + this.sel);
            }
        }

        private boolean isDigitAt(int p) {
            return (p < this.sel.length()) && Character.isDigit(this.sel.charAt(p));
        }

        /* Long (decimal, or hex with '0x') or Double */
        private Number readNumber() throws ParserException {
            int start = this.pos;
            int end   = this.pos;
            String s  = this.sel;
            Number num;
            try {
                // Hex is read as unsigned, so 0xFFFFFFFFFFFFFFFF becomes Long -1. "0x" with no
                // digits fails to parse and reports "Invalid number '0x'". Hex is never a Double.
                if (s.startsWith("0x", start) || s.startsWith("0X", start)) {
                    end = start + 2;
                    while ((end < s.length()) && (Character.digit(s.charAt(end),16) >= 0)) { end++; }
                    num = new Long(Long.parseUnsignedLong(s.substring(start + 2, end), 16));
                } else {
                    boolean dbl = false;
                    while (this.isDigitAt(end)) { end++; }
                    // A trailing dot still makes a Double: "2." becomes 2.0.
                    if ((end < s.length()) && (s.charAt(end) == '.')) {
                        dbl = true;
                        end++;
                        while (this.isDigitAt(end)) { end++; }
                    }
                    // An exponent is taken only when digits follow, so "1e3" becomes Double 1000.0
                    // without a dot. "2e" stops before the 'e', which the check below then
                    // rejects.
                    if ((end < s.length()) && ((s.charAt(end) == 'e') || (s.charAt(end) == 'E'))) {
                        int e = end + 1;
                        if ((e < s.length()) && ((s.charAt(e) == '+') || (s.charAt(e) == '-'))) { e++; }
                        if (this.isDigitAt(e)) {
                            dbl = true;
                            end = e;
                            while (this.isDigitAt(end)) { end++; }
                        }
                    }
                    String n = s.substring(start, end);
                    // A decimal literal too large for a Long throws NumberFormatException and is
                    // reported as an invalid number.
                    num = dbl? (Number)new Double(Double.parseDouble(n)) : (Number)new Long(Long.parseLong(n));
                }
            } catch (NumberFormatException nfe) {
                // Makes sure the message shows at least one character of the bad number.
                end = Math.max(end, start + 1);
                throw new ParserException("Invalid number '" + s.substring(start, end) + "' at position " + (start + 1) + " in selector: " + s);
            }
            // A number must not run straight into a name: "12abc" reports "Invalid number '12a'",
            // and "0x1G" reports "Invalid number '0x1G'".
            if ((end < s.length()) && (Character.isLetterOrDigit(s.charAt(end)) || (s.charAt(end) == '_'))) {
                throw new ParserException("Invalid number '" + s.substring(start, end + 1) + "' at position " + (start + 1) + " in selector: " + s);
            }
            this.pos = end;
            return num;
        }

    }

    // ------------------------------------------------------------------------

}
