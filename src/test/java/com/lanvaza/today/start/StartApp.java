/*
 * Parses the command line, passes the screens folder and an optional sign-up or sign-in to
 * StartRun through system properties, and runs StartRun with JUnit. Any failures are printed, and
 * the exit code is 0 on success, 1 on failure and 2 for bad arguments.
 */
package com.lanvaza.today.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the app under Robolectric with the replacement server, as StartRun
 * tells. Arguments: [--screens FOLDER] [sign-up|sign-in EMAIL PASSWORD [NAME]]. Without an
 * account it stops at the first screen a new user sees; the PNGs go to FOLDER (target/screens).
 */
public class StartApp {

    public static void main(String[] args) {
        String screens = "target/screens";
        int first = 0;
        // --screens is taken only as the first argument and only with a value after it. The rest
        // of the arguments then start at index 2.
        if (args.length >= 2 && "--screens".equals(args[0])) {
            screens = args[1];
            first = 2;
        }
        int rest = args.length - first;
        // With no further arguments the run just launches. Otherwise there must be 3 or 4,
        // starting with the mode word: "sign-in EMAIL PASSWORD" gives 3, and adding a NAME gives
        // 4.
        if (rest != 0 && (rest < 3 || rest > 4
                || !("sign-up".equals(args[first]) || "sign-in".equals(args[first])))) {
            System.err.println("usage: StartApp [--screens FOLDER] [sign-up|sign-in EMAIL PASSWORD [NAME]]");
            System.exit(2);
        }
        // The runner runs in another class loader: what it is to do travels as properties.
        System.setProperty("start.screens", screens);
        if (rest > 0) {
            System.setProperty("start.mode", args[first]);
            System.setProperty("start.email", args[first + 1]);
            System.setProperty("start.password", args[first + 2]);
            // A missing name is passed as an empty string, which StartRun leaves out of the form.
            System.setProperty("start.name", rest == 4 ? args[first + 3] : "");
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getMessage());
            System.err.println(failure.getTrace());
        }
        // Exits explicitly, so the process ends even if the run left threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
