package ua.meltevel.androidtvtenettv.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.Socket;

/**
 * Starts the replacement server (stubs/server/server.py) once for the test JVM, before any test and
 * so before the App that calls it is created, on the port the JVM's HTTP proxy points at, unless one
 * is already listening there. Surefire runs it as a listener (pom.xml).
 */
public class TestServer extends RunListener {
    private static Process sProcess;

    @Override
    public void testRunStarted(Description description) throws Exception {
        int port = Integer.parseInt(System.getProperty("http.proxyPort", "8089"));
        if (sProcess != null || isListening(port)) return;
        File log = new File("target/server.log");
        sProcess = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
        for (int i = 0; i < 100 && !isListening(port); i++) Thread.sleep(100);
        if (!isListening(port)) throw new IllegalStateException("server did not start, see " + log);
    }

    private static boolean isListening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
