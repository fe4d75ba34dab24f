/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.networking.UtilHash;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client update the stand-in offers when it is started with a client version: a client of another version
 * signing in is answered {@code response=!6} with {@code update_hash}, the SHA-256 of the jar published at
 * {@code /game/downloads/update.jar}. The client downloads that jar to {@code downloads/update.jar}, checks the
 * hash and runs {@code update.sh -auto}, which puts the jar in place of its own and starts it again.
 */
public final class ClientUpdate {

    /** The name the jar is published under after {@link Downloads#PATH}. */
    public static final String DOWNLOAD_NAME = "update.jar";
    /** The jar served by default: the client built in this folder. */
    public static final Path DEFAULT_JAR = Path.of("target", "openbatoru.jar");

    private final String clientVersion;
    private final Path jar;

    /**
     * Offers a jar as the update of every client version but one, and publishes it for download.
     * @param clientVersion - The current client version (the jar's {@code Client-Version})
     * @param jar - The jar to serve; it is read at each request, so it may be rebuilt while the stand-in runs
     */
    public ClientUpdate(String clientVersion, Path jar) {
        this.clientVersion = clientVersion;
        this.jar = jar;
        Downloads.publish(DOWNLOAD_NAME, jar);
    }

    /**
     * Works out the sign-in answer for a client's version.
     * @param version - The version the client sent
     * @return null if the version is the current one, otherwise {@code response=!6} and the jar's
     *     {@code update_hash} (without the hash while the jar is missing)
     */
    public String answer(String version) {
        if (clientVersion.equals(version)) return null;
        return "response=!6\n" + (Files.isRegularFile(jar) ? "update_hash=" + UtilHash.generateFileHash(jar) + "\n" : "");
    }
}
