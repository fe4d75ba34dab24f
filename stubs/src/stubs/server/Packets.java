/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Builds and reads the datagrams of the stand-in server in the client's format {@code TOKEN$CHECKSUM#data}.
 */
public final class Packets {

    /** The most bytes the client reads from one datagram. */
    public static final int MAX_SENT_SIZE = 256;
    /** The receive buffer of the server side (client deck chunks may exceed 256 bytes). */
    public static final int RECEIVE_BUFFER_SIZE = 65536;

    private Packets() {}

    /**
     * Builds the packet text {@code token$CHECKSUM#data} with the client's checksum.
     * @param token - The packet token
     * @param data - The packet data
     * @return The packet text
     * @throws IllegalArgumentException if the packet is longer than 256 bytes in UTF-8, or its data ends in whitespace
     */
    public static String build(String token, String data) {
        String packet = token + "$" + UtilHash.generateChecksum(data) + "#" + data;
        if (packet.getBytes(StandardCharsets.UTF_8).length > MAX_SENT_SIZE)
            throw new IllegalArgumentException("Packet longer than " + MAX_SENT_SIZE + " bytes: " + packet);
        if (!packet.equals(packet.trim()))
            throw new IllegalArgumentException("Packet would be changed by the client's trim(): " + packet);
        return packet;
    }

    /**
     * Sends one packet {@code token$CHECKSUM#data} to the given address.
     * @param socket - The socket to send from
     * @param to - The receiver
     * @param token - The packet token
     * @param data - The packet data
     * @throws IllegalArgumentException if the packet is longer than 256 bytes in UTF-8
     */
    public static void send(DatagramSocket socket, SocketAddress to, String token, String data) {
        byte[] bytes = build(token, data).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns a receive packet with a 64 KiB buffer.
     * @return A new packet to receive into
     */
    public static DatagramPacket newReceivePacket() {
        return new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE], RECEIVE_BUFFER_SIZE);
    }

    /**
     * Parses a received datagram with the client's parser.
     * @param packet - The received datagram
     * @return The parsed packet, or null if it has no token or its checksum is wrong
     */
    public static PacketParser parse(DatagramPacket packet) {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        PacketParser pp = new PacketParser(text);
        if (pp.getPacketDataToken() == null || !pp.isChecksumCorrect()) return null;
        return pp;
    }
}
