/*
 * Drives a game's PlayerControl against a local UDP socket that plays the game server, opened once
 * for the class along with a GameReceiver pointed at it. Each test makes a fresh current Game
 * through newGame, which first stops the previous game's action queue, then clicks Card3D objects
 * or calls control methods and checks the picker the control set and what reached the socket.
 * nextPacket reads the client's packets and remembers the sender, and reply answers that sender in
 * the token$checksum#data form. The tests that need the game field start the full client through
 * ClientHarness and lay out cards with putCard.
 */
package open.batoru.core.gameplay.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.core.gameplay.pickers.ZonePicker;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.GameReceiver;
import open.batoru.networking.NetConst;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;
import open.batoru.ui.UI;

/**
 * The game server is a local UDP socket: the client's idle actions arrive there, and its replies come back to the
 * client's game receiver.
 */
class PlayerControlTest
{
    /**
     * The settings.cfg bytes from before the class ran; pointAtThisMachine rewrites the file and
     * stopClientNetwork writes these back.
     */
    private static byte[] savedSettings;
    private static DatagramSocket server;
    /**
     * The address of the client's last non-heartbeat packet; reply sends there, so nextPacket must
     * have returned a packet first.
     */
    private static SocketAddress client;

    @BeforeAll
    static void startClientNetwork() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.startToolkit();
        ClientHarness.pointAtThisMachine();

