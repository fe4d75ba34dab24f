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

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Main;

class DeckSnapshotTest
{
    /** Moves and resizes the main window. */
    private static Rectangle2D moveMainWindow(Rectangle2D bounds) throws Exception {
        Rectangle2D[] previous = new Rectangle2D[1];
        ClientHarness.runOnFX(() -> {
            Stage stage = Main.getStage();
            previous[0] = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());
        });
        return previous[0];
    }

    /** Types a path into the save dialog under the pointer and confirms it. */
    private static void typeIntoSaveDialog(Robot robot, String path) {
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        for (char c : path.toCharArray()) {
            int keyCode = KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(keyCode);
            robot.keyRelease(keyCode);
        }
        robot.delay(200);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
    }

    @Test
    void snapshotSavesAPictureOfTheDeck() throws Exception {
        ClientHarness.start();

        // The snapshot button: the picture is saved where the (native) save dialog says; the robot answers it
        Path dir = Files.createTempDirectory("snapshot");
        Path file = dir.resolve("deck.png");
        assertTrue(file.toString().matches("[a-z0-9/._-]+"), file.toString());

        // The dialog opens centered on the main window, which is shrunk into a corner meanwhile: the dialog gets the
        // keys while the pointer is over it, and the main window may be raised by room notifications
        Rectangle2D windowBounds = moveMainWindow(new Rectangle2D(0, 0, 100, 100));
        try {
            CompletableFuture<Void> saved = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    DeckSnapshot.saveSnapshot();
                    saved.complete(null);
                } catch (Throwable t) {
                    saved.completeExceptionally(t);
                }
            });

            Robot robot = new Robot();
            robot.mouseMove(300, 300);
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
            saved.get(30, TimeUnit.SECONDS);
        } finally {
            moveMainWindow(windowBounds);
        }

        try {
            BufferedImage image = ImageIO.read(file.toFile());
            assertNotNull(image);
            assertEquals(80 * 39, image.getWidth());
            assertEquals(1511 + 479, image.getHeight());
        } finally {
            Files.deleteIfExists(file);
            Files.delete(dir);
        }
    }
}
