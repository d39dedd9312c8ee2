package com.dramerix.firetvtoolbox.h;

import android.os.Handler;
import android.os.Looper;

import com.dramerix.firetvtoolbox.AdbKeys;
import com.dramerix.firetvtoolbox.g.CloseReason;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One ADB shell connection to host:port. It connects, reads and writes on threads of its own and
 * tells its listeners on the main thread.
 */
public class AdbConnection implements Closeable {

    private interface Event {
        void send(ConnectionListener listener);
    }

    private final String host;
    private final int port;
    private final Runnable onEnd;
    private final Socket socket = new Socket();
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Thread writer = new Thread(this::write);
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile boolean closing;
    private AdbStream stream;

    /**
     * onEnd runs on the main thread once the connection has failed or closed.
     */
    public AdbConnection(String host, int port, Runnable onEnd) {
        this.host = host;
        this.port = port;
        this.onEnd = onEnd;
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects with the first listener's key pair, opens the shell and reads it, on a new thread.
     */
    public void startConnect() {
        new Thread(this::connectAndRead).start();
    }

    /**
     * Only queues: the writer thread sends the queued commands in order once the shell is open.
     */
    public void queueCommand(String command) {
        commands.add(command);
    }

    @Override
    public void close() throws IOException {
        closing = true;
        socket.close();
    }

    private void connectAndRead() {
        try {
            socket.connect(new InetSocketAddress(host, port));
            com.tananaev.adblib.AdbConnection adb =
                    com.tananaev.adblib.AdbConnection.create(socket, listeners.get(0).loadKeyPair(this));
            adb.connect();
            stream = adb.open("shell:");
        } catch (Exception e) {
            end(listener -> listener.onConnectionFailed(this));
            return;
        }
        post(listener -> listener.onConnectionEstablished(this));
        writer.start();
        try {
            while (true) {
                byte[] data = stream.read();
                post(listener -> {
                    if (listener.canReceiveData()) listener.onDataReceived(this, data, 0, data.length);
                });
            }
        } catch (Exception e) {
            if (!stream.isClosed()) {
                end(listener -> listener.onStreamFailed(this, e));
                return;
            }
        }
        CloseReason reason = closing ? CloseReason.LOCAL : CloseReason.REMOTE;
        end(listener -> {
            listener.onStreamClosed(this, reason);
            listener.onConnectionClosed(this);
        });
    }

    private void write() {
        try {
            while (true) stream.write(commands.take().getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException ignored) {
        } catch (IOException e) {
            if (!stream.isClosed()) end(listener -> listener.onStreamFailed(this, e));
        }
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            for (ConnectionListener listener : listeners) event.send(listener);
        });
    }

    /**
     * Reports, once, how the connection ended, then closes it and runs onEnd.
     */
    private void end(Event event) {
        if (ended.getAndSet(true)) return;
        AdbKeys.closeQuietly(socket);
        writer.interrupt();
        post(event);
        mainHandler.post(onEnd);
    }
}
