package com.galdazo.firebase;

import static com.galdazo.example.Example.write;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the bridges against the in-process database of stubs/ and reads the lines that the native
 * stand-in prints for each callback.
 */
public abstract class BridgeTest
{
    private static final PrintStream out = System.out;
    private static final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void loadNativeStandIn()
    {
        System.loadLibrary("game");
    }

    @Before
    public void capture()
    {
        System.setOut(new PrintStream(printed, true));
        // Skipped entries print their stack traces here.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @After
    public void restore()
    {
        System.setOut(out);
        System.setErr(err);
        write("queue", null);
        write("game", null);
    }

    /** The callback lines printed since the last call. */
    List<String> calls()
    {
        String text = printed.toString().trim();
        printed.reset();
        return text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("\\R"));
    }
}
