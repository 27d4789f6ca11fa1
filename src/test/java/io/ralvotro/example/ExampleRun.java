package io.ralvotro.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example, not a test: starts ExampleApp under Robolectric, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        // The agent sends in the background: give it time before the JVM ends.
        Thread.sleep(3000);
    }
}
