/*
 * Reads a replay file as text lines, decodes its first two lines, and keeps the remaining lines as
 * the action stream for playback. The first line is a "|"-separated header and the second is an
 * optional "Info" summary. Callers construct it with a path, call parse() once, and check
 * getParseResult(); only on SUCCESS should they rely on getData() and the decoded fields. Fields
 * are filled as parsing proceeds, so an early failure can leave some header values set. The
 * version check runs after the Info line is read, and a version below the numeric minimum is
 * rejected.
 */
package open.batoru.replays;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class ReplayDataParser
{
    /**
     * Numeric form of the string below, using parse()'s major*10000 + minor*100 + patch encoding:
     * 0.19.0 gives 0*10000 + 19*100 + 0 = 1900.
     */
    public static final int MIN_SUPPORTED_REPLAY_VERSION = 1900;
        /**
         * Shown to the user beside a rejected version, so keep it in step with the numeric
         * constant above.
         */
        public static final String MIN_SUPPORTED_REPLAY_VERSION_STRING = "0.19.0-beta";
        private final Path path;
        /**
         * The list from Files.readAllLines is edited in place; after SUCCESS it holds only the
         * lines that followed the header and Info line.
         */
        private List<String> data;
    private String replayVersion;

    private ParseResult parseResult;

    private String username;
    private String usernameOP;
    private Game.GamePlayerRole rolePlayer;
    private int gameId;
    private CardConst.PlayFormat playFormat;
    private long timestampGameStart;

    private int totalTurns;
    /**
     * Boxed so that an empty win field in the Info line can be kept as null, meaning no recorded
     * outcome.
     */
    private Boolean isWin;

    private String imageSetOwnCenterLRIG;
    private String imageSetOwnAssistLeftLRIG;
    private String imageSetOwnAssistRightLRIG;
    private String imageSetOPCenterLRIG;
    private String imageSetOPAssistLeftLRIG;
    private String imageSetOPAssistRightLRIG;
    private int lifeClothOwnCount;
    private int lifeClothOPCount;
    private String imageSetsOwnKeys;
    private String imageSetsOPKeys;

    /**
     * Null when the Info line has no fourteenth field; the getter then reports NORMAL.
     */
    private GameEndReason gameEndReason;

    public enum ParseResult
    {
        FAILED_TO_READ,
        INVALID_FORMAT,
        VERSION_NOT_SUPPORTED,
        SUCCESS
    }

    /**
     * Each constant resolves its label through LanguageParser once, when the enum is first loaded.
     * Info field 13 picks a constant by its position in values(), so reordering the constants
     * changes how stored replays are read.
     */
    public enum GameEndReason
    {
        NORMAL(""),
        SURRENDER("UI_REPLAY_GAME_END_REASON_SURRENDER"),
        DISCONNECT("UI_REPLAY_GAME_END_REASON_DISCONNECT"),
        TIME_LIMIT("UI_REPLAY_GAME_END_REASON_TIME_LIMIT");

        public final String label;

        GameEndReason(String label)
        {
            this.label = LanguageParser.getString(label);
        }
    }

    public ReplayDataParser(Path path)
    {
        this.path = path;
    }

    public void parse()
    {
        try
        {
            // A null path raises NullPointerException, which is reported as FAILED_TO_READ just
            // like an I/O error.
            data = Files.readAllLines(path);
        }
        catch(IOException | NullPointerException e)
        {
            parseResult = ParseResult.FAILED_TO_READ;
            return;
        }

        if(data.size() < 3) // Header, info and at least some data for, ugh, something?
        {
            parseResult = ParseResult.INVALID_FORMAT;
            return;
        }

        // The -1 limit keeps trailing empty fields, so field positions stay fixed and an empty
        // last field still counts toward the length check.
        String[] headerArgs = data.getFirst().split("\\|", -1);
        // Header layout: marker "O!b", version, own name, opponent name, role id, game id, play
        // format id, optional start timestamp. Fewer than seven fields or a wrong marker gives
        // INVALID_FORMAT.
        if(headerArgs.length >= 7 && headerArgs[0].equals("O!b"))
        {
            //header[0] = "O!b" already
            String version = headerArgs[1];
            username = headerArgs[2];
            usernameOP = headerArgs[3];

            try
            {
                // NumberFormatException is an IllegalArgumentException, so any non-numeric id
                // lands in the catch below.
                rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(headerArgs[4]));

                gameId = Integer.parseInt(headerArgs[5]);
                playFormat = CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(headerArgs[6]));
                // Headers without the timestamp leave timestampGameStart at 0.
                if(headerArgs.length > 7)
                {
                    timestampGameStart = Long.parseLong(headerArgs[7]);
                }
            }
            catch(ArrayIndexOutOfBoundsException | IllegalArgumentException e)
            {
                parseResult = ParseResult.INVALID_FORMAT;
                return;
            }

            // The size check above guarantees that index 1 exists. The Info line is optional;
            // without it the summary fields keep their defaults.
            if(data.get(1).startsWith("Info"))
            {
                String[] infoArgs = data.get(1).split("\\|", -1);
                try
                {
                    totalTurns = Integer.parseInt(infoArgs[1]);
                    // Any non-empty text other than "true", ignoring case, parses as false.
                    isWin = !infoArgs[2].isEmpty() ? Boolean.parseBoolean(infoArgs[2]) : null;
                    imageSetOwnCenterLRIG = infoArgs[3];
                    imageSetOwnAssistLeftLRIG = infoArgs[4];
                    imageSetOwnAssistRightLRIG = infoArgs[5];
                    imageSetOPCenterLRIG = infoArgs[6];
                    imageSetOPAssistLeftLRIG = infoArgs[7];
                    imageSetOPAssistRightLRIG = infoArgs[8];
                    lifeClothOwnCount = Integer.parseInt(infoArgs[9]);
                    lifeClothOPCount = Integer.parseInt(infoArgs[10]);
                    imageSetsOwnKeys = infoArgs[11];
                    imageSetsOPKeys = infoArgs[12];
                    if(infoArgs.length > 13)
                    {
                        // An out-of-range index throws ArrayIndexOutOfBoundsException, which the
                        // warning below handles.
                        gameEndReason = GameEndReason.values()[Integer.parseInt(infoArgs[13])];
                    }
                }
                catch(ArrayIndexOutOfBoundsException | IllegalArgumentException e)
                {
                    // Only a warning: fields assigned before the failing one keep their values,
                    // later ones stay at defaults, and loading continues.
                    System.err.println("Warning: Invalid \"Info\" format in replay: " + path.getFileName() + " (" + e.getMessage() + ")");
                }
                // The Info line is removed whether or not it parsed, so it never reaches the
                // action stream; the header is still at index 0.
                data.remove(1);
            }
            else
            {
                System.err.println("Warning: Missing \"Info\" data in replay: " + path.getFileName());
            }

            // The raw string is kept for the unsupported-version alert; the local int below only
            // shadows it for the comparison.
            replayVersion = version;
            String[] parts = version.split("-");
            String[] semver = parts[0].split("\\.");
            final int major = Integer.parseInt(semver[0]);
            final int minor = semver.length > 1 ? Integer.parseInt(semver[1]) : 0;
            final int patch = semver.length > 2 ? Integer.parseInt(semver[2]) : 0;
            // Example: "0.19.0-beta" becomes "0.19.0", then 0, 19 and 0, giving 1900; "1.2" gives
            // 10200 because patch defaults to 0. The encoding assumes minor and patch stay below
            // 100.
            final int replayVersion = major * 10000 + minor * 100 + patch;
            // When the version is rejected, the header line is still in data because removal
            // happens only after this check.
            if(replayVersion < MIN_SUPPORTED_REPLAY_VERSION)
            {
                parseResult = ParseResult.VERSION_NOT_SUPPORTED;
                return;
            }

            data.removeFirst(); // header - already processed above

            parseResult = ParseResult.SUCCESS;
        }
        else
        {
            parseResult = ParseResult.INVALID_FORMAT;
        }
    }

    public String getFileName()
    {
        return path.getFileName().toString();
    }

    public List<String> getData()
    {
        return data;
    }

    public ParseResult getParseResult()
    {
        return parseResult;
    }

    public String getReplayVersion()
    {
        return replayVersion;
    }

    public String getUsername()
    {
        return username;
    }

    public String getUsernameOP()
    {
        return usernameOP;
    }

    public Game.GamePlayerRole getPlayerRole()
    {
        return rolePlayer;
    }

    public int getGameId()
    {
        return gameId;
    }

    public CardConst.PlayFormat getPlayFormat()
    { return playFormat; }

    public long getTimestampGameStart()
    {
        return timestampGameStart;
    }

    public int getTotalTurns()
    { return totalTurns; }

    /**
     * Null when the Info line was missing, failed before this field, or had an empty win field.
     */
    public Boolean isWin()
    { return isWin; }

    public String getOwnCenterLRIGImageSet()
    { return imageSetOwnCenterLRIG; }

    public String getOwnAssistLeftLRIGImageSet()
    { return imageSetOwnAssistLeftLRIG; }

    public String getOwnAssistRightLRIGImageSet()
    { return imageSetOwnAssistRightLRIG; }

    public String getOPCenterLRIGImageSet()
    { return imageSetOPCenterLRIG; }

    public String getOPAssistLeftLRIGImageSet()
    { return imageSetOPAssistLeftLRIG; }

    public String getOPAssistRightLRIGImageSet()
    { return imageSetOPAssistRightLRIG; }

    public int getOwnLifeClothCount()
    { return lifeClothOwnCount; }

    public int getOPLifeClothCount()
    { return lifeClothOPCount; }

    public String getOwnKeysImageSets()
    { return imageSetsOwnKeys; }

    public String getOPKeysImageSets()
    { return imageSetsOPKeys; }

    public GameEndReason getGameEndReason()
    { return gameEndReason != null ? gameEndReason : GameEndReason.NORMAL; } // Fallback for replays without an end reason
}
