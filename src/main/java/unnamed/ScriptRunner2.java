/*
 * Interprets the host's script one line at a time, tokenising a line again with the shared Lexer
 * each time it is visited. start() resets the state and indexes the script's functions; evaluate
 * then hands each line to statement, which returns the next line to run and recurses into runIf,
 * runWhile and callScript for blocks. Expressions are parsed by recursive descent, one method per
 * precedence level, reading tokens from a Line cursor. Return and exit both unwind by throwing
 * ControlFlowException: retVal carries the value and the exiting flag tells an exit from a return.
 * Errors are ScriptExceptions with a one-based line number, thrown unchecked through rethrow.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the lines of a ScriptHost. One statement a line:
 * <pre>
 * int a, b = 2          string s = "x"          a = b * (a + 1)          call(a, "t")
 * if a &gt; 1 [then] ... elseif a == 1 ... else ... endif          while a &lt; 5 ... endwhile
 * func f(int x, string y) ... return x ... endfunc          return v          exit v
 * </pre>
 * Values are Integer and String; + joins when either side is a String; conditions are true for a
 * non-zero Integer or a non-empty String. A call goes to the function of that name in the script,
 * else to the host. Variables must be declared; array-valued variables (Vector or Object[]) take
 * an index.
 */
final class ScriptRunner2 {
    /**
     * Owner of the script; calls to names that the script does not define as functions go to its
     * invokeExternal.
     */
    private final ScriptHost host;
    private LineBuffer code;
    /**
     * One lexer serves every tokens call, so each line's tokens are copied out into a Line before
     * the lexer is pointed at another line.
     */
    private final Lexer lexer = new Lexer();
    /**
     * Variables declared outside any function; start() replaces the table.
     */
    private Hashtable globals = new Hashtable();
    /**
     * Variables of the running script function, or null at top level; declare writes here when it
     * is non-null, and callScript saves and restores it around each call.
     */
    private Hashtable locals;
    /**
     * Function name to the line index of its func line, filled by start() so a function can be
     * called before the line that defines it.
     */
    private Hashtable functions = new Hashtable();
    /**
     * Value of the last return or exit; callScript takes it and clears it after a return.
     */
    private Object retVal;
    /**
     * Set by exit or execute; volatile so a change made on another thread is seen by the checks in
     * evaluate and runWhile, which stop before the next statement.
     */
    private volatile boolean exiting;

    /**
     * The tokens of one line and the read position.
     */
    private static final class Line {
        /**
         * Zero-based index of the line in the LineBuffer.
         */
        final int number;
        /**
         * Token types, always ending with the end-of-line token 9300 that tokens stores.
         */
        final int[] types;
        final Object[] values;
        int pos;

        Line(int number, int[] types, Object[] values) {
            this.number = number;
            this.types = types;
            this.values = values;
        }

        /**
         * Type of the next token without consuming it; 9300 once past the end.
         */
        int peek() {
            return pos < types.length ? types[pos] : 9300;
        }

        /**
         * Past the end this keeps returning the last type, the end-of-line token, without moving
         * pos.
         */
        int next() {
            return pos < types.length ? types[pos++] : types[types.length - 1];
        }

        /**
         * Value of the token most recently returned by next, so pos must be at least one.
         */
        Object value() {
            return values[pos - 1];
        }
    }

    ScriptRunner2(ScriptHost host) {
        this.host = host;
    }

    public final void setLines(LineBuffer lines) {
        this.code = lines;
    }

    /**
     * Readies a new run: no variables, no value, and the script's functions found.
     */
    public final void start() {
        globals = new Hashtable();
        locals = null;
        retVal = null;
        exiting = false;
        functions = new Hashtable();
        int count = code.lines.size();
        for (int i = 0; i < count; ++i) {
            Line line = tokens(i);
            // A line that starts with func followed by the call-name token 9600 registers that
            // name; a later definition with the same name replaces the earlier one.
            if (line.next() == 9900 && line.next() == 9600) {
                functions.put(line.value(), new Integer(i));
            }
        }
    }

    /**
     * Ends the run with the value: the thread running the script stops before its next statement.
     */
    public final void execute(Object value) throws ControlFlowException {
        // Set before throwing, so callScript treats the exception as an exit and keeps unwinding,
        // and a run on another thread halts at its next statement check.
        retVal = value;
        exiting = true;
        throw new ControlFlowException();
    }

