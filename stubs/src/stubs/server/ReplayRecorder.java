/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.core.Game.GamePlayerRole;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the replays of one game the way the client's {@code FakeGameReceiver} plays them back: one file per
 * player's perspective and one neutral spectator file.
 * <p>
 * A file is the header {@code O!b|version|username|usernameOP|roleId|gameId|formatId|startEpochSecond}, once the game
 * has ended an {@code Info} line, and then one line {@code order|TOKEN$data} for each packet the perspective's client
 * consumes at that order, in the order it consumes them: its own choices ({@code TOKEN$fields}, no key or order), the
 * server's answers and acknowledgements, and every idle action of either player in push form
 * ({@code TOKEN$order|data}). Disconnects are the lines {@code DC|endEpochSecond} and {@code RC|seconds}.
 * <p>
 * The neutral file ({@code temp/spec/GAMEID.replay}) is appended as the game goes, whole lines only. Its client
 * chooses for neither player (only the mulligan window is its own), so it gets one copy of each answer to a player's
 * request, naming the cards as neither player knows them (draws, the game start and the mulligan in their neutral
 * forms), and no player's choice or acknowledgement. A finished or reconnect replay is stored as
 * {@code temp/CHECKSUM.replay}, named by the upper-case SHA-256 of its bytes, which is what the client checks after
 * downloading.
 */
public final class ReplayRecorder {

    /** The version written when the clients' version is not known: the oldest the client still plays. */
    public static final String DEFAULT_VERSION = "0.19.0";
    /** The checksum the client reads as "no replay". */
    public static final String NO_REPLAY = "!3";

    private static Path defaultFolder;

    private final Path folder;
    private final String version;
    private final int gameId;
    private final int formatId;
    private final long startEpochSecond;
    private final Map<GamePlayerRole, String> usernames = new EnumMap<>(GamePlayerRole.class);
    private final Map<GamePlayerRole, List<String>> lines = new EnumMap<>(GamePlayerRole.class);
    private final List<String> neutralLines = new ArrayList<>();
    private final Path specFile;

    /** Lines already recorded, so resent requests are recorded once: {@code perspective|order|token|data}. */
    private final Set<String> recorded = new HashSet<>();
    /** The start answers by perspective, kept for the neutral forms: {@code class} or {@code SELCX}. */
    private final Map<String, Map<GamePlayerRole, String>> startAnswers = new HashMap<>();
    /** The order the clients read next once the recorded lines are played: the first the end is written at. */
    private int nextOrder;
    private Map<GamePlayerRole, String> finalChecksums;

    /**
     * The data of a finished game that the {@code Info} line and the recent-games list show, from the host's side.
     * @param turns - The number of turns played
     * @param hostLRIGs - The host's center, left and right assist LRIG image sets (empty for none)
     * @param guestLRIGs - The guest's center, left and right assist LRIG image sets
     * @param hostLifeCloth - The host's life cloth count at the end
     * @param guestLifeCloth - The guest's life cloth count at the end
     * @param hostKeys - The host's key image sets, {@code ~}-separated
     * @param guestKeys - The guest's key image sets
     */
    public record Info(int turns, List<String> hostLRIGs, List<String> guestLRIGs, int hostLifeCloth,
                       int guestLifeCloth, String hostKeys, String guestKeys) {

        /**
         * Reads what a game ended with from the server's mirror of it (the mirror knows no keys).
         * @param mirror - The game's mirror
         * @return The end data
         */
        public static Info of(GameMirror mirror) {
            return new Info(mirror.getTurn(), lrigsOf(mirror.side(GamePlayerRole.HOST)),
                    lrigsOf(mirror.side(GamePlayerRole.GUEST)), mirror.side(GamePlayerRole.HOST).getLifeCloth().size(),
                    mirror.side(GamePlayerRole.GUEST).getLifeCloth().size(), "", "");
        }

        private static List<String> lrigsOf(GameMirror.Side side) {
            List<String> imageSets = new ArrayList<>();
            imageSets.add(side.getCurrentLRIG() == 0 ? "" : side.getImageSet(side.getCurrentLRIG()));
            for (int id : side.getAssists()) imageSets.add(side.getImageSet(id));
            return imageSets;
        }
    }

