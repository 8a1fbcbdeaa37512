/*
 * Base class for the activity tests. Each test starts a fresh OverrideActivity while System.out is
 * redirected into a buffer, and subclasses learn what the game received by filtering that buffer
 * for UnitySendMessage lines. The redirect is set before the activity starts, so messages sent
 * during startup are kept.
 */
package dml;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game's activity as Unity does, and reads what the game is sent from the lines that the
 * Unity stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    protected OverrideActivity activity;

    @Before
    public void startGame() {
        stdout = System.out;
        // With autoflush on, each println lands in the buffer at once.
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(OverrideActivity.class).setup().get();
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    /** Each message the game got, as "gameObject method message". */
    protected List<String> messages() {
        List<String> messages = new ArrayList<>();
        // An empty buffer splits into one empty string, which fails the prefix test, so no output
        // gives an empty list.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage "))
                messages.add(line.substring("UnitySendMessage ".length()));
        }
        return messages;
    }

    protected static void idle() {
        // Runs only main-looper tasks that are already due; anything delayed needs the clock moved
        // with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