    /**
     * The value of the last return or exit.
     */
    public final Object fallback() {
        return retVal;
    }

    /**
     * Runs the lines from..to (inclusive).
     */
    public final Object evaluate(int from, int to) throws ControlFlowException {
        int line = from;
        // Each statement returns the line after itself, or after the block it ran or skipped, so
        // lines inside a block are not visited a second time here.
        while (line <= to) {
            // Checked before every statement, so an exit unwinds from any depth of nesting.
            if (exiting) {
                throw new ControlFlowException();
            }
            line = statement(line, to);
        }
        // Normal completion gives null; values come back only through ControlFlowException and
        // retVal.
        return null;
    }

    private Line tokens(int number) {
        // The line is lexed again on every visit, so a loop body is tokenised on each pass.
        lexer.setSource(code.getLine(number));
        Vector types = new Vector();
        Vector values = new Vector();
        int type;
        do {
            // tokenValue is read right after nextToken, pairing each type with its value; the
            // final 9300 entry is stored too.
            type = lexer.nextToken();
            types.addElement(new Integer(type));
            values.addElement(lexer.tokenValue);
        } while (type != 9300);
        int[] t = new int[types.size()];
        for (int i = 0; i < t.length; ++i) {
            t[i] = ((Integer) types.elementAt(i)).intValue();
        }
        Object[] v = new Object[values.size()];
        values.copyInto(v);
        return new Line(number, t, v);
    }

    private static ScriptException error(Line line, String message) {
        return new ScriptException(new StringBuffer().append(message).append(" at line ").append(line.number + 1).toString());
    }

    private static void expect(Line line, int type, String what) {
        if (line.next() != type) {
            // rethrow lets the checked ScriptException leave a method that does not declare it.
            throw ScriptRunner2.<RuntimeException>rethrow(error(line, new StringBuffer("expected ").append(what).toString()));
        }
    }

    private static void end(Line line) {
        expect(line, 9300, "end of line");
    }

    /**
     * Runs the statement at the line and returns the line to run next.
     */
    private int statement(int number, int to) throws ControlFlowException {
        // The first token picks the statement kind; each case consumes the rest of the line and
        // checks that nothing is left after it.
        Line line = tokens(number);
        int type = line.next();
        switch (type) {
            case 9300:
                return number + 1;
            case 10300:
            case 10400:
                declare(line, type);
                return number + 1;
            // Plain assignment: the name must already be declared, see setVariable.
            case 9000: {
                String name = (String) line.value();
                expect(line, 11900, "=");
                setVariable(line, name, expression(line));
                end(line);
                return number + 1;
            }
            // Indexed assignment such as a[i] = v: index and value are evaluated before the
            // variable is looked up, and it must hold a Vector or an Object[].
            case 9650: {
                String name = (String) line.value();
                expect(line, 91, "[");
                int index = toInt(line, expression(line));
                expect(line, 93, "]");
                expect(line, 11900, "=");
                Object value = expression(line);
                end(line);
                Object array = getVariable(line, name);
                if (array instanceof Vector) {
                    ((Vector) array).setElementAt(value, index);
                } else if (array instanceof Object[]) {
                    ((Object[]) array)[index] = value;
                } else {
                    throw rethrow(error(line, new StringBuffer(name).append(" is not an array").toString()));
                }
                return number + 1;
            }
            case 9600:
                // Steps back onto the name so primary parses the whole call; the call's value is
                // discarded.
                line.pos--;
                expression(line);
                end(line);
                return number + 1;
            case 9700:
                return runIf(line, to);
            case 10100:
                return runWhile(line, to);
            case 9900:
                // Met in normal flow, a function body is skipped, not run: execution goes on after
                // its endfunc.
                return findEnd(line, to, 9900, 10000, "endfunc") + 1;
            case 10450:
            case 10455: {
                // A bare return or exit gives null; the value travels in retVal because the thrown
                // exception carries none.
                Object value = line.peek() == 9300 ? null : expression(line);
                end(line);
                retVal = value;
                // Only exit sets exiting; a return unwinds to the nearest callScript, which hands
                // retVal back as the call's value, or out of evaluate at top level.
                if (type == 10455) {
                    exiting = true;
                }
                throw new ControlFlowException();
            }
            default:
                throw rethrow(error(line, new StringBuffer("unexpected ").append(line.value() != null ? line.value() : (Object) new Integer(type)).toString()));
        }
    }

