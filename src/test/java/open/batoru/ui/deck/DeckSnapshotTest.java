package open.batoru.ui.deck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Main;

class DeckSnapshotTest
{
    /** Types a path into the save dialog and confirms it. */
    private static void typeIntoSaveDialog(Robot robot, String path) {
        // Ctrl+A selects the name the dialog proposes, so the typed path replaces it.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        for (char c : path.toCharArray()) {
            int keyCode = KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(keyCode);
            robot.keyRelease(keyCode);
        }
        robot.delay(500);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
    }

    @Test
    void snapshotSavesAPictureOfTheDeck() throws Exception {
        ClientHarness.start();

        // The snapshot button: the picture is saved where the (native) save dialog says; the robot answers it
        Path dir = Files.createTempDirectory("snapshot");
        Path file = dir.resolve("deck.png");
        // The robot presses one key code per character with no modifiers, so the path is kept to
        // lowercase letters, digits and "/._-". Otherwise the test stops here and shows the path.
        assertTrue(file.toString().matches("[a-z0-9/._-]+"), file.toString());

        // With no window manager the main window keeps the keyboard focus; hidden, the focus goes back to the screen
        // and the keys go to the window under the pointer: the dialog, opened in the middle of the main window
        ClientHarness.runOnFX(() -> Main.getStage().hide());
        try {
            CompletableFuture<Void> saved = new CompletableFuture<>();
            // runLater, not runOnFX, because the dialog blocks the FX thread until the robot on
            // this thread answers it.
            Platform.runLater(() -> {
                try {
                    DeckSnapshot.saveSnapshot();
                    saved.complete(null);
                } catch (Throwable t) {
                    saved.completeExceptionally(t);
                }
            });

            Robot robot = new Robot();
            robot.setAutoDelay(20);
            robot.mouseMove(640, 480);
            // Nothing signals that the dialog has opened, so the path is typed again every 3 s, at
            // most five times, until the save is done.
            for (int attempt = 0; attempt < 5 && !saved.isDone(); ++attempt) {
                robot.delay(3000);
                if (!saved.isDone()) {
                    typeIntoSaveDialog(robot, file.toString());
                }
            }
            if (!saved.isDone()) {
                // Do not leave the dialog blocking the client
                robot.keyPress(KeyEvent.VK_ESCAPE);
                robot.keyRelease(KeyEvent.VK_ESCAPE);
            }
            // This rethrows the save's exception, or fails after 30 s.
            saved.get(30, TimeUnit.SECONDS);
        } finally {
            // The main window is shown again even on failure, so later tests have it.
            ClientHarness.runOnFX(() -> Main.getStage().show());
        }

        try {
            BufferedImage image = ImageIO.read(file.toFile());
            assertNotNull(image);
            // The expected size is 3120 by 1990 pixels.
            assertEquals(80 * 39, image.getWidth());
            assertEquals(1511 + 479, image.getHeight());
        } finally {
            // Files.delete fails on a non-empty directory, so the written files go first.
            try (Stream<Path> files = Files.list(dir)) {
                for (Path written : files.toList()) {
                    Files.delete(written);
                }
            }
            Files.delete(dir);
        }
    }
}
