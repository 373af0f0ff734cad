/*
 * Checks NtripClient against a local NtripCaster that requires user:pass. Setup starts the caster,
 * connects a source on /MOUNT with password sourcepw, waits for its ICY 200 OK and then starts a
 * thread that pushes bytes. Each test runs a client on the test thread until it returns, then
 * reads Robolectric's captured log for what was received and what the request held. Teardown joins
 * the source thread before closing the caster.
 */
package gnss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.NtripCaster;

/** NtripClient downloading a mount from the caster stand-in, which asks clients for user:pass. */
@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {
    private static final String PUSHED = "RTCM-BYTES-0123";
    private NtripCaster caster;
    private Thread source;

    @Before
    public void startCasterWithSource() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        caster = new NtripCaster(0, "sourcepw", "user:pass");
        new Thread(caster).start();
        Socket socket = new Socket("127.0.0.1", caster.getPort());
        OutputStream out = socket.getOutputStream();
        out.write("SOURCE sourcepw /MOUNT\r\nSource-Agent: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        InputStream in = socket.getInputStream();
        // readNBytes(12) takes exactly the caster's 12-byte reply to the source, so none of the
        // stream after it is consumed here.
        assertTrue(new String(in.readNBytes(12), StandardCharsets.US_ASCII).equals("ICY 200 OK\r\n"));
        // the source pushes its bytes until the client has logged them or was refused (5 s at most),
        // then leaves, which ends the clients' downloads
        source = new Thread(() -> {
            try (socket) {
                for (int i = 0; i < 50 && !logged("NTRIP", PUSHED) && !logged("NTRIP", "401"); i++) {
                    out.write(PUSHED.getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        source.start();
    }

    @After
    public void stopCaster() throws Exception {
        // Joining first lets the source loop end and close its socket, which makes the caster
        // close the client connections before the server socket goes.
        source.join();
        caster.close();
    }

    @Test
    public void downloadsTheMountAndKeepsCredentialsOutOfTheLog() {
        new NtripClient("ntripv1", "127.0.0.1", caster.getPort(), "MOUNT", "user", "pass").run();

        assertTrue(logged("NTRIP", "Got data: ICY 200 OK"));
        assertTrue(logged("NTRIP", PUSHED));
        assertTrue(logged("Request", "GET /MOUNT HTTP/1.0"));
        // The request line is logged, but the Authorization header that carries the credentials
        // must not be.
        assertFalse(logged("Request", "Authorization"));
    }

    @Test
    public void wrongPasswordIsRefusedWithoutData() {
        new NtripClient("ntripv1", "127.0.0.1", caster.getPort(), "MOUNT", "user", "wrong").run();

        assertTrue(logged("NTRIP", "401 Unauthorized"));
        assertFalse(logged("NTRIP", PUSHED));
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring against every message logged under the tag so far in this test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}
