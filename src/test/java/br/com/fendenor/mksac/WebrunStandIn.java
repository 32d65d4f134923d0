package br.com.fendenor.mksac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/webrun_server.py on a free port for a test and hands on the lines it prints.
 */
public class WebrunStandIn implements AutoCloseable {
    public static final String TOKEN = "token-de-teste";
    public final String url;
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public WebrunStandIn(String zonesFile) throws IOException, InterruptedException {
        // Arguments: port 0 so the server picks a free port, the token it accepts, and the zones
        // file it serves.
        process = new ProcessBuilder("python3", "stubs/webrun_server.py", "0", TOKEN, zonesFile)
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // A daemon thread, so a reader still blocked on output never keeps the JVM alive.
        Thread pump = new Thread(() -> reader.lines().forEach(lines::add));
        pump.setDaemon(true);
        pump.start();
        // The first line is expected to be the startup banner; if none arrives within 10 s,
        // nextLine returns null and replace throws NullPointerException.
        url = nextLine().replace("webrun stand-in on ", "");
    }

    /** The next line printed, or null when none comes within the given time. */
    public String nextLine(long millis) throws InterruptedException {
        return lines.poll(millis, TimeUnit.MILLISECONDS);
    }

    public String nextLine() throws InterruptedException {
        return nextLine(10000);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
