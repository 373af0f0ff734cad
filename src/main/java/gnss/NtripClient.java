/*
 * Runs on its own thread as a Runnable. It opens a TCP socket to an NTRIP caster and, when the
 * protocol is "ntripv1", sends an HTTP/1.0 GET for the mount point, with optional Basic
 * credentials. It then reads the reply in 4096-byte chunks and logs each one as text until the
 * stream ends, a read times out or an error occurs. The finally block closes whatever streams were
 * opened and then the socket.
 */
package gnss;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NtripClient implements Runnable{
    Socket nsocket;
    InputStream nis = null;
    OutputStream nos = null;
    /**
     * The constructor overwrites every one of these fields, so the defaults, including port 2101,
     * are always replaced.
     */
    String nProtocol = "", nServer = "", nMountpoint = "";
    String nUsername = "", nPassword = "";
    int nPort = 2101;

    public NtripClient(String protocol, String server, int port,
                       String mountpoint, String user, String pass) {
        this.nProtocol = protocol;
        this.nServer = server;
        this.nPort = port;
        this.nMountpoint = mountpoint;
        this.nUsername = user;
        this.nPassword = pass;
    }

    @Override
    public void run() {

        try {
            Log.i("NTRIP", "Creating socket");
            InetSocketAddress socketAddress = new InetSocketAddress(nServer, nPort);
            nsocket = new Socket();
            // Connecting waits at most 10 seconds.
            nsocket.connect(socketAddress, 10000);
            if (nsocket.isConnected()){
                // Each later read blocks for at most 20 seconds. A timeout throws
                // SocketTimeoutException, which ends run through the empty catch block.
                nsocket.setSoTimeout(20000);
                nis = nsocket.getInputStream();
                nos = nsocket.getOutputStream();
                String requestString = "";
                /*
                 *  NTRIPv1
                 */
                if (nProtocol.equals("ntripv1")) {
                    // For any protocol other than "ntripv1", no request is sent and the method
                    // only reads.
                    requestString = "GET /"+nMountpoint+" HTTP/1.0\r\n";
                    requestString += "User-Agent: NTRIP RTKLIB/"+"\r\n";
                    requestString += "Accept: */*\r\n";
                    requestString += "Connection: close\r\n";
                    // credentials are left out of the log
                    String loggedRequest = requestString;

                    // Create the authorization string
                    if (nUsername.length() > 0) {
                        String userAuth = nUsername + ":" + nPassword;
                        // the encoded value ends with CRLF, which terminates the header line
                        String userAuthB64 = toBase64(userAuth);
                        // For user "a" and password "b", "a:b" encodes to "YTpi" followed by CRLF.
                        requestString += "Authorization: Basic "+userAuthB64;
                    }
                    // This CRLF is the blank line that ends the headers. Without credentials it
                    // follows the Connection line directly.
                    requestString += "\r\n";
                    nos.write(requestString.getBytes());
                    Log.i("Request", loggedRequest);
                }

                byte[] buffer = new byte[4096];
                int bytesRead = nis.read(buffer, 0, 4096);
                // read returns -1 only at end of stream.
                while (bytesRead != -1) {
                    // The chunk is copied to its exact length so that bytes left in the buffer
                    // from an earlier, longer read are not logged.
                    byte[] tempdata = new byte[bytesRead];
                    System.arraycopy(buffer, 0, tempdata, 0, bytesRead);
                    Log.i("NTRIP", "Got data: "+(new String(tempdata)));
                    bytesRead = nis.read(buffer, 0, 4096);
                }
            }
        } catch (SocketTimeoutException e) {

        } catch (Exception e) {
            // Any other failure, such as a refused connection, is printed and control goes on to
            // the finally block.
            e.printStackTrace();
        } finally {
            try {
                // the streams are null when connect failed
                if (nis != null) {
                    nis.close();
                }
                if (nos != null) {
                    nos.close();
                }
                nsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Encodes the user:password string with Base64 and the CRLF flag, so the output ends with a
     * line break.
     */
    private String toBase64(String auth){
        return Base64.encodeToString(auth.getBytes(), Base64.CRLF);
    }
}