    private void declare(Line line, int type) {
        // Example int a, b = 2: a gets the default 0, the separator token 44 continues the loop, b
        // gets 2; a string declaration defaults to the empty string.
        do {
            if (line.next() != 9000) {
                throw rethrow(error(line, "expected a name"));
            }
            String name = (String) line.value();
            Object value = type == 10300 ? (Object) new Integer(0) : "";
            if (line.peek() == 11900) {
                line.next();
                value = expression(line);
            }
            (locals != null ? locals : globals).put(name, value);
        } while (line.next() == 44);
        // The loop condition consumed the token after the last declarator; stepping back lets end
        // check that it was the end of line.
        line.pos--;
        end(line);
    }

    /**
     * The line of the closing keyword that matches the opening one at line.
     */
    private int findEnd(Line line, int to, int open, int close, String what) {
        // Counts nested openers; with func at 3, func at 5, endfunc at 7 and 9, depth rises to 1
        // at 5, drops to 0 at 7, and 9 is returned.
        int depth = 0;
        for (int i = line.number + 1; i <= to; ++i) {
            int first = tokens(i).next();
            if (first == open) {
                ++depth;
            } else if (first == close) {
                if (depth == 0) {
                    return i;
                }
                --depth;
            }
        }
        // Reported at the opening line when no match lies up to to.
        throw rethrow(error(line, new StringBuffer("missing ").append(what).toString()));
    }

    private int runIf(Line line, int to) throws ControlFlowException {
        // The branch lines (if, elseif..., else) at this level, and the endif.
        Vector branches = new Vector();
        branches.addElement(new Integer(line.number));
        int depth = 0;
        int endif = -1;
        // Nested ifs raise depth so their else, elseif and endif lines are passed over; the scan
        // stops at the matching endif.
        for (int i = line.number + 1; i <= to && endif == -1; ++i) {
            int first = tokens(i).next();
            if (first == 9700) {
                ++depth;
            } else if (first == 9800) {
                if (depth == 0) {
                    endif = i;
                } else {
                    --depth;
                }
            } else if (depth == 0 && (first == 9850 || first == 9855)) {
                branches.addElement(new Integer(i));
            }
        }
        if (endif == -1) {
            throw rethrow(error(line, "missing endif"));
        }
        // Adding the endif closes the last branch, so branch b runs the lines between its own
        // entry and the next one.
        branches.addElement(new Integer(endif));
        for (int b = 0; b < branches.size() - 1; ++b) {
            int at = ((Integer) branches.elementAt(b)).intValue();
            // The if line is already read past its keyword; other branch lines are tokenised again
            // and their keyword consumed here.
            Line branch = b == 0 ? line : tokens(at);
            if (b != 0) {
                branch.next();
            }
            boolean taken;
            // The token just consumed is the branch keyword; 9850 takes no condition and is always
            // taken, which makes it the else branch.
            if (branch.types[branch.pos - 1] == 9850) {
                end(branch);
                taken = true;
            } else {
                taken = isTrue(expression(branch));
                // Skips the optional then after a condition.
                if (branch.peek() == 9875) {
                    branch.next();
                }
                end(branch);
            }
            if (taken) {
                evaluate(at + 1, ((Integer) branches.elementAt(b + 1)).intValue() - 1);
                // At most one branch runs; the conditions of later branches are not evaluated.
                break;
            }
        }
        return endif + 1;
    }

    private int runWhile(Line line, int to) throws ControlFlowException {
        // The endwhile is found once; the condition line is tokenised again on every pass because
        // reading a Line consumes its cursor.
        int end = findEnd(line, to, 10100, 10200, "endwhile");
        while (true) {
            // Checked on every pass, so an exit also stops a loop whose body is empty and never
            // reaches evaluate's check.
            if (exiting) {
                throw new ControlFlowException();
            }
            Line condition = tokens(line.number);
            condition.next();
            boolean loop = isTrue(expression(condition));
            end(condition);
            if (!loop) {
                return end + 1;
            }
            evaluate(line.number + 1, end - 1);
        }
    }

