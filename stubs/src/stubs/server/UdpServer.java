/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.networking.PacketParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * A UDP port of the stand-in server: one thread reads the datagrams, drops those with a wrong checksum
 * and hands the others to {@link #handle}, one at a time; {@link #tick} runs about once a second.
 */
public abstract class UdpServer implements AutoCloseable {

    private final DatagramSocket socket;
    private final Thread thread;

    /**
     * Opens the port and starts reading it.
     * @param address - The address to bind to
     * @param port - The port
     * @param name - The thread name
     * @throws IOException if the port can't be opened
     */
    protected UdpServer(InetAddress address, int port, String name) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        socket.setSoTimeout(1000);
        thread = new Thread(this::run, name);
        thread.setDaemon(true);
    }

    /** Starts the reading thread. */
    protected final void start() {
        thread.start();
    }

    private void run() {
        long lastTick = System.currentTimeMillis();
        while (!socket.isClosed()) {
            DatagramPacket packet = Packets.newReceivePacket();
            try {
                socket.receive(packet);
                PacketParser pp = Packets.parse(packet);
                if (pp != null) {
                    synchronized (this) {
                        handle(pp, packet.getSocketAddress());
                    }
                }
            } catch (SocketTimeoutException ex) {
                // tick below
            } catch (IOException ex) {
                if (socket.isClosed()) return;
                System.err.println(getClass().getSimpleName() + ": " + ex.getMessage());
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            if (System.currentTimeMillis() - lastTick >= 1000) {
                lastTick = System.currentTimeMillis();
                synchronized (this) {
                    tick();
                }
            }
        }
    }

    /**
     * Handles one received packet with a correct checksum.
     * @param pp - The packet
     * @param from - Where it came from
     */
    protected abstract void handle(PacketParser pp, SocketAddress from);

    /** Runs about once a second on the reading thread; does nothing by default. */
    protected void tick() {}

    /**
     * Sends one packet from this port.
     * @param to - The receiver
     * @param token - The packet token
     * @param data - The packet data
     */
    protected final void send(SocketAddress to, String token, String data) {
        Packets.send(socket, to, token, data);
    }

    @Override
    public void close() {
        socket.close();
    }
}
