/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

/**
 * What a room of the stand-in server says, as its host created it ({@code RC}) and its guest joined it ({@code GJ}).
 */
public final class RoomInfo {

    private final int id;
    private final int flags;
    private final int playFormatId;
    private final int startingPlayerId;
    private final int timeLimitId;
    private final int timeLimitMinutes;
    private final String hostUsername;
    private volatile String guestUsername;
    private volatile String clientVersion;

    /**
     * Constructs a room without a guest.
     * @param id - The room id
     * @param description - The description (given out with the room's entry, not kept)
     * @param flags - The room flags (1 spectators, 2 unreleased cards, 4 restricted cards)
     * @param playFormatId - The play format id
     * @param startingPlayerId - 0 random, 1 host, 2 guest
     * @param timeLimitId - 0 unlimited, 1 per turn, 2 per game, 3 tournament
     * @param timeLimitMinutes - The time limit in minutes
     * @param hostUsername - The host's username
     */
    public RoomInfo(int id, String description, int flags, int playFormatId, int startingPlayerId,
                    int timeLimitId, int timeLimitMinutes, String hostUsername) {
        this.id = id;
        this.flags = flags;
        this.playFormatId = playFormatId;
        this.startingPlayerId = startingPlayerId;
        this.timeLimitId = timeLimitId;
        this.timeLimitMinutes = timeLimitMinutes;
        this.hostUsername = hostUsername;
    }

    /** @return The room id */
    public int getId() { return id; }
    /** @return The play format id */
    public int getPlayFormatId() { return playFormatId; }
    /** @return The starting player id: 0 random, 1 host, 2 guest */
    public int getStartingPlayerId() { return startingPlayerId; }
    /** @return The time limit id: 0 unlimited, 1 per turn, 2 per game, 3 tournament */
    public int getTimeLimitId() { return timeLimitId; }
    /** @return The time limit in minutes */
    public int getTimeLimitMinutes() { return timeLimitMinutes; }
    /** @return The host's username */
    public String getHostUsername() { return hostUsername; }
    /** @return The guest's username, or null without a guest */
    public String getGuestUsername() { return guestUsername; }

    /** @return The client version the host created the room with (written in the game's replays), or null */
    public String getClientVersion() { return clientVersion; }

    /**
     * Sets the client version the host created the room with.
     * @param clientVersion - The version
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Sets or clears the guest.
     * @param guestUsername - The guest's username, or null
     */
    public void setGuestUsername(String guestUsername) {
        this.guestUsername = guestUsername;
    }

    /**
     * Returns the room's settings as the client's room entries give them after the host name:
     * {@code flags|formatId|startingPlayerId|timeLimitId|timeLimitMinutes}.
     * @return The settings fields
     */
    public String getSettingsFields() {
        return flags + "|" + playFormatId + "|" + startingPlayerId + "|" + timeLimitId + "|" + timeLimitMinutes;
    }
}