    /**
     * Locals hide globals of the same name; a name in neither goes to ScriptHost.callExternal, and
     * its ScriptException is reported with this line's number.
     */
    private Object getVariable(Line line, String name) {
        if (locals != null && locals.containsKey(name)) {
            return locals.get(name);
        }
        if (globals.containsKey(name)) {
            return globals.get(name);
        }
        try {
            return ScriptHost.callExternal(name);
        } catch (ScriptException e) {
            throw rethrow(error(line, e.getMessage()));
        }
    }

    /**
     * Assignment never creates a variable: an undeclared name goes to ScriptHost.rejectExternal,
     * whose ScriptException is reported with the line.
     */
    private void setVariable(Line line, String name, Object value) {
        if (locals != null && locals.containsKey(name)) {
            locals.put(name, value);
        } else if (globals.containsKey(name)) {
            globals.put(name, value);
        } else {
            try {
                ScriptHost.rejectExternal(name);
            } catch (ScriptException e) {
                throw rethrow(error(line, e.getMessage()));
            }
        }
    }

    /**
     * True for a non-zero Integer or any other value whose text is non-empty; null is false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue() != 0;
        }
        return value != null && !"".equals(value.toString());
    }

    /**
     * Comparisons and logic yield Integer 1 or 0.
     */
    private static Integer bool(boolean value) {
        return new Integer(value ? 1 : 0);
    }

    private static int toInt(Line line, Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        throw rethrow(error(line, new StringBuffer("not a number: ").append(value).toString()));
    }

    /**
     * Precedence from loosest: or here, then and, comparison, plus and minus, times, divide and
     * remainder, unary, primary. Both operands are evaluated before combining, so a call on the
     * right runs even when the left side already decides the result.
     */
    private Object expression(Line line) {
        Object a = conjunction(line);
        while (line.peek() == 11000) {
            line.next();
            Object b = conjunction(line);
            a = bool(isTrue(a) || isTrue(b));
        }
        return a;
    }

    private Object conjunction(Line line) {
        Object a = comparison(line);
        while (line.peek() == 10900) {
            line.next();
            Object b = comparison(line);
            a = bool(isTrue(a) && isTrue(b));
        }
        return a;
    }

    /**
     * Comparisons chain left to right, so a < b < c compares the 0 or 1 from a < b with c.
     */
    private Object comparison(Line line) {
        Object a = sum(line);
        while (true) {
            int op = line.peek();
            if (op != 11100 && op != 11200 && op != 11300 && op != 11500 && op != 11600 && op != 11700) {
                return a;
            }
            line.next();
            Object b = sum(line);
            int c;
            // Two Integers compare by value, anything else by text: 10 against 9 gives c = 1, but
            // "10" against 9 compares text and gives a negative c.
            if (a instanceof Integer && b instanceof Integer) {
                int x = ((Integer) a).intValue();
                int y = ((Integer) b).intValue();
                c = x < y ? -1 : (x == y ? 0 : 1);
            } else {
                c = String.valueOf(a).compareTo(String.valueOf(b));
            }
            switch (op) {
                case 11100: a = bool(c == 0); break;
                case 11200: a = bool(c != 0); break;
                case 11300: a = bool(c > 0); break;
                case 11500: a = bool(c < 0); break;
                case 11600: a = bool(c >= 0); break;
                default: a = bool(c <= 0); break;
            }
        }
    }

    private Object sum(Line line) {
        Object a = product(line);
        while (line.peek() == 10500 || line.peek() == 10600) {
            int op = line.next();
            Object b = product(line);
            // Evaluated left to right, so 1 + 2 + "x" gives "3x" while "x" + 1 + 2 gives "x12".
            if (op == 10500 && (a instanceof String || b instanceof String)) {
                a = new StringBuffer().append(a).append(b).toString();
            } else if (op == 10500) {
                a = new Integer(toInt(line, a) + toInt(line, b));
            } else {
                a = new Integer(toInt(line, a) - toInt(line, b));
            }
        }
        return a;
    }

    private Object product(Line line) {
        Object a = unary(line);
        while (line.peek() == 10700 || line.peek() == 10800 || line.peek() == 10850) {
            int op = line.next();
            int x = toInt(line, a);
            int y = toInt(line, unary(line));
            // Division and remainder both reject a zero divisor; Java integer division truncates,
            // so -7 / 2 gives -3 and -7 % 2 gives -1.
            if (op != 10700 && y == 0) {
                throw rethrow(error(line, "division by zero"));
            }
            a = new Integer(op == 10700 ? x * y : (op == 10800 ? x / y : x % y));
        }
        return a;
    }

