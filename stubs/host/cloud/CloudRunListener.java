// Starts the local cloud stand-in (CloudServer) and its routing before any test or run, so every
// test and the README's start command reach it instead of the real services (surefire's listener).
package cloud;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class CloudRunListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        CloudServer.start();
    }
}
