package org.valletia.rule.selector;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The selector language on a small Selector of its own (no database, no licence wait): grammar,
 * values, name lookup, error messages, and the evaluation paths the EventSelector overrides rely on.
 */
public class SelectorTest
{

    /* calls of $COUNT, to see which paths evaluate functions */
    private int countCalls = 0;

    private static abstract class Ftn implements FunctionHandler {
        private String names[];
        Ftn(String... names) { this.names = names; }
        public String[] getNames() { return this.names; }
        public String getUsage() { return this.names[0] + "(...)"; }
        public String getDescription() { return ""; }
        public Class getReturnType() { return Object.class; }
        public Object getDefaultValue() { return LONG_FALSE; }
        public int compareTo(FunctionHandler o) { return this.names[0].compareTo(o.getNames()[0]); }
    }

    private static class Ident implements IdentifierHandler {
        private String names[]; private Object value;
        Ident(Object value, String... names) { this.value = value; this.names = names; }
        public String[] getNames() { return this.names; }
        public String getDescription() { return ""; }
        public Object getValue(IdentifierMap idm) { return this.value; }
        public int compareTo(IdentifierHandler o) { return this.names[0].compareTo(o.getNames()[0]); }
    }

    /* counts calls of the overridable result methods (EventSelector adds its wait there) */
    private class TestSelector extends Selector {
        int overrideCalls = 0;
        TestSelector() {
            this.setFunctionMapFactory(new FunctionMapFactory() {
                protected void initFunctions() {
                    this.addFunction(new Ftn("$MAX", "$BIGGEST") {
                        public Object invokeFunction(FunctionMap fm, Object a[]) {
                            return (a.length == 2)? (Object)Math.max(((Number)a[0]).longValue(), ((Number)a[1]).longValue()) : null;
                        }
                    });
                    this.addFunction(new Ftn("$LEVEL") {
                        public Object invokeFunction(FunctionMap fm, Object a[]) { return (long)fm.getRecursionLevel(); }
                    });
                    this.addFunction(new Ftn("$COUNT") {
                        public Object invokeFunction(FunctionMap fm, Object a[]) { return (long)++SelectorTest.this.countCalls; }
                    });
                    this.addFunction(new Ftn("$NESTED") {
                        public Object invokeFunction(FunctionMap fm, Object a[]) {
                            try {
                                return TestSelector.this.getResult(fm.getRecursionLevel() + 1, "$NESTED", null).getValue();
                            } catch (ParserException pe) {
                                return pe.getMessage();
                            }
                        }
                    });
                }
            });
            this.setIdentifierMapFactory(new IdentifierMapFactory() {
                protected void initIdentifiers() {
                    this.addIdentifier(new Ident(120.0, "speed", "kph"));
                    this.addIdentifier(new Ident("smith", "driverID"));
                    this.addIdentifier(new Ident(null, "nothing"));
                }
            });
        }
        public FunctionMap newFunctionMap(int size, Object obj, boolean sparse) {
            return (obj == null)? new FunctionMap(this.getFunctionMapFactory(), size, sparse) : null;
        }
        public IdentifierMap newIdentifierMap(Object obj) {
            return (obj == null)? new IdentifierMap(this.getIdentifierMapFactory()) : null;
        }
        @Override public Selector.Result getResult(String s, Object o) throws ParserException {
            this.overrideCalls++; return super.getResult(s, o);
        }
        @Override public Selector.Result getResult(int l, String s, Object o) throws ParserException {
            this.overrideCalls++; return super.getResult(l, s, o);
        }
    }

    private final TestSelector sel = new TestSelector();

    private Object eval(String s) throws ParserException {
        return this.sel.getResultValue(s, null);
    }

    private String error(String s) {
        assertFalse(this.sel.checkSyntax(s, null), s);
        return assertThrows(ParserException.class, () -> this.sel.getResultValue(s, null), s).getMessage();
    }

