/*
 * Replays a recorded game from "order|payload" lines, handing stored payloads out per action order
 * as the local game asks for requests, idle updates, choices and picks. The constructor turns
 * DC/RC disconnect markers into counters, then indexes the remaining lines into actionData and
 * tracks the final order: the last line, or a GG surrender line. Each process method pulls the
 * next payload for its order through getNextData. It then routes that payload to a redirected
 * receiver, a token processor of the wrapped real GameReceiver, a pending window choice or a
 * picker. Once the data runs out, processEnd hands the game to the real receiver and restores the
 * live overlay.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Pseudo-receiver that "plays back" an existing game from data received by the viewer
 */
public class FakeGameReceiver extends GameReceiver {
    /**
     * Maps each order id to its payloads in recorded order; getNextData takes from the front.
     */
    protected final Map<Integer, List<String>> actionData;
    private int finalOrder;
    private int surrenderOrder;

    /**
     * Only one redirect is held; the overrides below ignore the token, so a newer redirect
     * replaces the older one.
     */
    private RedirectedReceiver lastRedirectedReceiver;

    /**
     * DC markers not yet balanced by RC markers.
     */
    private int countDisconnectedPlayers;
    private final long timestampGameStart;
    private long timestampLastDCEnd;
    /**
     * Sum of the values on RC lines that brought the disconnected count to zero or below.
     */
    private int timeLimitDCCompensation;

    private final GameReceiver gameReceiver;

    /**
     * Arguments of the last consumed choice, held until forceConfirmWindow applies them.
     */
    private final List<String> lastManualChoice;

    private boolean isIdleProcessingFrozen;

    public FakeGameReceiver(List<String> data, long timestampGameStart,
                            DatagramSocket socket, int portOffset) {
        // The fake opens no socket itself; the given socket goes to the real receiver built at the
        // end.
        super(null, 0);
        actionData = new HashMap<>();
        lastManualChoice = new ArrayList<>();

        //Remove DCs and RCs, keeping track of disconnection state and time compensation.
        data.removeIf(s -> {
            // "DC|500" sets timestampLastDCEnd to 500, and later DC lines overwrite it.
            if(s.startsWith("DC")) {
                countDisconnectedPlayers++;
                int tokenTimestamp = s.indexOf("|");
                if(tokenTimestamp != -1) {
                    timestampLastDCEnd = Long.parseLong(s.substring(tokenTimestamp+1));
                }
                return true;
            }
            else if(s.startsWith("RC")) {
                // Compensation counts only when the last disconnected player reconnects: DC, DC,
                // RC|5, RC|7 adds only 7.
                if(--countDisconnectedPlayers <= 0) {
                    int tokenCompensation = s.indexOf("|");
                    if(tokenCompensation != -1) {
                        timeLimitDCCompensation += Integer.parseInt(s.substring(tokenCompensation+1));
                    }
                }
                return true;
            }
            return false;
        });

        for(int i=0; i< data.size(); i++) {
            int orderId = addData(data.get(i));
            // A surrender order found by addData is kept; otherwise the last line's order wins, so
            // "3|A","5|B" gives 5.
            if(this.finalOrder == 0 && i == data.size()-1) {
                this.finalOrder = orderId;
            }
        }

        this.timestampGameStart = timestampGameStart;
        // Built last; processEnd starts it to take over from the replay.
        this.gameReceiver = new GameReceiver(socket, portOffset);
    }

    protected final int addData(String s) {
        // Empty lines and lines without '|' are skipped and return 0; a non-numeric prefix makes
        // parseInt throw out of the constructor.
        if(s.isEmpty()) return 0;
        int token = s.indexOf("|");
        if(token == -1) return 0;

        final int orderId = Integer.parseInt(s.substring(0, token));
        final String data = s.substring(token+1);
        actionData.computeIfAbsent(orderId, k -> new ArrayList<>()).add(data);
        // A GG payload marks surrender: for "4|GG", order 4 becomes both surrenderOrder and
        // finalOrder, and later process calls for order 4 go to processIdle.
        if(data.startsWith("GG")) {
            this.surrenderOrder = orderId;
            this.finalOrder = this.surrenderOrder;
        }

        return orderId;
    }

    public String getNextData(int orderId) {
        return getNextData(orderId, null);
    }

    public String getNextData(int orderId, RemoveOrderCondition cond) {
        final List<String> list = actionData.get(orderId);
        if(list == null) {
            Log.printMessage("!fake: No data list found for order: "+ orderId);
            // A missing list ends playback only past the final order; an empty one ends it only at
            // the final order.
            if(orderId > this.finalOrder) {
                processEnd();
            }
            return null;
        }

        if(list.isEmpty()) {
            Log.printMessage("!fake: Empty data list found for order: "+ orderId);

            if(orderId == this.finalOrder) {
                processEnd();
            }
            return null;
        }

        // When cond says not to remove, the head is returned but stays queued; with no cond, the
        // head is always consumed.
        return (cond != null && !cond.shouldRemove(list.getFirst())) ?
                list.getFirst() : list.removeFirst();
    }

    @Override
    public void start() {
        // No connection to start, it's a fake.
    }


