package open.batoru.networking;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilHash {
    public static String generateChecksum(String data) {
        // Null or empty input gives "" rather than the hash of no bytes.
        if (data == null || data.isEmpty())
            return "";

        try {
            // Static getInstance method is called with hashing MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            var digest = md.digest(data.getBytes());

            // Convert byte array into signum representation
            var no = new BigInteger(1, digest);

            // Convert to hex and pad with leading zeros
            return String.format("%032X", no);
        } catch (NoSuchAlgorithmException ex) {
            System.err.println(ex.getMessage());
        }

        // Reached only on failure. Every Java platform must provide MD5, so in practice this is
        // not expected.
        return "";
    }

    /**
     * Reads the whole file into memory. Returns "" if it cannot be read.
     */
    public static String generateFileHash(Path path) {
        try {
            // Static getInstance method is called with hashing SHA256
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            var digest = md.digest(Files.readAllBytes(path));

            // Convert byte array into signum representation
            var no = new BigInteger(1, digest);

            // Convert to hex and pad with leading zeros
            return String.format("%064X", no);
        } catch (IOException | NoSuchAlgorithmException ex) {
            System.err.println(ex.getMessage());
        }

        return "";
    }
    private UtilHash() {}
}
