package open.batoru.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;

class FXTest
{
    @Test
    void runsAtOnceOnTheFXThreadAndLaterFromOtherThreads() throws Exception
    {
        ClientHarness.startToolkit();

        final List<String> order = new ArrayList<>();
        ClientHarness.runOnFX(() -> {
            FX.run(() -> order.add("task"));
            order.add("after");
        });
        assertEquals(List.of("task", "after"), order);

        final CompletableFuture<Boolean> ranOnFX = new CompletableFuture<>();
        FX.run(() -> ranOnFX.complete(Platform.isFxApplicationThread()));
        assertTrue(ranOnFX.get(10, TimeUnit.SECONDS));
    }
}
