/*
 * Uploads a deck to the rooms server in numbered chunks, because the compressed export may not fit
 * in one packet. The constructor loads the first chunk. The caller then advances with
 * prepareNextChunk and sends again; a false return means every chunk has been loaded.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Deck;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomGameSendDeckAttempt extends ConnectionAttempt {
    private final Deck deck;
    private final List<String> dataChunks = new ArrayList<>();
    private int currentChunk;
    private final String dataHeader;

    public RoomGameSendDeckAttempt(Deck deck) throws SocketException, UnknownHostException {
        super("DK", NetConst.SV_PORT_ROOMS_SEND);

        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // Allows 20 timer ticks before timing out, instead of the default 10.
        setReceiveMaxRetries(20);

        this.deck = deck;
        dataHeader = Player.getUsername() + "|" + Player.getKeyHash() + "|";
        prepareNextChunk();
    }

    public boolean prepareNextChunk() {
        // Chunks are built on the first call only. Setting currentChunk to -1 makes the increment
        // below select chunk 0.
        if (dataChunks.isEmpty()) {
            var fullData = deck.exportAsCompressedData();
            // The room left for deck data after the packet header and the name|hash| prefix. For
            // token DK this is 253 - (36 + header length). The ~n| tag is not counted in it.
            var chunkSize = 253 - (utilGetHeaderLength(getToken()) + dataHeader.length());
            prepareChunkData(fullData, chunkSize);
            currentChunk = -1;
        }
        if (++currentChunk < dataChunks.size()) {
            setData(dataHeader + dataChunks.get(currentChunk));
            return true;
        } else {
            return false;
        }
    }

    private void prepareChunkData(String fullData, int chunkSize) {
        // For example, 400 characters with chunk size 177 give 3 chunks tagged ~1|, ~2| and ~F|,
        // holding 177, 177 and 46 characters. A single chunk is tagged ~F|. Empty data gives no
        // chunks, so prepareNextChunk returns false at once.
        var numOfChunks = (int) Math.ceil(fullData.length() / (double) chunkSize);
        for (int i = 0; i < numOfChunks; i++) {
            var startIndex = i * chunkSize;
            var endIndex = Math.min(startIndex + chunkSize, fullData.length());
            var chunk = "~" + (i + 1 < numOfChunks ? i + 1 : "F") + "|" + fullData.substring(startIndex, endIndex);
            dataChunks.add(chunk);
            System.out.println(chunk);
        }
    }
}
