/*
 * Runs small scripts through ScriptRunner: declarations, branches, loops, script functions with
 * their own variables, and calls out to a ScriptCallHandler that receives the runner, the function
 * name and the arguments. execute returns the value of the script's return statement and reports
 * errors as ScriptException. run, used here on a separate thread, lets a handler block in
 * waitForSignal until stop ends the script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.product.tlol.EaActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {

    /**
     * Static, so the activity is built once and later tests in the class skip that step.
     */
    private static boolean started;

    /**
     * Console, which these classes log to, is built on the running activity, so the program is
     * started first, as it starts on a phone.
     */
    @Before
    public void startTheProgram() {
        if (!started) {
            Robolectric.buildActivity(EaActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
    }

    @Test
    public void scriptWithABranchAndACallRunsToItsResult() throws Exception {
        // n starts at 4 and the handler doubles it to 8; adding 1 gives 9, which is over 5, so the
        // first branch returns "big 9".
        ScriptRunner runner = new ScriptRunner("t",
                "int n = 4\n"
                + "n = twice(n) + 1   # the host doubles\n"
                + "if n > 5 then\n"
                + "  return \"big \" + n\n"
                + "else\n"
                + "  return \"small\"\n"
                + "endif\n", null);
        final List<Object> calls = new ArrayList<Object>();
        runner.setHandler(new ScriptCallHandler() {
            public Object invoke(ScriptRunner r, Object function, Object[] args) {
                calls.add(function + "(" + args[0] + ")");
                // The script's int arrives as an Integer, and the result is handed back as one.
                return new Integer(((Integer) args[0]).intValue() * 2);
            }
        });

        assertEquals("big 9", runner.execute());
        assertEquals(Arrays.asList("twice(4)"), calls);
    }

    @Test
    public void scriptFunctionsHaveTheirOwnVariablesAndReturnThroughLoops() throws Exception {
        // fact has its own n, so the recursion leaves the loop's n alone. The loop adds 1, 2, 6
        // and 24, so sum is 33 and n ends at 4, giving 33 * 100 + 4 = 3304.
        ScriptRunner runner = new ScriptRunner("t",
                "func fact(int n)\n"
                + "  if n <= 1\n"
                + "    return 1\n"
                + "  endif\n"
                + "  return n * fact(n - 1)\n"
                + "endfunc\n"
                + "int n = 0\n"
                + "int sum = 0\n"
                + "while n < 4\n"
                + "  n = n + 1\n"
                + "  sum = sum + fact(n)\n"
                + "endwhile\n"
                + "return sum * 100 + n\n", null);

        assertEquals(new Integer(3304), runner.execute());
    }

    @Test
    public void undeclaredVariableIsAnError() {
        // x is assigned without an int declaration, so execute throws, and the message names the
        // variable.
        ScriptRunner runner = new ScriptRunner("t", "x = 1\n", null);
        try {
            runner.execute();
            fail();
        } catch (ScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("x") != -1);
        }
    }

    @Test
    public void stopEndsAScriptThatWaitsInACall() throws Exception {
        ScriptRunner runner = new ScriptRunner("npc", "say(\"a\")\nsay(\"b\")\n", null);
        final List<Object> said = new ArrayList<Object>();
        final CountDownLatch waiting = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        runner.setHandler(new ScriptCallHandler() {
            public Object invoke(ScriptRunner r, Object function, Object[] args) {
                said.add(args[0]);
                waiting.countDown();
                // Blocks the script thread inside the first say call until a signal or stop
                // arrives.
                r.waitForSignal();
                return null;
            }
        });
        Thread thread = new Thread() {
            public void run() {
                runner.run();
                done.countDown();
            }
        };
        thread.start();
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        // As a closed dialog does: the waiting call returns and the script goes no further.
        while (thread.getState() != Thread.State.WAITING) {
            // Polls until the script thread is parked in waitForSignal, so stop acts on a waiting
            // script rather than one still on its way in.
            Thread.sleep(5);
        }
        runner.stop();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Only the first say ran; after stop, the second is never called.
        assertEquals(Arrays.asList("a"), said);
    }
}