    public void processRequest(int orderId) {
        if(orderId == this.surrenderOrder) {
            processIdle(this.surrenderOrder);
            return;
        }

        String data = getNextData(orderId);
        if(data == null) return;

        PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: (PRE) RQ: "+ data);

        // Without an active redirect, the consumed payload is dropped.
        if(lastRedirectedReceiver != null) {
            Log.printMessage(">>> FAKE: RQ: "+ data);
            lastRedirectedReceiver.processResponse(pp);
        }
    }

    public void processIdle(int nextOrderId) {
        if(this.isIdleProcessingFrozen) return;

        // The head is consumed only if its text before the first '$' is a processor key of the
        // real receiver; other payloads stay queued for request, choice or pick calls.
        String data = getNextData(nextOrderId, d -> gameReceiver.getTokenProcessors()
                .containsKey(d.substring(0, d.indexOf('$'))));
        if(data == null) return;

        final PacketParser pp = new PacketParser(data);
        System.out.println(">>> FAKE: (PRE) ON IDLE: "+ data);

        GameReceiver.GamePacketProcessor processor = gameReceiver
                .getTokenProcessors().get(pp.getPacketDataToken());
        if(processor != null) {
            Log.printMessage(">>> FAKE: ON IDLE: "+ data);
            // The real receiver's processor runs with the replay order id.
            processor.process(nextOrderId, pp);
        }
    }

    public void processChoice(int orderId) {
        if(orderId == this.surrenderOrder) {
            processIdle(this.surrenderOrder);
            return;
        }

        // Payloads containing "X$" are returned but left queued; all others are consumed and their
        // arguments appended to lastManualChoice.
        String data = getNextData(orderId, d -> !d.contains("X$"));
        if(data == null) return;

        final PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: CHOICE: "+ data);
        for(int i=0; i< pp.getDataArgsNum(); i++) {
            lastManualChoice.add(pp.getDataArgument(i));
        }
    }

    public void processPicker(Picker<?> picker) {
        // The order comes from the action queue's last order, not from a parameter.
        final int orderId = Game.getCurrentGame().getActionQueue().getLastOrder();
        if(orderId == this.surrenderOrder) {
            processIdle(this.surrenderOrder);
            return;
        }

        String data = getNextData(orderId);
        if(data == null) return;

        final PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: PICK: "+ data);
        picker.forceFakePick(pp);
    }

    public void processEnd() {
        // Prevent multiple game end callbacks by checking the field value in the current game.
        if(Game.getCurrentGame().getFakeReceiver() == null) {
            return;
        }
        // Clearing the game's fake receiver makes later calls return early at the check above.
        Game.getCurrentGame().setFakeReceiver(null);
        Player.getNetworkFrame().startGameReceiver(this.gameReceiver);

        FX.run(() -> {
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            if(Game.getCurrentGame().getRoom().getRoomId() != 0) {
                if(countDisconnectedPlayers > 0 || Game.getCurrentGame().getGameState()
                        == Game.GameState.GAME_SETUP) {
                    // Remaining seconds are timestampLastDCEnd minus the current epoch second:
                    // 1000 and 940 give 60.
                    UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen(
                            (int)(timestampLastDCEnd - Instant.now().getEpochSecond()));
                }

                if(timestampGameStart > 0) {
                    UI.getTabGame().getFieldSceneOverlay().getGameControls().syncElapsedGameDuration(timestampGameStart);
                }
            }
        });

        Game.getCurrentGame().getGameSpeedController().setMultiplier(-1.0);

        Log.printMessage(">>>>>>>>> FAKE END?");
    }

    public void forceConfirmWindow(OverlayWindow window) {
        // With no buffered choice, one is loaded for the current last order; if none is found, the
        // window is left untouched.
        if(this.lastManualChoice.isEmpty()) {
            processChoice(Game.getCurrentGame().getActionQueue().getLastOrder());
            if(this.lastManualChoice.isEmpty()) return;
        }
        Log.printMessage(">>> FAKE: (FORCED) CHOICE: "+ this.lastManualChoice);
        window.forceFakeChoice(this.lastManualChoice);
        // Cleared so that each recorded choice is applied to one window only.
        this.lastManualChoice.clear();
    }

    @Override
    public void setPacketRedirectByToken(String token, ConnectionAttempt ca,
                                         RedirectedReceiver.RedirectValidator validator,
                                         RedirectedReceiver.RedirectHandler task) {
        // The token is ignored; the redirect applies to every later processRequest.
        this.lastRedirectedReceiver = new RedirectedReceiver(ca, validator, task);
    }

    @Override
    public void stopPacketRedirectByToken(String dataToken) {
        this.lastRedirectedReceiver = null;
    }

    public int getFinalOrder() {
        return finalOrder;
    }

    protected boolean isPlayerDisconnected() {
        return countDisconnectedPlayers > 0;
    }

    protected long getTimestampGameStart() {
        return timestampGameStart;
    }

    protected int getTimeLimitDCCompensation() {
        return timeLimitDCCompensation;
    }

    @Deprecated
    public void setIdleProcessingFrozen(boolean set) {
        // While set, processIdle returns at once and leaves its data queued.
        this.isIdleProcessingFrozen = set;
    }

    @FunctionalInterface
    public interface RemoveOrderCondition {
        boolean shouldRemove(String data);
    }
}