        // Port 0 lets the system pick a free port, read back through getLocalPort.
        server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // This key hash comes back as the first argument of the ENDCUT packet checked below.
        Player.setKeyHash("key");
        Player.setNetworkFrame(new NetworkFrame());
        // the receiver only opens the chat for an active game, which needs the game tab
        newGame(0, Game.GamePlayerRole.HOST);
        // The offset is the server's port minus NetConst.SV_PORT_GAME_SEND, so that constant plus
        // the offset is the server's port.
        Player.getNetworkFrame().startGameReceiver(new GameReceiver(new DatagramSocket(), server.getLocalPort() - NetConst.SV_PORT_GAME_SEND));
    }

    @AfterAll
    static void stopClientNetwork() throws Exception
    {
        Player.getNetworkFrame().stopAll();
        Game.setCurrentGame(null);
        server.close();
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    /**
     * Replaces the current game with a new one already in progress; portOffset and role go
     * straight to the Game, and every game made here has the same room.
     */
    private static Game newGame(final int portOffset, final Game.GamePlayerRole role) throws Exception
    {
        // let the previous game's pending work end before it stops being the current game
        if (Game.getCurrentGame() != null) {
            Game.getCurrentGame().getActionQueue().stop();
            // Each runOnFX waits until its empty task has run, so FX work queued before it has run
            // as well; three rounds also let work that queues further work finish.
            for (int i = 0; i < 3; i++)
                ClientHarness.runOnFX(() -> {});
        }
        final Room room = new Room(1, 0, CardConst.PlayFormat.ALLSTAR, Room.StartingPlayer.HOST, Room.TimeLimit.UNLIMITED, 0, "host");
        final Game game = new Game(portOffset, 1, role, room);
        Game.setCurrentGame(game);
        game.setGameState(Game.GameState.IN_PROGRESS);
        return game;
    }

    /** A game played on the local server's port. */
    private static Game newActiveGame(final Game.GamePlayerRole role) throws Exception
    {
        // 42007 plus the offset gives the server's port: a server on port 50000 gives an offset of
        // 7993.
        return newGame(server.getLocalPort() - 42007, role);
    }

    /** The next packet the client sent to the game server, heartbeats aside, or null. */
    private static String nextPacket(final int timeoutMillis) throws Exception
    {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < deadline) {
            final DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            // The timeout is the time left, at least 1 ms, since a timeout of 0 would let receive
            // wait forever.
            server.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
            try {
                server.receive(packet);
            } catch (SocketTimeoutException timeout) {
                return null;
            }
            final String content = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Packets starting with 0$ are skipped and the loop reads again within the same
            // deadline.
            if (!content.startsWith("0$")) {
                client = packet.getSocketAddress();
                return content;
            }
        }
        return null;
    }

    private static void reply(final String token, final String data) throws Exception
    {
        // The checksum covers only the data: reply("ENDCUTX", "1|!1") sends ENDCUTX, a $, the
        // checksum of 1|!1, a #, then 1|!1.
        final byte[] bytes = (token + "$" + UtilHash.generateChecksum(data) + "#" + data).getBytes(StandardCharsets.UTF_8);
        server.send(new DatagramPacket(bytes, bytes.length, client));
    }

    /**
     * Records what the control hands to its picker instead of acting on it: pick gets the clicked
     * objects and forceFakePick the data of recorded packets.
     */
    private static final class RecordingPicker extends Picker<Object>
    {
        final List<Object> picks = new ArrayList<>();
        final List<String> fakePicks = new ArrayList<>();

        RecordingPicker()
        {
            super(0, 1);
        }

        @Override
        public void pick(final Object pickedObject)
        {
            picks.add(pickedObject);
        }

        @Override
        public void forceFakePick(final PacketParser pp)
        {
            fakePicks.add(pp.getPacketData());
        }
    }

    @Test
    void clickGoesToThePickerAndFreeActionIsSentOnlyWhileUnlocked() throws Exception
    {
        final Game game = newActiveGame(Game.GamePlayerRole.HOST);
        final PlayerControl control = game.getPlayerControl();

        // a picker gets the click even while the free actions are locked
        final RecordingPicker picker = new RecordingPicker();
        final Card3D[] card3D = new Card3D[1];
        ClientHarness.runOnFX(() -> card3D[0] = new Card3D(Deck.DeckType.MAIN));
        control.setLocked(true);
        control.setCurrentPicker(picker);
        control.onCardClicked(card3D[0]);
        assertEquals(List.of(card3D[0]), picker.picks);
        control.setCurrentPicker(null);

        // the opponent's ability waits for this player's cut-in response
        final ActionAbility ability = new ActionAbility(new AbilityCostList(), () -> {});
        // The game's role is HOST, so an ability whose source is GUEST belongs to the opponent.
        ability.setSourceAttachPlayerRole(Game.GamePlayerRole.GUEST);
        game.getGameRules().getEffectProcessor().setCutInResponse(new CutInResponse(ability));

        control.onManualPhaseNext();
        // Waiting 500 ms shows that the locked call sent nothing but heartbeats, which nextPacket
        // skips.
        assertNull(nextPacket(500), "nothing is sent while locked");

        control.setLocked(false);
        control.onManualPhaseNext();
        final PacketParser sent = new PacketParser(nextPacket(5000));
        assertEquals("ENDCUT", sent.getPacketDataToken());
        // The arguments are the key hash set in startClientNetwork, then 1.
        assertEquals(List.of("key", "1"), List.of(sent.getDataArgument(0), sent.getDataArgument(1)));

        // once the server accepts, the action the other client gets for ENDCUT runs here at that order
        reply("ENDCUTX", "1|!1");
        final long deadline = System.currentTimeMillis() + 5000;
        // The queue changes only once the reply has been received and handled, so the test polls
        // every 20 ms for up to 5 s before its final check.
        while (!game.getActionQueue().getActionClassName(1).equals("ActionEffectEndCutInResponse")
                && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals("ActionEffectEndCutInResponse", game.getActionQueue().getActionClassName(1));
    }

    @Test
    void choosesForItsOwnRoleAndInReplaysGetsTheRecordedPicks() throws Exception
    {
        newActiveGame(Game.GamePlayerRole.GUEST);
        // isChoosingPlayer reads the current game, here the guest's live game.
        assertTrue(PlayerControl.isChoosingPlayer(Game.GamePlayerRole.GUEST));
        assertFalse(PlayerControl.isChoosingPlayer(Game.GamePlayerRole.HOST));

        // a replay from this client's perspective plays its own choices back (the game ends by surrender at order 5)
        final Game replay = newGame(0, Game.GamePlayerRole.GUEST);
        // A replay seen by the guest: its two recorded lines are fed through the FakeGameReceiver.
        replay.setFakeReceiver(new FakeGameReceiver(new ArrayList<>(List.of("0|SELC$12|13", "5|GG$5|abc|1")), 0, null, 0));
        assertTrue(PlayerControl.isChoosingPlayer(Game.GamePlayerRole.GUEST));
        assertFalse(PlayerControl.isChoosingPlayer(Game.GamePlayerRole.HOST));
        final RecordingPicker picker = new RecordingPicker();
        replay.getPlayerControl().setCurrentPicker(picker);
        // Setting a picker on the replay hands it the SELC line's data at once, with no click.
        assertEquals(List.of("12|13"), picker.fakePicks);

        // watched from a neutral perspective, it chooses for neither player (the recorded answers show their choices)
        replay.setAsNeutralPerspectiveGame();
        assertFalse(PlayerControl.isChoosingPlayer(Game.GamePlayerRole.HOST));
    }

    /**
     * Shared by every test in the class, so each placed card gets an id not used before.
     */
    private static int nextCardId = 1;

    /** Gives the top card of a zone an image set and puts it on top of another zone. */
    private static Card3D putCard(final Zone from, final Zone to, final String imageSet)
    {
        final Card3D card3D = from.getTopCard();
        // The counter moves for both sides: a first host card gets 1, then a guest card gets -2.
        final int id = Zone.getZoneOwner(to) == Game.GamePlayerRole.HOST ? nextCardId++ : -nextCardId++; // guest ids are negative
        // The id is registered with the card's index before the image set is given under that id.
        Game.getCurrentGame().getIndexRegistry().addIndex(id, card3D.getCardIndex());
        card3D.setImageSet(id, imageSet);
        from.removeCardFromZoneList(card3D);
        to.addCardToZoneList(card3D, Zone.ZonePosition.TOP);
        // The index's location moves along with the zone list, so code that reads either one finds
        // the card in its new zone.
        card3D.getCardIndex().setLocation(to.getZoneLocation());
        return card3D;
    }

    /**
     * Runs the click on the FX thread, then expects no picker and no packet other than heartbeats
     * within 300 ms.
     */
    private static void assertRefused(final PlayerControl control, final Card3D card3D) throws Exception
    {
        ClientHarness.runOnFX(() -> control.onCardClicked(card3D));
        assertNull(control.getCurrentPicker(), "no zone is asked for");
        assertNull(nextPacket(300), "nothing is sent");
    }

    @Test
    void signiTheRulesRefuseIsNotSent() throws Exception
    {
        // These tests need the full client, for the game tab and its field scene.
        ClientHarness.start();
        ClientHarness.runOnFX(() -> UI.getTabGame().prepareNewGame("me", "op"));
        final Game game = newActiveGame(Game.GamePlayerRole.HOST);
        final PlayerControl control = game.getPlayerControl();
        final PlayerField[] field = new PlayerField[1];
        final Card3D[] hand = new Card3D[2];
        ClientHarness.runOnFX(() -> {
            UI.getTabGame().initNewGame();
            game.getGameRules().setStartingPlayer(Game.GamePlayerRole.HOST);
            // Sets the host as starting player and the phase to MAIN, the state the clicks below
            // are judged in.
            game.getGameRules().getPhaseList().setPhaseId(GameConst.GamePhase.MAIN.ordinal());
            field[0] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            UI.getTabGame().getFieldScene().getGameField().initLRIGDeckCard(field[0]);
            putCard(field[0].getDeckZone(Deck.DeckType.LRIG), field[0].getLRIGZone(), "OBS-D1-002"); // level 1, limit 2
            hand[0] = putCard(field[0].getDeckZone(Deck.DeckType.MAIN), field[0].getHand(), "OBS-D1-009"); // level 2
            hand[1] = putCard(field[0].getDeckZone(Deck.DeckType.MAIN), field[0].getHand(), "OBS-D1-005"); // level 1
        });

        // level 2 on a level 1 LRIG
        assertRefused(control, hand[0]);

        // level 1 may be played: the player is asked for the zone
        ClientHarness.runOnFX(() -> control.onCardClicked(hand[1]));
        assertTrue(control.getCurrentPicker() instanceof ZonePicker);
        // The picker and the lock are cleared so the next clicks start with no pick pending.
        control.setCurrentPicker(null);
        control.setLocked(false);

        // two level 1 SIGNI on the field use up the limit of 2
        ClientHarness.runOnFX(() -> {
            putCard(field[0].getDeckZone(Deck.DeckType.MAIN), field[0].getSIGNIZone(GameConst.SIGNIZonePosition.LEFT), "OBS-D1-006");
            // Level 1 + 1 = 2 reaches the limit of 2, so another level 1 SIGNI would make 3.
            putCard(field[0].getDeckZone(Deck.DeckType.MAIN), field[0].getSIGNIZone(GameConst.SIGNIZonePosition.CENTER), "OBS-D1-007");
        });
        assertRefused(control, hand[1]);

        // a level 2 LRIG with a limit of 5 and a third SIGNI: no zone is left
        ClientHarness.runOnFX(() -> {
            UI.getTabGame().getFieldScene().getGameField().initLRIGDeckCard(field[0]);
            putCard(field[0].getDeckZone(Deck.DeckType.LRIG), field[0].getLRIGZone(), "OBS-D1-003");
            // All three SIGNI zones, left, center and right, now hold a card.
            putCard(field[0].getDeckZone(Deck.DeckType.MAIN), field[0].getSIGNIZone(GameConst.SIGNIZonePosition.RIGHT), "OBS-D1-008");
        });
        assertRefused(control, hand[1]);
    }

    @Test
    void signiBanishedInBattleGoesToTheEnerZone() throws Exception
    {
        ClientHarness.start();
        ClientHarness.runOnFX(() -> UI.getTabGame().prepareNewGame("me", "op"));
        final Game game = newActiveGame(Game.GamePlayerRole.HOST);
        final PlayerField[] opponent = new PlayerField[1];
        final Card3D[] signi = new Card3D[2];
        ClientHarness.runOnFX(() -> {
            UI.getTabGame().initNewGame();
            game.getGameRules().setStartingPlayer(Game.GamePlayerRole.HOST);
            // The phase is ATTACK_SIGNI, with the host as starting player.
            game.getGameRules().getPhaseList().setPhaseId(GameConst.GamePhase.ATTACK_SIGNI.ordinal());
            opponent[0] = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField();
            // Index 0 is the bottom field and 1 the top one, opponent[0]; each gets the same LRIG
            // and the same SIGNI in its center zone.
            final PlayerField[] fields = {UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField(), opponent[0]};
            for (int i = 0; i < 2; i++) {
                UI.getTabGame().getFieldScene().getGameField().initLRIGDeckCard(fields[i]);
                putCard(fields[i].getDeckZone(Deck.DeckType.LRIG), fields[i].getLRIGZone(), "OBS-D1-002");
                signi[i] = putCard(fields[i].getDeckZone(Deck.DeckType.MAIN), fields[i].getSIGNIZone(GameConst.SIGNIZonePosition.CENTER), "OBS-D1-006");
            }
        });

        // the attacker's battle banishes the defender: it is queued with the attacker as its source
        final ActionBanish banish = new ActionBanish(signi[1].getCardIndex());
        banish.setSourceCardIndex(signi[0].getCardIndex());
        game.getActionQueue().addAction(banish);
        // awaitFX polls isCompleted on the FX thread until the queue has run the banish, failing
        // after 15 s.
        ClientHarness.awaitFX(banish::isCompleted);
        assertTrue(opponent[0].getEnerZone().getZoneCardList().contains(signi[1]));
        // Both the zone's card list and the card index's location show the ENER zone.
        assertEquals(GameConst.CardLocation.ENER, signi[1].getCardIndex().getLocation());
    }
}
