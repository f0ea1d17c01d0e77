/*
 * Runs one shell command per exec call inside the Shizuku user-service process and returns the
 * outcome as JSON text. exec starts "sh -c" with an optional working directory and extra
 * environment, then closes stdin. Two Collector threads drain stdout and stderr up to a byte cap
 * while the process is waited on with a timeout and killed on expiry. The reply carries the exit
 * code, both outputs as UTF-8 or Base64, and timed-out and truncated flags, or {"error": message}
 * if anything throws.
 */
package top.welvora.template.shizuku;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Shizuku UserService 进程里执行 shell 命令。
 */
public class WebcatShellService extends IWebcatShell.Stub {
    @Override
    public String exec(String command, String cwd, String[] env, long timeoutMs, int maxOutputBytes, String encoding) {
        JSONObject out = new JSONObject();
        Process p = null;
        try {
            // A null command runs an empty script.
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", command == null ? "" : command);
            // A cwd that is not an existing directory is ignored, and the default directory is
            // kept.
            if (cwd != null && !cwd.isEmpty()) {
                File dir = new File(cwd);
                if (dir.isDirectory()) pb.directory(dir);
            }
            if (env != null) {
                for (String item : env) {
                    if (item == null) continue;
                    int i = item.indexOf('=');
                    // Each entry is split at its first '=', so "A=b=c" sets A to "b=c". Entries
                    // like "=x" or "FOO" are skipped, and matching names override inherited
                    // values.
                    if (i > 0) pb.environment().put(item.substring(0, i), item.substring(i + 1));
                }
            }
            p = pb.start();
            // Closing stdin gives commands that read input an immediate EOF instead of leaving
            // them blocked until the timeout.
            try { p.getOutputStream().close(); } catch (Exception ignored) {}

            // The cap applies to each stream separately. Non-positive values mean 1 MiB, and
            // larger values are capped at 8 MiB, so 20000000 becomes 8388608.
            int limit = maxOutputBytes <= 0 ? 1024 * 1024 : Math.min(maxOutputBytes, 8 * 1024 * 1024);
            Collector outCollector = new Collector(p.getInputStream(), limit);
            Collector errCollector = new Collector(p.getErrorStream(), limit);
            // Both pipes are drained concurrently, so a full stderr pipe cannot stall the process
            // while stdout is being read.
            Thread t1 = new Thread(outCollector, "webcat-shell-out");
            Thread t2 = new Thread(errCollector, "webcat-shell-err");
            t1.start();
            t2.start();

            // Non-positive values mean 30 s, and anything above 600000 ms is cut to 10 minutes.
            long timeout = timeoutMs <= 0 ? 30000 : Math.min(timeoutMs, 10 * 60 * 1000);
            boolean finished = waitFor(p, timeout);
            if (!finished) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) p.destroyForcibly();
                    else p.destroy();
                } catch (Exception ignored) {}
            }
            try {
                // Each join waits at most 1.5 s, so exec returns with whatever was collected even
                // if a stream has not reached end of input.
                t1.join(1500);
                t2.join(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Stays -1 when the command timed out or its exit value could not be read.
            int code = -1;
            if (finished) {
                try { code = p.exitValue(); } catch (Exception ignored) {}
            }
            // Any encoding other than "base64", in any letter case and including null, is decoded
            // as UTF-8.
            boolean base64 = "base64".equalsIgnoreCase(encoding);
            out.put("code", code);
            out.put("stdout", outCollector.value(base64));
            out.put("stderr", errCollector.value(base64));
            out.put("timedOut", !finished);
            out.put("truncated", outCollector.truncated || errCollector.truncated);
        } catch (Throwable t) {
            try { out.put("error", t.getMessage() == null ? t.toString() : t.getMessage()); } catch (Exception ignored) {}
        } finally {
            if (p != null) {
                // This runs on every path, including after a normal exit.
                try { p.destroy(); } catch (Exception ignored) {}
            }
        }
        return out.toString();
    }

    /**
     * Before API 26 there is no timed waitFor, so a helper thread waits and the join bounds the
     * wait. If time runs out, ok[0] stays false and the method reports not finished.
     */
    private boolean waitFor(Process p, long timeoutMs) throws InterruptedException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        }
        final boolean[] ok = new boolean[1];
        Thread w = new Thread(() -> {
            try {
                p.waitFor();
                ok[0] = true;
            } catch (Exception ignored) {
            }
        }, "webcat-shell-wait");
        w.start();
        w.join(timeoutMs);
        return ok[0];
    }

    /**
     * Reads a stream to its end, keeping the first limit bytes and counting the rest. truncated is
     * set once any byte goes past the limit.
     */
    private static final class Collector implements Runnable {
        private final InputStream input;
        private final int limit;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private boolean truncated;

        Collector(InputStream input, int limit) {
            this.input = input;
            this.limit = limit;
        }

        @Override
        public void run() {
            byte[] buf = new byte[8192];
            int read;
            int total = 0;
            try {
                while ((read = input.read(buf)) > 0) {
                    if (total < limit) {
                        // Example with limit 10000: after a first read of 8192, total is 8192. A
                        // second read of 8192 keeps 1808, sets truncated, and brings total to
                        // 16384. Later reads keep nothing.
                        int keep = Math.min(read, limit - total);
                        data.write(buf, 0, keep);
                    }
                    // A byte past the limit, in this read or a later one, marks the output truncated.
                    if (total + read > limit) truncated = true;
                    total += read;
                }
            } catch (Exception ignored) {
            } finally {
                try { input.close(); } catch (Exception ignored) {}
            }
        }

        /**
         * Base64 output has no line breaks. Text output is always decoded as UTF-8.
         */
        String value(boolean base64) {
            byte[] bytes = data.toByteArray();
            if (base64) return Base64.encodeToString(bytes, Base64.NO_WRAP);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
