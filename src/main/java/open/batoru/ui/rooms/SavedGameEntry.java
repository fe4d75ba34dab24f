/*
 * Builds a list entry for a saved replay on top of LiveGameEntry. It shows the game id and file
 * name, styled by whether parsing succeeded, plus the replay version and any non-normal end
 * reason, all over the inherited content. It then copies the parsed turn count, LRIG images, life
 * cloth counts and keys into the room's per-role player properties. Clicking starts the replay and
 * hovering highlights the entry, but only while UtilReplays.canWatchGames() allows it at event
 * time.
 */
package open.batoru.ui.rooms;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;

public class SavedGameEntry extends LiveGameEntry {
    private final int gameId;

    public SavedGameEntry(ReplayDataParser parser, Room room) {
        super(room);

        gameId = parser.getGameId();

        HBox content = new HBox();
        content.setSpacing(5);

        Text textGameId = new Text("#" + gameId);

        Text textFileName = new Text(parser.getFileName());
        // The class chosen here is read back with getFirst() for the version and end-reason texts,
        // so all three share the info or warning look.
        textFileName.getStyleClass().add(
            parser.getParseResult() == ReplayDataParser.ParseResult.SUCCESS ?
                "ui_rooms_panel_saved_list_entry_info_text" : "ui_rooms_panel_saved_list_entry_warn_text"
        );

        content.getChildren().addAll(
            textGameId,
            textFileName
        );

        StackPane.setAlignment(content, Pos.TOP_LEFT);
        // addFirst inserts at the bottom of the StackPane's children, behind the inherited content
        // rather than over it.
        getContent().getChildren().addFirst(content);

        Text textVersion = new Text("(" + parser.getReplayVersion() + ")");
        textVersion.getStyleClass().add(textFileName.getStyleClass().getFirst());

        StackPane.setAlignment(textVersion, Pos.BOTTOM_CENTER);
        // Inserted after the id row, so the version text ends up at index 0, beneath that row.
        getContent().getChildren().addFirst(textVersion);

        if (parser.getGameEndReason() != ReplayDataParser.GameEndReason.NORMAL) {
            Text textGameEndReason = new Text("[" + parser.getGameEndReason().label + "]");
            textGameEndReason.getStyleClass().add(textFileName.getStyleClass().getFirst());

            StackPane.setAlignment(textGameEndReason, Pos.BOTTOM_CENTER);
            getContent().getChildren().add(textGameEndReason);

            // The end-reason text also sits at bottom center, so the version is raised 15 pixels
            // to keep both visible.
            StackPane.setMargin(textVersion, new Insets(0, 0, 15, 0));
        }

        // A null result skips the win or loss gradient. When present, it is added first and so is
        // drawn behind everything else.
        if (parser.isWin() != null) {
            getContent().getChildren().addFirst(
                UtilReplays.createReplayEntryGradientBackground(parser.isWin())
            );
        }

        // Turn Count.
        room.getTurnCountProperty().set(parser.getTotalTurns());

        // LRIG images.
        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGCenterImageProperty()
            .set(parser.getOwnCenterLRIGImageSet());

        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistLeftImageProperty()
            .set(parser.getOwnAssistLeftLRIGImageSet());

        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistRightImageProperty()
            .set(parser.getOwnAssistRightLRIGImageSet());

        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGCenterImageProperty()
            .set(parser.getOPCenterLRIGImageSet());

        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistLeftImageProperty()
            .set(parser.getOPAssistLeftLRIGImageSet());

        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistRightImageProperty()
            .set(parser.getOPAssistRightLRIGImageSet());

        // Life cloth
        room.getPlayerData(Game.GamePlayerRole.HOST).getLifeClothCountProperty()
            .set(parser.getOwnLifeClothCount());

        room.getPlayerData(Game.GamePlayerRole.GUEST).getLifeClothCountProperty()
            .set(parser.getOPLifeClothCount());

        // Keys.
        room.getPlayerData(Game.GamePlayerRole.HOST).getKeysImagesProperty()
            .set(parser.getOwnKeysImageSets());

        room.getPlayerData(Game.GamePlayerRole.GUEST).getKeysImagesProperty()
            .set(parser.getOPKeysImageSets());

        setOnMouseClicked(e -> {
            if (UtilReplays.canWatchGames()) {
                ReplayStartProcedure.play(parser);
            }
        });

        // An entry that failed to parse is dimmed to half opacity but keeps its click and hover
        // handlers.
        if (parser.getParseResult() != ReplayDataParser.ParseResult.SUCCESS) {
            setOpacity(0.5);
        }

        setOnMouseEntered(e -> {
            if (UtilReplays.canWatchGames()) {
                pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
            }
        });

        // The highlight is cleared without the canWatchGames check, so one set earlier cannot stay
        // on after the pointer leaves.
        setOnMouseExited(e -> {
            pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
        });
    }

    public int getGameId() {
        return gameId;
    }
}
