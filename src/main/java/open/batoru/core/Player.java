/*
 * Keeps the client's username, key hash, current room and network frame in static fields, so the
 * whole process shares one player's data through plain setters and getters.
 */
package open.batoru.core;

import open.batoru.core.rooms.Room;
import open.batoru.networking.NetworkFrame;

/**
 * Fundamental client player management data, encapsulated in a class.
 */
public class Player {
    /**
     * Each field stays null until its setter runs, and a later set call replaces the value for
     * every reader.
     */
    private static String username;
    private static String keyHash;
    private static Room currentRoom;
    private static NetworkFrame networkFrame;

    public static void setUsername(String name) {
        username = name;
    }

    public static void setKeyHash(String hash) {
        keyHash = hash;
    }

    public static void setCurrentRoom(Room room) {
        currentRoom = room;
    }

    public static void setNetworkFrame(NetworkFrame netFrame) {
        networkFrame = netFrame;
    }

    public static String getUsername() {
        return username;
    }

    public static String getKeyHash() {
        return keyHash;
    }

    public static Room getCurrentRoom() {
        return currentRoom;
    }

    public static NetworkFrame getNetworkFrame() {
        return networkFrame;
    }
}
