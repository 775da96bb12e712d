package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stub.StandInServer;

/**
 * The start command: the stand-in server, then MainActivity under Robolectric (AppWindow), which
 * prints what the screen shows and writes target/screen.png.
 */
public final class StartApp {
    public static void main(String[] args) throws Exception {
        StandInServer.start();
        Result result = JUnitCore.runClasses(AppWindow.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's looper thread and Glide's executors are no daemons
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