    /** Why a game ended, by the ordinal the client reads ({@code ReplayDataParser.GameEndReason}). */
    public enum EndReason { NORMAL, SURRENDER, DISCONNECT, TIME_LIMIT }

    /**
     * Starts the replays of a game and its neutral spectator file.
     * @param folder - The folder the files go to (served as {@code temp/}), or null for {@link #getDefaultFolder()}
     * @param version - The client version written in the header (the recent-games list shows only equal versions),
     *                  or null for {@link #DEFAULT_VERSION}
     * @param gameId - The game id
     * @param formatId - The play format id
     * @param host - The host's username
     * @param guest - The guest's username
     * @param startEpochSecond - When the game started
     */
    public ReplayRecorder(Path folder, String version, int gameId, int formatId, String host, String guest,
                          long startEpochSecond) {
        this.folder = folder != null ? folder : getDefaultFolder();
        this.version = version != null ? version : DEFAULT_VERSION;
        this.gameId = gameId;
        this.formatId = formatId;
        this.startEpochSecond = startEpochSecond;
        usernames.put(GamePlayerRole.HOST, host);
        usernames.put(GamePlayerRole.GUEST, guest);
        for (GamePlayerRole role : GamePlayerRole.values()) lines.put(role, new ArrayList<>());
        specFile = this.folder.resolve("spec").resolve(gameId + ".replay");
        writeAtomically(specFile, header(GamePlayerRole.HOST) + "\n");
    }