    @Test
    public void grammarAndValues() throws ParserException {
        // precedence, unary operators, Long results for comparisons and logic
        assertEquals(1L, eval("1 + 2 * 3 == 7 && !(2 > 3) || 0"));
        assertEquals(-6L, eval("-2 * 3"));
        assertEquals(3L, eval("17 / 5 - 17 % 5 + 2"));
        assertEquals(1L, eval("10 - 4 - 3 == 3 && 2 <= 2 && 3 >= 4 == 0 && 1 != 2"));
        // hex and decimals; Long and Double mix as numbers
        assertEquals(65.5, eval("0x40 + 1.5"));
        assertEquals(1L, eval("0xF020 == 61472 && 2 == 2.0"));
        // both quote styles; Strings compare without regard to case; '+' joins Strings
        assertEquals(1L, eval("'Smith' == \"smith\" && driverid == 'SMITH' && 'a' < 'B'"));
        assertEquals("ab", eval("'a' + \"b\""));
        // identifiers and functions by any name, any case; '()' optional; expression arguments
        assertEquals(1L, eval("SPEED > 100 && Kph == speed"));
        assertEquals(6L, eval("$biggest(1, 2 * 3)"));
        assertEquals(0L, eval("$LEVEL"));
        // the right side of && and || is evaluated only when needed
        assertEquals(0L, eval("0 && $MAX(1)"));
        assertEquals(1L, eval("1 || $MAX(1)"));
        // a null value equals a null value and compares as ""
        assertEquals(1L, eval("nothing == '' && !nothing"));
        // what is a match
        assertTrue(this.sel.getResult("speed", null).isMatch());
        assertTrue(this.sel.getResult("driverID", null).isMatch());
        assertFalse(this.sel.getResult("0.0", null).isMatch());
        assertFalse(this.sel.getResult("'  '", null).isMatch());
        assertFalse(Selector.RESULT_FALSE.isMatch());
    }

    @Test
    public void errorsSayWhich() {
        assertTrue(error("$NOSUCH(1)").contains("Unknown function: $NOSUCH"));
        assertTrue(error("speed > limit").contains("Unknown identifier: limit"));
        assertTrue(error("speed = 100").contains("'='"));
        assertTrue(error("speed > ").contains("end of selector"));
        assertTrue(error("$MAX(1,2").contains("end of selector"));
        assertTrue(error("(1 + 2) 3").contains("'3'"));
        assertTrue(error("driverID == 'smith").contains("Unterminated string"));
        assertTrue(error("12abc").contains("Invalid number"));
        assertTrue(error("  ").contains("blank"));
        // names are checked in branches that are never evaluated
        assertTrue(error("1 || $NOSUCH").contains("$NOSUCH"));
        // a function that rejects its arguments (null) is named with its arguments
        String msg = assertThrows(ParserException.class, () -> eval("$MAX(1,'x',3)")).getMessage();
        assertTrue(msg.contains("$MAX(1,'x',3)"), msg);
        assertTrue(assertThrows(ParserException.class, () -> eval("5 / (2 - 2)")).getMessage().contains("zero"));
        assertTrue(assertThrows(ParserException.class, () -> eval("-driverID")).getMessage().contains("'smith'"));
        // an unsupported object type
        assertThrows(ParserException.class, () -> this.sel.getResultValue("1", new Object()));
    }

    @Test
    public void evaluationPaths() throws ParserException {
        // checkSyntax parses and resolves names, but does not call functions
        assertTrue(this.sel.checkSyntax("$COUNT() + $COUNT"));
        assertEquals(0, this.countCalls);
        // the level reaches the functions; -1 is the syntax-check level
        assertEquals(-1L, this.sel.getResult(-1, "$LEVEL", null).getValue());
        // the base methods evaluate without calling the overridable getResult variants
        this.sel.overrideCalls = 0;
        assertEquals(1L, this.sel.getResultValue("$COUNT", null));
        this.sel.checkSyntax("$COUNT");
        assertEquals(0, this.sel.overrideCalls);
        this.sel.getResult("$COUNT", null);
        assertEquals(1, this.sel.overrideCalls);
        // rule-in-rule nesting stops
        assertTrue(String.valueOf(eval("$NESTED")).contains("nested too deep"));
    }

}
