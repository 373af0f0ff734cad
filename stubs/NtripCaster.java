/*
 * Imitates an NTRIP 1 caster with one thread per connection, relaying each SOURCE's bytes to the
 * GET clients of its mount; the source table it sends names only mounts and leaves every other STR
 * field empty, unlike a full caster's table.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an NTRIP caster (NTRIP 1), the host that the app streams to: no caster can be had on
 * this machine. A source sends "SOURCE password /mount" and then its bytes; each client that sent
 * "GET /mount" gets them. Start it by hand with
 * {@code java stubs/NtripCaster.java PORT PASSWORD [USER:PASSWORD]}, or from a test with
 * {@code new Thread(new NtripCaster(0, ...)).start()} and {@link #getPort()}.
 */
public class NtripCaster implements Runnable, Closeable {
    private final ServerSocket server;
    private final String password;
    private final String authorization;
    private final Map<String, List<Socket>> clients = new ConcurrentHashMap<>();

    /** userPassword, when not null, is the USER:PASSWORD that clients must send. */
    public NtripCaster(int port, String password, String userPassword) throws IOException {
        this.server = new ServerSocket(port);
        this.password = password;
        this.authorization = userPassword == null ? null
                : Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        NtripCaster caster = new NtripCaster(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        System.out.println("NTRIP caster on port " + caster.getPort());
        caster.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] header = readHeader(in).split("\r?\n");
            String[] request = header[0].split(" ");
            if (request[0].equals("SOURCE")) {
                if (request.length < 3 || !request[1].equals(password)) {
                    out.write("ERROR - Bad Password\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                source(request[2].replaceFirst("^/", ""), in, out);
            } else if (request[0].equals("GET") && request.length > 1) {
                client(request[1].replaceFirst("^/", ""), header, socket);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    private void source(String mount, InputStream in, OutputStream out) throws IOException {
        System.out.println("source on /" + mount);
        out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
        List<Socket> readers = clients.computeIfAbsent(mount, m -> new CopyOnWriteArrayList<>());
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                for (Socket reader : readers) {
                    try {
                        reader.getOutputStream().write(buffer, 0, n);
                    } catch (IOException e) {
                        readers.remove(reader);
                    }
                }
            }
        } finally {
            clients.remove(mount);
            for (Socket reader : readers) {
                reader.close();
            }
        }
    }

    private void client(String mount, String[] header, Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        if (authorization != null && !hasAuthorization(header)) {
            // This 401 carries no WWW-Authenticate header, which HTTP requires with a 401 and real
            // servers send.
            out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        List<Socket> readers = clients.get(mount);
        if (readers == null) {
            StringBuilder table = new StringBuilder("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n");
            for (String source : clients.keySet()) {
                table.append("STR;").append(source).append(";;RTCM 3;;;;;;;;;;;;;;;\r\n");
            }
            out.write(table.append("ENDSOURCETABLE\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            return;
        }
        System.out.println("client on /" + mount);
        out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
        readers.add(socket);
        // holds the connection until the client or the source closes it
        while (socket.getInputStream().read() != -1) {
        }
        readers.remove(socket);
    }

    private boolean hasAuthorization(String[] header) {
        for (String line : header) {
            String[] field = line.split(":", 2);
            if (field.length == 2 && field[0].trim().equalsIgnoreCase("Authorization")
                    && field[1].trim().equals("Basic " + authorization)) {
                return true;
            }
        }
        return false;
    }

    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            header.write(c);
            String text = header.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\n\n") || text.endsWith("\r\n\r\n")) {
                break;
            }
        }
        return header.toString(StandardCharsets.US_ASCII);
    }
}