    /**
     * Returns the folder replays go to when none is given: a new temporary folder. It is published as
     * {@code /game/downloads/temp/}.
     * @return The folder
     */
    public static synchronized Path getDefaultFolder() {
        if (defaultFolder == null) {
            try {
                defaultFolder = Files.createTempDirectory("stub-replays");
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            Downloads.publishFolder("temp/", defaultFolder);
        }
        return defaultFolder;
    }

    /**
     * Records a choice a player sent, giving the spectators other fields: the spectators' client knows no hidden
     * card, so it needs the picked cards as full specs ({@code id~img~LOC}) where the player's own client has ids.
     * @param role - The player
     * @param order - The order id
     * @param token - The token the client sent, such as {@code SELC}
     * @param fields - The fields after the key and order id
     * @param neutralFields - The fields written to the neutral file
     */
    public synchronized void choice(GamePlayerRole role, int order, String token, List<String> fields,
                                    List<String> neutralFields) {
        String line = order + "|" + token + "$" + String.join("|", fields);
        if (!add(role, order, token, line)) return;
        // A replayed grow's picker takes its first line and the grow window the next, where a skip reads its "!1"
        if (token.equals("PAY") && fields.equals(List.of("!1"))) lines.get(role).add(line);
        // The mulligan window is the bottom (host) player's, the only choice the spectators' client makes
        if (order == 3 && role == GamePlayerRole.HOST) addNeutral(order + "|" + token + "$" + String.join("|", neutralFields));
    }

    /**
     * Records the server's acknowledgement of a player's choice (or a deck info chunk).
     * @param role - The player it was sent to
     * @param order - The order id
     * @param token - The token, such as {@code PLCHX} or {@code DINFO}
     * @param data - The data sent
     */
    public synchronized void reply(GamePlayerRole role, int order, String token, String data) {
        String line = order + "|" + token + "$" + data;
        if (!add(role, order, token, line)) return;
        if (order == 3 && token.equals("SELCX")) {
            startAnswers.computeIfAbsent("SELCX", k -> new EnumMap<>(GamePlayerRole.class)).put(role, data);
            if (startAnswers.get("SELCX").size() == 2) addNeutral("3|SELCX$" + neutralMulligan());
        } else if (token.equals("DINFO")) {
            if (recorded.add("N|" + order + "|" + data)) addNeutral(line);
        }
    }

    /**
     * Records the answer to a player's {@code RQ}.
     * @param role - The player who asked
     * @param order - The order id
     * @param className - The action class the client named
     * @param data - The {@code RQX} data sent
     * @param neutralData - The answer as the spectators get it (cards named as neither player knows them)
     */
    public synchronized void answer(GamePlayerRole role, int order, String className, String data, String neutralData) {
        if (className.equals("ActionGameEnd")) return; // it carries the checksum of the very file
        if (!add(role, order, "RQX|" + className, order + "|RQX$" + data)) return;
        switch (className) {
            case "ActionOpenLRIG", "ActionOpenHand" -> {
                startAnswers.computeIfAbsent(className, k -> new EnumMap<>(GamePlayerRole.class)).put(role, data);
                if (role == GamePlayerRole.HOST)
                    addNeutral(order + "|RQX$" + (className.equals("ActionOpenHand") ? order + "|0" : neutralOpenLRIG(data)));
            }
            case "ActionDraw" -> {
                if (!recorded.add("N|" + order + "|" + className)) return;
                String[] fields = data.split("\\|", -1);
                boolean drawer = !(fields.length > 1 && fields[1].startsWith("~"));
                int count = drawer ? (fields.length > 1 && fields[1].equals("0") ? 0 : fields.length - 1)
                        : Integer.parseInt(fields[1].substring(1));
                GamePlayerRole drawerRole = drawer ? role : GamePlayerRole.getOpponentRole(role);
                addNeutral(order + "|RQX$" + order + "|~" + count + "|" + drawerRole.getId());
            }
            default -> {
                if (recorded.add("N|" + order + "|" + className)) addNeutral(order + "|RQX$" + neutralData);
            }
        }
    }

    /**
     * Records an idle action in push form for both players and the spectators.
     * @param order - The order id
     * @param token - The token, such as {@code SIGNI}
     * @param data - The pushed data after the order id (cards expanded), or empty
     * @param actor - The player who took the action
     * @param actorData - The data for the actor's own replay, whose client knows its own hand and LRIG deck
     */
    public synchronized void idle(int order, String token, String data, GamePlayerRole actor, String actorData) {
        String line = order + "|" + token + "$" + order + (data.isEmpty() ? "" : "|" + data);
        if (!recorded.add("I|" + order + "|" + token)) return;
        lines.get(actor).add(order + "|" + token + "$" + order + (actorData.isEmpty() ? "" : "|" + actorData));
        lines.get(GamePlayerRole.getOpponentRole(actor)).add(line);
        addNeutral(line);
        // a PASS ends the phase (ActionPhaseAdvanceEnd at its order) and the client starts the next one at the order after
        nextOrder = Math.max(nextOrder, order + (token.equals("PASS") ? 2 : 1));
    }

    /**
     * Records that a client waits at an order for an answer the other player's move decides: its replay reads on there.
     * @param order - The order id of the waiting request
     */
    public synchronized void waiting(int order) {
        nextOrder = Math.max(nextOrder, order);
    }

    /**
     * Records that a player lost the connection, in the files of those who saw it: the opponent and spectators.
     * @param role - The player who lost the connection
     * @param endEpochSecond - When the disconnect timer ends
     */
    public synchronized void disconnect(GamePlayerRole role, long endEpochSecond) {
        addToOthers(role, "DC|" + endEpochSecond);
    }

    /**
     * Records that a player came back, in the files of those who saw the disconnect.
     * @param role - The player who came back
     * @param seconds - The seconds the time limit is compensated by
     */
    public synchronized void reconnect(GamePlayerRole role, long seconds) {
        addToOthers(role, "RC|" + seconds);
    }

    /**
     * Stores a player's replay up to now, without an {@code Info} line, for the player to fast-forward when
     * reconnecting ({@code RCX}).
     * @param role - The player
     * @return The checksum the file is stored under
     */
    public synchronized String snapshot(GamePlayerRole role) {
        return store(content(header(role), null, lines.get(role), null));
    }

    /**
     * Ends the game: stores each player's finished replay and the finished neutral replay, and adds the
     * recent-games entry (its result is the host's). Only the first call does so; later calls return the same checksums.
     * @param info - What the game ended with
     * @param winner - The winner, or null for no result
     * @param reason - Why the game ended
     * @param ggReason - For an end by a {@code GG} push ({@code 1} surrender, {@code -2} timer, {@code -3}
     *                   disconnect): the reason field of the last lines, written at the orders the clients may
     *                   read next; null for an end by the rules
     * @return The checksums by player
     */
    public synchronized Map<GamePlayerRole, String> finish(Info info, GamePlayerRole winner, EndReason reason,
                                                           String ggReason) {
        if (finalChecksums != null) return finalChecksums;
        finalChecksums = new EnumMap<>(GamePlayerRole.class);
        for (GamePlayerRole role : GamePlayerRole.values()) {
            String win = winner == null ? "2" : winner == role ? "1" : "0";
            String isWin = winner == null ? "" : String.valueOf(winner == role);
            finalChecksums.put(role, store(content(header(role), infoLine(info, role, isWin, reason), lines.get(role),
                    endLines(win, ggReason))));
        }
        String gg = endLines("2", ggReason);
        String neutralChecksum = store(content(header(GamePlayerRole.HOST),
                infoLine(info, GamePlayerRole.HOST, "", reason), neutralLines, gg));
        if (gg != null) addNeutral(gg.replace("|" + NO_REPLAY + "|", "|" + neutralChecksum + "|"));
        RecentGames.add(neutralChecksum + "|" + version + "|" + usernames.get(GamePlayerRole.HOST) + "|"
                + usernames.get(GamePlayerRole.GUEST) + "|0|" + gameId + "|" + formatId + "|" + startEpochSecond + "|"
                + infoLine(info, GamePlayerRole.HOST, winner == null ? "" : String.valueOf(winner == GamePlayerRole.HOST),
                        reason).substring("Info|".length()));
        return finalChecksums;
    }

    /**
     * Writes the end of a game by a {@code GG} push at each order a client may read next: after the recorded lines it
     * runs steps of its own (an attack's battle, a crush's ener, a phase's end and the next one's start) and reads at
     * the order it is idle at, which the recorded lines don't tell. The next order stands last, the one the replay
     * ends at.
     * @param win - The win field
     * @param ggReason - The reason field, or null for an end by the rules (no line)
     * @return The lines, or null
     */
    private String endLines(String win, String ggReason) {
        if (ggReason == null) return null;
        StringBuilder end = new StringBuilder();
        for (int order = nextOrder + 2; order >= nextOrder; order--)
            end.append(end.isEmpty() ? "" : "\n").append(order).append("|GG$").append(order).append("|")
                    .append(NO_REPLAY).append("|").append(win).append("|").append(ggReason);
        return end.toString();
    }

    /**
     * Stores a copy of a stored replay under another name.
     * @param checksum - The checksum the replay is stored under
     * @param name - The other name, without {@code .replay}
     */
    public void copy(String checksum, String name) {
        try {
            Files.copy(folder.resolve(checksum + ".replay"), folder.resolve(name + ".replay"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns the SHA-256 of some bytes the way the client writes it ({@code UtilHash.generateFileHash}).
     * @param bytes - The bytes
     * @return 64 upper-case hex digits
     */
    static String checksum(byte[] bytes) {
        try {
            return String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // Lines

    private boolean add(GamePlayerRole role, int order, String kind, String line) {
        if (!recorded.add(role + "|" + order + "|" + kind + "|" + line)) return false;
        lines.get(role).add(line);
        nextOrder = Math.max(nextOrder, order + 1);
        return true;
    }

    private void addToOthers(GamePlayerRole role, String line) {
        lines.get(GamePlayerRole.getOpponentRole(role)).add(line);
        addNeutral(line);
    }

    /** Appends a line to the neutral file, replacing the file at once so a reader never sees half a line. */
    private void addNeutral(String line) {
        neutralLines.add(line);
        writeAtomically(specFile, content(header(GamePlayerRole.HOST), null, neutralLines, null));
    }

    private String header(GamePlayerRole role) {
        return "O!b|" + version + "|" + usernames.get(role) + "|" + usernames.get(GamePlayerRole.getOpponentRole(role))
                + "|" + role.getId() + "|" + gameId + "|" + formatId + "|" + startEpochSecond;
    }

    private static String content(String header, String info, List<String> body, String last) {
        StringBuilder text = new StringBuilder(header).append('\n');
        if (info != null) text.append(info).append('\n');
        for (String line : body) text.append(line).append('\n');
        if (last != null) text.append(last).append('\n');
        return text.toString();
    }

    private static String infoLine(Info info, GamePlayerRole role, String isWin, EndReason reason) {
        boolean host = role == GamePlayerRole.HOST;
        List<String> own = host ? info.hostLRIGs() : info.guestLRIGs();
        List<String> op = host ? info.guestLRIGs() : info.hostLRIGs();
        return "Info|" + info.turns() + "|" + isWin + "|" + lrigs(own) + "|" + lrigs(op) + "|"
                + (host ? info.hostLifeCloth() + "|" + info.guestLifeCloth() : info.guestLifeCloth() + "|" + info.hostLifeCloth())
                + "|" + (host ? info.hostKeys() + "|" + info.guestKeys() : info.guestKeys() + "|" + info.hostKeys())
                + "|" + reason.ordinal();
    }

    private static String lrigs(List<String> imageSets) {
        List<String> three = new ArrayList<>(imageSets);
        while (three.size() < 3) three.add("");
        return String.join("|", three.subList(0, 3));
    }

    // Neutral forms of the game start

    /**
     * Turns the host's {@code ActionOpenLRIG} answer {@code 1|opCount|spec…|ownAssist|opAssist|first} into the
     * neutral form {@code 1|hostCount|guestCount|hostAssist|guestAssist|first}.
     */
    static String neutralOpenLRIG(String hostData) {
        String[] f = hostData.split("\\|", -1);
        int n = f.length;
        return f[0] + "|" + (n - 5) + "|" + f[1] + "|" + f[n - 3] + "|" + f[n - 2] + "|" + f[n - 1];
    }

    /**
     * Builds the neutral mulligan answer {@code 3|0|0|hostCenter|[hostL|hostR]|guestCenter|[guestL|guestR]} from
     * each player's {@code SELCX} (which names the other player's level-0 LRIGs after {@code 3|n|}).
     */
    private String neutralMulligan() {
        String lrigs = startAnswers.containsKey("ActionOpenLRIG")
                ? startAnswers.get("ActionOpenLRIG").get(GamePlayerRole.HOST) : null;
        String[] open = lrigs == null ? null : lrigs.split("\\|", -1);
        boolean hostAssists = open != null && open[open.length - 3].equals("1");
        boolean guestAssists = open != null && open[open.length - 2].equals("1");
        String[] ofHost = startAnswers.get("SELCX").get(GamePlayerRole.GUEST).split("\\|", -1);
        String[] ofGuest = startAnswers.get("SELCX").get(GamePlayerRole.HOST).split("\\|", -1);
        StringBuilder data = new StringBuilder("3|0|0");
        for (int i = 2; i < 2 + (hostAssists ? 3 : 1); i++) data.append('|').append(ofHost[i]);
        for (int i = 2; i < 2 + (guestAssists ? 3 : 1); i++) data.append('|').append(ofGuest[i]);
        return data.toString();
    }

    // Files

    private String store(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String checksum = checksum(bytes);
        writeAtomically(folder.resolve(checksum + ".replay"), text);
        return checksum;
    }

    private static void writeAtomically(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), ".part", ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
