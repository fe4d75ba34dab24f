/*
 * Holds the client's settings as a single shared instance backed by a SettingsParser, and manages
 * two decks: one edited in the deck tab and one used in rooms. init must run before any other
 * method, since every getter and setter goes through the parser it creates. Deck loads and saves
 * try to keep the play deck pointing at the same file as the edit deck, except while the player
 * waits in a room. In that case the sync is put off through a flag and retried on the next load or
 * save. Each setter writes the settings file at once.
 */
package open.batoru;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.UtilHash;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.SettingsParser;
import open.batoru.ui.UI;

public final class Settings
{
    /**
     * EDIT is the deck the deck-builder tab reloads and shows; PLAY is the deck whose file name
     * the rooms tab shows.
     */
    public enum DeckSource
    {
        EDIT, PLAY;
    }

    public static final Settings INSTANCE = new Settings();

    private String gameVersionClient;
    private String autoUpdateServiceHash;

    private String gameLang;
    private SettingsParser parser;
    /**
     * loadNewDeck puts a new Deck object here instead of changing the old one, so callers must
     * fetch the deck again after a load rather than keep an old reference.
     */
    private final EnumMap<DeckSource, Deck> decks = new EnumMap<>(DeckSource.class);

    /**
     * Set when PLAY should have followed EDIT to a new file but the player was waiting in a room.
     * The next load or save then treats the decks as synced and tries again.
     */
    private boolean attemptedDeckSyncWhileWaitingInRoom;

    private Settings()
    {
    }

    public void init()
    {
        // A non-null parser marks init as done, so repeated calls do nothing.
        if (parser != null)
            return;

        // Reads the manifest of the archive this class was loaded from. On a missing manifest or
        // read error only a message is printed, and gameVersionClient stays null.
        try (JarInputStream jarStream = new JarInputStream(getClass().getProtectionDomain().getCodeSource().getLocation().openStream())) {
            Manifest manifest = jarStream.getManifest();
            if (manifest != null) {
                Attributes attr = manifest.getMainAttributes();
                gameVersionClient = attr.getValue("Client-Version");
            }
            else {
                System.err.println("Error: Couldn't find MANIFEST.MF in the JAR file.");
            }
        } catch (IOException ex) {
            System.err.println("Error: Couldn't read the JAR file or open it.");
        }

        autoUpdateServiceHash = UtilHash.generateFileHash(Path.of("downloads/update.jar"));

        parser = new SettingsParser();

        // Available languages are gathered before the stored language is loaded.
        gameLang = parser.getValue("LANG");
        LanguageParser.gatherAvailableLanguages();
        LanguageParser.load(gameLang);

        // Both decks start from the single stored DECK path, so they begin synced.
        File deckFile = new File(parser.getValue("DECK"));
        decks.put(DeckSource.EDIT, new Deck(deckFile));
        decks.put(DeckSource.PLAY, new Deck(deckFile));

        clearTempFiles();
    }

    /**
     * Synced means both decks report the same source file name.
     */
    private boolean areDecksSynced()
    {
        return decks.get(DeckSource.EDIT).getSourceFileName().equals(decks.get(DeckSource.PLAY).getSourceFileName());
    }

    /**
     * False only while a room exists and there is no current game or it is not active. That is the
     * waiting state in which the play deck must not be swapped.
     */
    private boolean isNotWaitingInRoom()
    {
        return Player.getCurrentRoom() == null || (Game.getCurrentGame() != null && Game.getCurrentGame().isActiveGame());
    }

