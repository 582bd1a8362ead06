// Plays the host at the console: one dedicated server and one client in this JVM, ticked 20 times a second.
// Reads the console lines that the README's Start section lists; "wait <ticks>" holds the next line back; end of input stops it.
// Arguments: [player name] [op level], by default Steve with op level 4.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Launcher {
    private static final String END = "\u0000end";

    private Launcher() {
    }

    public static void main(String[] args) throws InterruptedException {
        Host host = new Host(args.length > 0 ? args[0] : "Steve", args.length > 1 ? Integer.parseInt(args[1]) : 4, true);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (IOException ignored) {
                // end of input
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        int waiting = 0;
        while (true) {
            long started = System.nanoTime();
            host.tick();
            if (waiting > 0) waiting--;
            while (waiting == 0 && !input.isEmpty()) {
                String line = input.poll();
                if (END.equals(line)) {
                    System.exit(0);
                }
                try {
                    if (line.startsWith("wait ")) waiting = Integer.parseInt(line.substring(5).trim());
                    else if (!line.isBlank()) host.run(line);
                } catch (RuntimeException ex) {
                    host.print("[host] could not run \"" + line + "\": " + ex);
                }
            }
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
        }
    }
}
