/*
 * Stand-in, not the real thing: no Fire TV can be had here, so this small ADB daemon plays one on
 * 127.0.0.1:5555. It allows the app's key as "Always allow" would, echoes the shell input, answers
 * "getprop NAME" from the NAME=VALUE pairs given at its start, prints every other command line it
 * receives and ends the shell on "exit".
 * Run alone: java stubs/FireTvDevice.java ro.build.version.release=7.1.2
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FireTvDevice implements Closeable {

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int AUTH_SIGNATURE = 2, AUTH_PUBLIC_KEY = 3;

    /** Every command line that reached the shell, but getprop. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> props = new HashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket server = new ServerSocket();

    public FireTvDevice(String... pairs) throws IOException {
        for (String pair : pairs) {
            String[] nameValue = pair.split("=", 2);
            props.put(nameValue[0], nameValue[1]);
        }
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 5555));
        new Thread(this::accept).start();
    }

    public static void main(String[] args) throws IOException {
        new FireTvDevice(args);
        System.out.println("FireTV stand-in: ADB on 127.0.0.1:5555 with " + String.join(" ", args));
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int shellId = 0, remoteId = 0;
            StringBuilder line = new StringBuilder();
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                // Reads neither the checksum nor the magic field, so malformed headers pass; adbd
                // rejects a message whose magic is not the command inverted.
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = fields.getInt(), arg0 = fields.getInt(), arg1 = fields.getInt();
                byte[] data = new byte[fields.getInt()];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                if (command == AUTH && arg0 == AUTH_PUBLIC_KEY) {
                    System.out.println("FireTV: always allowing the key of " + text.substring(text.lastIndexOf(' ') + 1).trim());
                    // Any public key is accepted at once, as if the user allowed it, and the key
                    // is not stored.
                    send(out, CNXN, 0x01000000, 4096, "device::\0");
                } else if (command == CNXN || command == AUTH && arg0 == AUTH_SIGNATURE) {
                    byte[] token = new byte[20];
                    new SecureRandom().nextBytes(token);
                    // No signature is ever checked: each one gets a fresh token, so only the
                    // public-key step connects, whereas adbd accepts a signature from a key it
                    // already trusts.
                    send(out, AUTH, 1, 0, token);
                } else if (command == OPEN && text.startsWith("shell:") && shellId == 0) {
                    shellId = 1;
                    remoteId = arg0;
                    // A daemon starts the shell first: adblib 1.3 misses an OKAY that comes before it waits.
                    Thread.sleep(100);
                    send(out, OKAY, shellId, remoteId, "");
                } else if (command == OPEN) {
                    // Only one shell stream per client, and every other OPEN is refused, whereas
                    // adbd serves many streams.
                    send(out, CLSE, 0, arg0, "");
                } else if (command == WRTE && arg1 == shellId) {
                    send(out, OKAY, shellId, remoteId, "");
                    send(out, WRTE, shellId, remoteId, text.replace("\n", "\r\n"));
                    line.append(text);
                    for (int end; shellId != 0 && (end = line.indexOf("\n")) >= 0; line.delete(0, end + 1)) {
                        String cmd = line.substring(0, end).trim();
                        if (cmd.startsWith("getprop ")) {
                            send(out, WRTE, shellId, remoteId, props.getOrDefault(cmd.substring(8).trim(), "") + "\r\n");
                        } else if (!cmd.isEmpty()) {
                            System.out.println("FireTV$ " + cmd);
                            received.add(cmd);
                        }
                        if (cmd.equals("exit")) {
                            send(out, CLSE, shellId, remoteId, "");
                            shellId = 0;
                        }
                    }
                } else if (command == CLSE && arg1 == shellId && shellId != 0) {
                    send(out, CLSE, shellId, remoteId, "");
                    shellId = 0;
                }
            }
        } catch (IOException | InterruptedException dropped) {
        }
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, String data) throws IOException {
        send(out, command, arg0, arg1, data.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) checksum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum)
                .putInt(~command).put(data);
        out.write(message.array());
        out.flush();
    }
}