    /**
     * Recursive, so prefixes stack, as in a double negation or - -3.
     */
    private Object unary(Line line) {
        if (line.peek() == 11800) {
            line.next();
            return bool(!isTrue(unary(line)));
        }
        if (line.peek() == 10600) {
            line.next();
            return new Integer(-toInt(line, unary(line)));
        }
        return primary(line);
    }

    private Object primary(Line line) {
        int type = line.next();
        switch (type) {
            // Literal tokens return the value the lexer stored for them.
            case 9100:
            case 9500:
                return line.value();
            case 9000:
                return getVariable(line, (String) line.value());
            case 9650: {
                String name = (String) line.value();
                expect(line, 91, "[");
                // Index and closing bracket are read before the variable is fetched, as in indexed
                // assignment.
                int index = toInt(line, expression(line));
                expect(line, 93, "]");
                Object array = getVariable(line, name);
                if (array instanceof Vector) {
                    return ((Vector) array).elementAt(index);
                }
                if (array instanceof Object[]) {
                    return ((Object[]) array)[index];
                }
                throw rethrow(error(line, new StringBuffer(name).append(" is not an array").toString()));
            }
            case 9600:
                return call(line, (String) line.value());
            // Parentheses recurse into expression, so they nest to any depth.
            case 40: {
                Object value = expression(line);
                expect(line, 41, ")");
                return value;
            }
            default:
                throw rethrow(error(line, new StringBuffer("unexpected ").append(line.value() != null ? line.value() : (Object) new Integer(type)).toString()));
        }
    }

    private Object call(Line line, String name) {
        expect(line, 40, "(");
        Vector args = new Vector();
        // Arguments are evaluated left to right; after the loop, the token that ended it must be
        // the closing parenthesis.
        if (line.peek() == 41) {
            line.next();
        } else {
            do {
                args.addElement(expression(line));
            } while (line.next() == 44);
            if (line.types[line.pos - 1] != 41) {
                throw rethrow(error(line, "expected )"));
            }
        }
        // A function defined in the script takes precedence over a host function of the same name.
        Integer at = (Integer) functions.get(name);
        if (at == null) {
            return host.invokeExternal(name, args);
        }
        return callScript(line, at.intValue(), args);
    }

    /**
     * Runs a function of the script with its own variables; its value is that of its return.
     */
    private Object callScript(Line caller, int at, Vector args) {
        // Skips the func keyword and the name to reach the parameter list; a type keyword before a
        // parameter is optional and not checked against the argument.
        Line head = tokens(at);
        head.next();
        head.next();
        expect(head, 40, "(");
        Hashtable vars = new Hashtable();
        int n = 0;
        if (head.peek() == 41) {
            head.next();
        } else {
            do {
                int type = head.next();
                if (type == 10300 || type == 10400) {
                    type = head.next();
                }
                if (type != 9000) {
                    throw rethrow(error(head, "expected a parameter name"));
                }
                // Each parameter takes the argument at its position; fewer arguments than
                // parameters is an error reported at the calling line.
                if (n >= args.size()) {
                    throw rethrow(error(caller, "too few arguments"));
                }
                vars.put(head.value(), args.elementAt(n++));
            } while (head.next() == 44);
        }
        // Searches to the last line of the script because the function may lie outside the
        // caller's range.
        int end = findEnd(head, code.lines.size() - 1, 9900, 10000, "endfunc");
        // The callee sees only its parameters and the globals, never the caller's locals; finally
        // restores them even when an error propagates.
        Hashtable saved = locals;
        locals = vars;
        try {
            evaluate(at + 1, end - 1);
            // Running off the end without a return gives null.
            return null;
        } catch (ControlFlowException e) {
            // An exit must keep unwinding through every call frame; otherwise this was a return,
            // whose value is taken and retVal cleared so it does not leak to the caller.
            if (exiting) {
                throw rethrow(e);
            }
            Object value = retVal;
            retVal = null;
            return value;
        } finally {
            locals = saved;
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable is thrown as it is while the compiler sees an
        // unchecked type; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
