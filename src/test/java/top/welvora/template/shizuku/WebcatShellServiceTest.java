/*
 * Runs real shell commands through WebcatShellService.exec and checks its JSON reply: stdout, exit
 * code, and the timedOut and truncated flags.
 */
package top.welvora.template.shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebcatShellServiceTest {
    private final WebcatShellService shell = new WebcatShellService();

    private JSONObject run(String command, String cwd, String[] env, long timeoutMs, int max, String encoding)
            throws Exception {
        return new JSONObject(shell.exec(command, cwd, env, timeoutMs, max, encoding));
    }

    @Test
    public void runsInTheGivenDirectoryWithTheGivenEnvironment() throws Exception {
        // "A=1=2" splits at the first "=", so A is "1=2", while "B" gives B no value; with 0 for
        // both limits the whole output comes back.
        JSONObject r = run("pwd; echo \"$A|$B\"", "/tmp", new String[] {"A=1=2", "=x", "B", null}, 0, 0, null);
        assertEquals("/tmp\n1=2|\n", r.getString("stdout"));
        assertEquals(0, r.getInt("code"));
    }

    @Test
    public void commandPastItsTimeoutIsKilled() throws Exception {
        long started = System.currentTimeMillis();
        // exec makes sleep the shell process itself, and the 10 s bound shows the 300 ms kill
        // ended it well before its 20 s.
        JSONObject r = run("exec sleep 20", null, null, 300, 0, "utf8");
        assertTrue(r.getBoolean("timedOut"));
        assertEquals(-1, r.getInt("code"));
        assertTrue(System.currentTimeMillis() - started < 10000);
    }

    @Test
    public void outputIsCappedAndMarkedTruncated() throws Exception {
        JSONObject r = run("echo hello", null, null, 0, 5, null);
        assertEquals("hello", r.getString("stdout"));
        assertTrue(r.getBoolean("truncated"));

        // The cap counts raw bytes before encoding: "hello\n" is exactly 6 bytes, so nothing is
        // cut, though its base64 is 8 characters.
        r = run("echo hello", null, null, 0, 6, "base64");
        assertEquals("aGVsbG8K", r.getString("stdout"));
        assertFalse(r.getBoolean("truncated"));
    }
}
