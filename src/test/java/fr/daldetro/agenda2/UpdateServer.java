package fr.daldetro.agenda2;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the update server stand-in (stubs/server.py, port 80 of this machine, where stubs/hosts points
 * the app's hosts) unless it is already running; it is stopped when the JVM ends.
 */
final class UpdateServer {

    private static Process sProcess;

    static synchronized void ensureRunning() throws Exception {
        if (answers()) {
            return;
        }
        sProcess = new ProcessBuilder("python3", "stubs/server.py").redirectOutput(new File("target/server.log"))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in this JVM started, so that the app's next request is refused. */
    static synchronized void stop() throws Exception {
        if (sProcess != null) {
            sProcess.destroy();
            sProcess.waitFor();
            sProcess = null;
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 80), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
