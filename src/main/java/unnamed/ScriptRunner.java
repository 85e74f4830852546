/*
 * Runs one loaded script, either on the calling thread or on a thread of its own, and answers the
 * script's function calls. Built-ins starting with '_' and the print functions are answered here,
 * and every other name goes to the handler set with setHandler. A lock object lets a script thread
 * block in waitForSignal until signal or stop wakes it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class ScriptRunner extends ScriptInterpreter implements Runnable {
    public ScriptRunner(String name, String scriptText, Object carrier) {
        this.name = name;
        this.carrier = carrier;
        load(scriptText);
    }

    public final Object getCarrier() {
        return carrier;
    }

    @Override
    public final Object callFunction(String methodName, Vector args) {
        try {
            boolean processed = true;
            // Any name starting with '_' is answered here; one not listed returns null and never
            // reaches the handler.
            if (methodName.startsWith("_")) {
                if ("_random".equals(methodName)) {
                    Random rand = new Random();
                    int maxNumber = ((Integer)args.elementAt(0)).intValue();
                    // Clearing the sign bit keeps the result in 0 to maxNumber - 1, so maxNumber 6
                    // gives 0 to 5; maxNumber 0 throws ArithmeticException, which is logged below
                    // and gives null.
                    int result = (0x7fffffff & rand.nextInt()) % maxNumber;
                    return new Integer(result);
                }
                if ("_carrier".equals(methodName))
                    return carrier;
                if ("_trigger".equals(methodName))
                    return trigger;
                return null;
            }
            if ("print".equals(methodName)) {
                System.out.print(args.elementAt(0));
            } else if ("println".equals(methodName)) {
                System.out.println(args.elementAt(0));
            } else {
                processed = false;
            }
            if (processed)
                return null;
            if (handler != null) {
                // Arguments are copied into an array for the handler; with no handler set the call
                // returns null.
                Object[] p = new Object[args.size()];
                args.copyInto(p);
                return handler.invoke(this, methodName, p);
            }
        }
        catch (Exception ex) {
            Console.error((new StringBuffer()).append(name).append(" callFunction ").append(methodName).append(",").append(handler).toString(), ex);
        }
        return null;
    }

    public final void setHandler(ScriptCallHandler handler) {
        this.handler = handler;
    }

    public final void start(boolean synchronous) {
        if (synchronous) {
            run();
        } else {
            // A live thread is stopped first; stop clears the field, so a fresh Thread is created
            // and started.
            if (thread != null && thread.isAlive())
                stop();
            if (thread == null || !thread.isAlive())
                thread = new Thread(this);
            thread.start();
        }
    }

    public final void waitForSignal() {
        synchronized (lock) {
            try {
                // Returns after a notify or an interrupt; a signal sent while no thread waits is
                // lost, since notify does not queue.
                lock.wait();
            }
            catch (InterruptedException e) {
                Console.debug("Script wait", e);
            }
        }
    }

    public final void signal() {
        synchronized (lock) {
            lock.notify();
        }
    }

    public final void stop() {
        try {
            exit(null);
        }
        catch (ScriptException e) {
            Console.debug((new StringBuffer()).append(name).append(" script exit").toString(), e);
        }
        finally {
            // Cleared and signalled in finally, so a thread blocked in waitForSignal is released
            // even when exit throws.
            thread = null;
            signal();
        }
    }

    @Override
    public final void run() {
        try {
            if (false) {
                throw (ScriptException)null;
            } else {
                execute();
                return;
            }
        }
        catch (ScriptException e) {
            Console.error((new StringBuffer()).append("\u6267\u884C\u811A\u672C").append(name).append("\u51FA\u9519 ").append(carrier).toString(), e);
        }
        return;
    }

    private Object trigger;
    private ScriptCallHandler handler;
    private Thread thread;
    private final Object lock = new Object();
    private String name;
    private Object carrier;
}
