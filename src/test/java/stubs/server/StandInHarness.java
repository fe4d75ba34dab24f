package stubs.server;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import open.batoru.data.CardDataImageSet;
import open.batoru.networking.NetConst;

/**
 * The stand-in pieces the tests share: starting it at the address ClientHarness points the client at, and the deck
 * its players upload.
 */
public final class StandInHarness
{
    private StandInHarness()
    {
    }

    /**
     * Starts a stand-in server; the client's UDP ports are fixed, so this waits (3 minutes at most) while another run
     * on this machine holds them.
     * @param start Starts the server
     * @return The server
     */
    public static StubServer startWhenPortsAreFree(final Callable<StubServer> start) throws Exception
    {
        final long deadline = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                return start.call();
            } catch (BindException ex) {
                if (System.currentTimeMillis() > deadline)
                    throw ex;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Serves the replay downloads and the recent-games list at the client's HTTP base URL.
     * @return The started server
     */
    public static HttpServer serveReplays() throws IOException
    {
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getPort()), 0);
        http.createContext(Downloads.PATH, new Downloads());
        http.createContext(RecentGames.PATH, new RecentGames());
        http.start();
        return http;
    }

    /**
     * The sample deck decks/WX24D1_WhiteAltHope.deck as a client uploads it (Deck.exportAsCompressedData): the
     * image-set prefix, then the numbers.
     * @return The compressed deck data
     */
    public static String sampleDeck() throws IOException
    {
        final StringBuilder deck = new StringBuilder("OBS=");
        Files.readAllLines(Path.of("decks/WX24D1_WhiteAltHope.deck")).forEach(imageSet -> deck.append(imageSet.substring(4)).append(','));
        deck.setLength(deck.length() - 1);
        return CardDataImageSet.compressImageSetData(deck.toString());
    }
}
