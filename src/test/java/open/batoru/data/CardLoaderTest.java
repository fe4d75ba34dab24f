/*
 * Checks that cards can be found when the client runs from a jar, and that deck image-set data
 * compresses without separator characters and decompresses back. The jar test packs the compiled
 * main classes into a temporary jar. It then loads CardLoader through a new class loader that sees
 * only that jar and the JavaFX code, looks a card up and counts the cards. The compression test
 * builds a deck, exports it and checks the result. It also round-trips raw strings through
 * CardDataImageSet.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import open.batoru.core.Deck;

class CardLoaderTest
{
    /**
     * Loads the cards once in the test's own class loader; the jar test does not use this copy,
     * because it loads a separate CardLoader class through its own loader.
     */
    @BeforeAll
    static void loadCards() {
        CardLoader.load();
    }

    @Test
    void findsTheCardDefinitionsInsideTheJar(@TempDir Path dir) throws Exception {
        // The client runs from a jar: pack the main classes like the build does and load them from there alone
        Path classes = Path.of(CardLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = dir.resolve("openbatoru.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // The walk yields the root folder itself first; it is skipped because its relative
            // name would be empty.
            for (Path file : files.filter(file -> !file.equals(classes)).toList()) {
                // Jar entry names always use '/', so platform separators such as '\' are replaced.
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                // Directory entries are marked by a trailing '/', as the jar format expects.
                out.putNextEntry(new JarEntry(Files.isDirectory(file) ? name + "/" : name));
                if (!Files.isDirectory(file)) {
                    Files.copy(file, out);
                }
                out.closeEntry();
            }
        }

        // Besides the jar, the loader gets the code locations of three JavaFX classes, so card
        // classes that refer to JavaFX types can still be resolved.
        URL[] urls = Stream.concat(Stream.of(jar.toUri().toURL()),
            Stream.of(javafx.collections.FXCollections.class, javafx.scene.paint.Color.class, javafx.scene.control.Control.class)
                .map(fxClass -> fxClass.getProtectionDomain().getCodeSource().getLocation())).toArray(URL[]::new);

        // With the platform loader as parent, the test classes (such as the TST card definitions)
        // are not visible, so only the jar's cards can be found.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class<?> classLoader = loader.loadClass(CardLoader.class.getName());
            classLoader.getMethod("load").invoke(null);

            Object card = classLoader.getMethod("getCardByImageSet", String.class).invoke(null, "OBS-D1-014");
            assertNotNull(card);
            // The card's class must come from the jar's URL, which proves that the lookup went
            // through the packed classes and not the class folder.
            assertEquals(jar.toUri().toURL(), card.getClass().getProtectionDomain().getCodeSource().getLocation());
            // 6 tokens and 14 sample cards, no test cards
            assertEquals(20, classLoader.getMethod("getTotalCards").invoke(null));
        }
    }

    @Test
    void compressedImageSetDataHoldsNoSeparatorsAndDecompressesBack() {
        Deck deck = new Deck((File) null);
        for (String imageSet : List.of("OBS-D1-005", "OBS-D1-001", "OBS-D1-005")) {
            deck.addCard(imageSet);
        }

        // The deck upload: LRIG deck first, grouped by the prefix before the first '-'
        String compressed = deck.exportAsCompressedData();
        // None of '|', '~', '$' or '#' may appear, since those characters separate fields
        // elsewhere; the data is the failure message.
        assertTrue(compressed.chars().noneMatch(c -> "|~$#".indexOf(c) != -1), compressed);
        // Trace: OBS-D1-005, OBS-D1-001 and OBS-D1-005 give one prefix group "OBS", with D1-001
        // once and D1-005 counted as ":2".
        assertEquals("OBS=D1-001,D1-005:2", CardDataImageSet.decompressImageSetData(compressed));

        // Key images ('~' separated) and the escape character itself
        for (String data : List.of("WX24-D1-TK1~WXDi-P12-TK01A", "A%7C$#|~%")) {
            // Each raw string must come back unchanged, including one that is made of the
            // separator characters and '%'.
            String compressedData = CardDataImageSet.compressImageSetData(data);
            assertTrue(compressedData.chars().noneMatch(c -> "|~$#".indexOf(c) != -1), compressedData);
            assertEquals(data, CardDataImageSet.decompressImageSetData(compressedData));
        }
    }
}