    public void loadDeckFile(DeckSource deckSource)
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Deck");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Deck File", "*.deck"));
        fileChooser.setInitialDirectory(new File("decks/"));
        File deckFile = fileChooser.showOpenDialog(Main.getStage());
        if (deckFile != null) {
            // With shared decks off, only the chosen deck changes, and PLAY follows EDIT only when
            // they were synced.
            if (!isUsingSharedDeck()) {
                // Must be computed before loadNewDeck, because replacing EDIT changes its file
                // name and the comparison would then fail. Example: both on a.deck, user loads
                // b.deck into EDIT; wasSynced is true, so PLAY also moves to b.deck unless the
                // player is waiting in a room.
                boolean wasSynced = areDecksSynced() || attemptedDeckSyncWhileWaitingInRoom;
                loadNewDeck(deckSource, deckFile);
                if (deckSource == DeckSource.EDIT) {
                    UI.getTabDeck().getDeckBuilder().reloadDeck();
                    UI.getTabDeck().updateCurrentDeckFileName();
                    if (wasSynced) {
                        if (isNotWaitingInRoom()) {
                            loadNewDeck(DeckSource.PLAY, deckFile);
                            UI.getTabRooms().getControls().updateCurrentDeckFileName();
                            attemptedDeckSyncWhileWaitingInRoom = false;
                        }
                        else {
                            // PLAY keeps its old file for now; the flag makes the next load or
                            // save treat the decks as still synced.
                            attemptedDeckSyncWhileWaitingInRoom = true;
                        }
                    }
                }
                else {
                    UI.getTabRooms().getControls().updateCurrentDeckFileName();
                    // An explicit PLAY choice replaces any pending sync.
                    attemptedDeckSyncWhileWaitingInRoom = false;
                }
            }
            else {
                // In shared-deck mode the chosen file goes into both decks, whatever deckSource
                // was asked for.
                loadNewDeck(DeckSource.EDIT, deckFile);
                loadNewDeck(DeckSource.PLAY, deckFile);

                UI.getTabDeck().getDeckBuilder().reloadDeck();
                UI.getTabDeck().updateCurrentDeckFileName();
                UI.getTabRooms().getControls().updateCurrentDeckFileName();
            }
        }
    }

    public void saveDeckFile()
    {
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Deck");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Deck File", "*.deck"));
            try {
                Path directory = Path.of("decks/");
                // If the decks folder cannot be created, the dialog falls back to the working
                // directory.
                if (!Files.exists(directory))
                    Files.createDirectory(directory);
                fileChooser.setInitialDirectory(directory.toFile());
            }
            catch (IOException ex) {
                fileChooser.setInitialDirectory(new File("."));
            }
            File newFile = fileChooser.showSaveDialog(Main.getStage());
            if (newFile != null) {
                // Adds the extension when the user omits it, e.g. "mydeck" becomes "mydeck.deck".
                if (!newFile.getPath().endsWith(".deck")) {
                    newFile = new File(newFile.getPath() + ".deck");
                }

                // Writes the EDIT deck one entry per line, the same format loadDeckCards reads
                // back.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(newFile))) {
                    List<String> deckList = decks.get(DeckSource.EDIT).getDeckList();
                    for (String imageSet : deckList) {
                        writer.append(imageSet);
                        writer.newLine();
                    }
                }

                if (!isUsingSharedDeck()) {
                    // Checked before EDIT is switched to the new file, because the comparison
                    // needs EDIT's old file name.
                    if (areDecksSynced() || attemptedDeckSyncWhileWaitingInRoom) {
                        if (isNotWaitingInRoom()) {
                            loadNewDeck(DeckSource.PLAY, newFile);
                            UI.getTabRooms().getControls().updateCurrentDeckFileName();
                            attemptedDeckSyncWhileWaitingInRoom = false;
                        }
                        else {
                            attemptedDeckSyncWhileWaitingInRoom = true;
                        }
                    }

                    // EDIT is reloaded from the file just written, so its in-memory deck matches
                    // what was saved.
                    loadNewDeck(DeckSource.EDIT, newFile);

                    // Runs after EDIT has been replaced. If PLAY already points at the saved file
                    // and the rooms tab is enabled while its load button is disabled, the rooms
                    // controls get the boolean form of the name update.
                    if (areDecksSynced() && UI.getTabRooms().getControls().isDeckLoadButtonDisabled() && UI.isTabEnabled(UI.getTabRooms())) {
                        UI.getTabRooms().getControls().updateCurrentDeckFileName(true);
                    }
                }
                else {
                    loadNewDeck(DeckSource.EDIT, newFile);
                    loadNewDeck(DeckSource.PLAY, newFile);
                    UI.getTabRooms().getControls().updateCurrentDeckFileName();
                }

                UI.getTabDeck().getDeckBuilder().reloadDeck();
                UI.getTabDeck().updateCurrentDeckFileName();
            }
        }
        catch (IOException ex) {
            System.err.println("Deck Error: " + ex.getMessage());
        }
    }

    /**
     * Rebuilds the deck from its own source file, dropping any unsaved changes to it.
     */
    public void reloadDeck(DeckSource deckSource)
    {
        loadNewDeck(deckSource, decks.get(deckSource).getSourceFile());
    }

    /**
     * Both sources share the one DECK key, so whichever deck was loaded last decides which file
     * the next init opens.
     */
    private void loadNewDeck(DeckSource deckSource, File newDeckFile)
    {
        decks.put(deckSource, new Deck(newDeckFile));
        loadDeckCards(deckSource);
        parser.updateValue("DECK", newDeckFile.getPath());
        parser.writeSettings();
    }

    /**
     * Each non-empty line is passed to addCard. A return of -1 counts as rejected: the line is
     * skipped with a warning and loading goes on. An IO error stops reading and leaves the cards
     * read so far in the deck.
     */
    public void loadDeckCards(DeckSource deckSource)
    {
        Deck deck = decks.get(deckSource);
        try (BufferedReader reader = new BufferedReader(new FileReader(deck.getSourceFile()))) {
            String imageSet;
            while ((imageSet = reader.readLine()) != null) {
                if (!imageSet.isEmpty() && deck.addCard(imageSet) == -1) {
                    System.err.println("Warning: Attempted to load an invalid card from deck (" + imageSet + "). Ignored.");
                }
            }
        }
        catch (IOException ex) {
            System.err.println("Deck Error: " + ex.getMessage());
        }
    }

    /**
     * Deletes leftover replay files under downloads/temp, then removes any subfolders that end up
     * empty. If the folder is missing, the walk fails and only its message is printed.
     */
    private void clearTempFiles()
    {
        Path pathTemp = Path.of("downloads/temp");
        try (Stream<Path> stream = Files.walk(pathTemp)) {
            // Reverse order visits children before their parent, so a folder emptied of replays in
            // this pass is seen as empty and deleted too. Files that are not replays stay, and so
            // do the folders holding them.
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    if (Files.isRegularFile(p) && p.toString().endsWith(".replay")) {
                        Files.delete(p);
                    }
                    else if (Files.isDirectory(p)) {
                        // Keeps the downloads/temp root itself even when it is empty.
                        if (p == pathTemp)
                            return;
                        try (Stream<Path> subFiles = Files.list(p)) {
                            if (subFiles.findAny().isEmpty()) {
                                Files.delete(p);
                            }
                        }
                    }
                }
                catch (IOException ex) {
                    System.err.println(ex.getMessage());
                }
            });
        }
        catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    public SettingsParser getParser()
    {
        return parser;
    }

    /**
     * Only the stored value changes; gameLang and the loaded language stay as set by init, so
     * getGameLanguage returns the old value until the next start.
     */
    public void setGameLanguage(String lang)
    {
        parser.updateValue("LANG", lang);
        parser.writeSettings();
    }

    /**
     * Boolean settings are stored as "1" or "0"; any value other than "1" reads as false.
     */
    public boolean shouldAlwaysShowImageSetInPreview()
    {
        return parser.getValue("ALWAYS_SHOW_PREVIEW_IMAGESET").equals("1");
    }

    public void setShouldAlwaysShowImageSetInPreview(boolean set)
    {
        parser.updateValue("ALWAYS_SHOW_PREVIEW_IMAGESET", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldPlayPhaseAnimation()
    {
        return parser.getValue("PLAY_ANI_PHASE").equals("1");
    }

    public void setShouldPlayPhaseAnimation(boolean set)
    {
        parser.updateValue("PLAY_ANI_PHASE", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoSaveReplays()
    {
        return parser.getValue("AUTO_SAVE_REPLAYS").equals("1");
    }

    public void setShouldAutoSaveReplays(boolean set)
    {
        parser.updateValue("AUTO_SAVE_REPLAYS", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldMuteInGameChat()
    {
        return parser.getValue("MUTE_GAME_CHAT").equals("1");
    }

    public void setShouldMuteInGameChat(boolean set)
    {
        parser.updateValue("MUTE_GAME_CHAT", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean isUsingDarkTheme()
    {
        // The theme is stored as "dark" or "default"; anything but "dark" counts as the default
        // theme.
        return parser.getValue("UI_THEME").equals("dark");
    }

    public void setUseDarkTheme(boolean set)
    {
        parser.updateValue("UI_THEME", set ? "dark" : "default");
        parser.writeSettings();
    }

    public int getUITextSize()
    {
        return parser.getIntegerValue("UI_CARD_TEXT_SIZE");
    }

    public boolean shouldAutoConfirmSIGNIPlacement()
    {
        return parser.getValue("AUTO_CONFIRM_SIGNI").equals("1");
    }

    public void setShouldAutoConfirmSIGNIPlacement(boolean set)
    {
        parser.updateValue("AUTO_CONFIRM_SIGNI", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoConfirmSpellUsage()
    {
        return parser.getValue("AUTO_CONFIRM_SPELL").equals("1");
    }

    public void setShouldAutoConfirmSpellUsage(boolean set)
    {
        parser.updateValue("AUTO_CONFIRM_SPELL", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoConfirmActionActivation()
    {
        return parser.getValue("AUTO_CONFIRM_ACTION").equals("1");
    }

    public void setShouldAutoConfirmActionActivation(boolean set)
    {
        parser.updateValue("AUTO_CONFIRM_ACTION", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoConfirmUseFromLRIGDeck()
    {
        return parser.getValue("AUTO_CONFIRM_LRIG").equals("1");
    }

    public void setShouldAutoConfirmUseFromLRIGDeck(boolean set)
    {
        parser.updateValue("AUTO_CONFIRM_LRIG", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoConfirmChosenCards()
    {
        return parser.getValue("AUTO_CONFIRM_TARGETS").equals("1");
    }

    public void setShouldAutoConfirmChosenCards(boolean set)
    {
        parser.updateValue("AUTO_CONFIRM_TARGETS", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoSkipCutInResponse()
    {
        return parser.getValue("AUTO_SKIP_CUTIN").equals("1");
    }

    public void setShouldAutoSkipCutInResponse(boolean set)
    {
        parser.updateValue("AUTO_SKIP_CUTIN", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoSkipSIGNIAttackPhase()
    {
        return parser.getValue("AUTO_SKIP_SIGNI").equals("1");
    }

    public void setShouldAutoSkipSIGNIAttackPhase(boolean set)
    {
        parser.updateValue("AUTO_SKIP_SIGNI", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldAutoSkipLRIGAttackPhase()
    {
        return parser.getValue("AUTO_SKIP_LRIG").equals("1");
    }

    public void setShouldAutoSkipLRIGAttackPhase(boolean set)
    {
        parser.updateValue("AUTO_SKIP_LRIG", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldExpandEnerPay()
    {
        return parser.getValue("EXPAND_ENER_PAY").equals("1");
    }

    public void setShouldExpandEnerPay(boolean set)
    {
        parser.updateValue("EXPAND_ENER_PAY", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldReorderAtOnce()
    {
        return parser.getValue("REORDER_AT_ONCE").equals("1");
    }

    public void setShouldReorderAtOnce(boolean set)
    {
        parser.updateValue("REORDER_AT_ONCE", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean isNotificationWindowFlashEnabled()
    {
        return parser.getValue("NOTIFY_WINDOW_FLASH").equals("1");
    }

    public void setNotificationWindowFlashEnabled(boolean set)
    {
        parser.updateValue("NOTIFY_WINDOW_FLASH", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean isNotificationAlertSoundEnabled()
    {
        return parser.getValue("NOTIFY_ALERT_SOUND").equals("1");
    }

    public void setNotificationAlertSoundEnabled(boolean set)
    {
        parser.updateValue("NOTIFY_ALERT_SOUND", set ? "1" : "0");
        parser.writeSettings();
    }

    public String getLastRememberedLoginUsername()
    {
        return parser.getValue("LAST_AUTH_REMEMBER_USERNAME");
    }

    public String getLastRememberedLoginKey()
    {
        return parser.getValue("LAST_AUTH_REMEMBER_KEY");
    }

    public void setLastRememberedLoginInfo(String username, String key)
    {
        parser.updateValue("LAST_AUTH_REMEMBER_USERNAME", username);
        parser.updateValue("LAST_AUTH_REMEMBER_KEY", key);
        parser.writeSettings();
    }

    /**
     * Stores empty strings for both values instead of removing the keys.
     */
    public void forgetRememberedLoginInfo()
    {
        setLastRememberedLoginInfo("", "");
    }

    public int getLastSelectedDeckBuilderFormat()
    {
        return parser.getIntegerValue("LAST_DECK_FORMAT");
    }

    public void setLastSelectedDeckBuilderFormat(int id)
    {
        parser.updateValue("LAST_DECK_FORMAT", String.valueOf(id));
        parser.writeSettings();
    }

    public int getLastSelectedProfileHistory()
    {
        return parser.getIntegerValue("LAST_PROFILE_HISTORY");
    }

    public void setLastSelectedProfileHistory(int range)
    {
        parser.updateValue("LAST_PROFILE_HISTORY", String.valueOf(range));
        parser.writeSettings();
    }

    public boolean shouldHideProfile1GameMatchups()
    {
        return parser.getValue("LAST_PROFILE_HIDE_1GAME").equals("1");
    }

    public void setShouldHideProfile1GameMatchups(boolean set)
    {
        parser.updateValue("LAST_PROFILE_HIDE_1GAME", set ? "1" : "0");
        parser.writeSettings();
    }

    public boolean shouldHideProfileLowLevelLRIGs()
    {
        return parser.getValue("LAST_PROFILE_HIDE_LOWLVLRIG").equals("1");
    }

    public void setShouldHideProfileLowLevelLRIGs(boolean set)
    {
        parser.updateValue("LAST_PROFILE_HIDE_LOWLVLRIG", set ? "1" : "0");
        parser.writeSettings();
    }

    /**
     * When on, loadDeckFile and saveDeckFile apply every change to both decks.
     */
    public boolean isUsingSharedDeck()
    {
        return parser.getValue("USE_SHARED_DECK").equals("1");
    }

    public void setIsUsingSharedDeck(boolean set)
    {
        parser.updateValue("USE_SHARED_DECK", set ? "1" : "0");
        parser.writeSettings();
    }

    public String getGameVersionClient()
    {
        return gameVersionClient;
    }

    public String getAutoUpdateServiceHash()
    {
        return autoUpdateServiceHash;
    }

    public String getGameLanguage()
    {
        return gameLang;
    }

    /**
     * The current deck is the EDIT one; the deck used in rooms comes from getCurrentPlayDeck.
     */
    public Deck getCurrentDeck()
    {
        return decks.get(DeckSource.EDIT);
    }

    public Deck getCurrentPlayDeck()
    {
        return decks.get(DeckSource.PLAY);
    }

    public double getAnimationSpeed()
    {
        return parser.getDoubleValue("ANI_SPEED");
    }
}
