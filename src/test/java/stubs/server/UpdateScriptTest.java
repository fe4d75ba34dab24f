package stubs.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * update.sh, as the client runs it after downloading an update ({@code nohup ./update.sh -auto}, then it exits):
 * the downloaded jar takes the place of the client's jar, which starts again. The one check of the update's install
 * step: UpdateProcedureService.runAutoUpdater ends the JVM with System.exit, so the update job's test
 * (HttpServicesTest) stops at the downloaded and checked jar.
 */
class UpdateScriptTest
{
    /** The "new client": notes that it started, with its working folder. */
    public static final class Started
    {
        public static void main(final String[] args) throws IOException
        {
            Files.writeString(Path.of("started.txt"), "started");
        }
    }

    @Test
    void theDownloadedJarReplacesTheClientAndStarts(@TempDir final Path root) throws Exception
    {
        Files.copy(Path.of("update.sh"), root.resolve("update.sh"));
        root.resolve("update.sh").toFile().setExecutable(true);
        Files.createDirectories(root.resolve("target/lib"));
        Files.createDirectories(root.resolve("downloads"));
        Files.writeString(root.resolve("target/openbatoru.jar"), "old client");
        for (final Class<?> type : List.of(javafx.beans.Observable.class, javafx.application.Platform.class,
                javafx.scene.control.Button.class, javafx.scene.web.WebView.class, javafx.scene.media.Media.class,
                javafx.embed.swing.SwingFXUtils.class)) {
            final Path jar = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.createSymbolicLink(root.resolve("target/lib").resolve(jar.getFileName()), jar);
        }
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Started.class.getName());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.resolve("downloads/update.jar")), manifest);
             InputStream in = Started.class.getResourceAsStream("UpdateScriptTest$Started.class")) {
            jar.putNextEntry(new JarEntry(Started.class.getName().replace('.', '/') + ".class"));
            in.transferTo(jar);
        }

        // as the client: it starts the script and is gone at once
        final ProcessBuilder builder = new ProcessBuilder("sh", "-c", "nohup ./update.sh -auto > /dev/null 2>&1 &");
        builder.directory(root.toFile()).environment().put("JAVA_HOME", System.getProperty("java.home"));
        assertEquals(0, builder.start().waitFor());

        final Path started = root.resolve("started.txt");
        for (int i = 0; i < 300 && !Files.exists(started); i++)
            Thread.sleep(100);
        assertEquals("started", Files.exists(started) ? Files.readString(started) : Files.readString(root.resolve("update.log")));
        assertArrayEquals(Files.readAllBytes(root.resolve("downloads/update.jar")), Files.readAllBytes(root.resolve("target/openbatoru.jar")));
        try (Stream<Path> links = Files.list(root.resolve("target/lib"))) {
            for (final Path link : links.toList())
                Files.delete(link); // the links only, not the jars
        }
    }
}
