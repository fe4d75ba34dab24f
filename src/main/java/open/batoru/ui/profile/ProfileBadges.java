/*
 * Shows a strip of badge slots that lets the player reorder badges, switch each one on or off, and
 * send the result to the server. load parses two '@'-separated id strings into badgeEntries,
 * active ones first, and update then rebuilds every child node from that list: four 64px slots, an
 * apply button and a username preview. The checkboxes change entries in place, while the arrow
 * buttons swap entries and rebuild the whole strip. applyBadges posts the ordered ids on a
 * background thread and, back on the FX thread, refreshes the preview when the server reports
 * success.
 */
package open.batoru.ui.profile;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.util.Duration;

import open.batoru.core.Disposable;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.networking.UsernameData;
import open.batoru.parsers.BadgesParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;
import open.batoru.ui.UsernameDisplay;
import open.batoru.ui.UtilDispose;

public class ProfileBadges extends HBox implements Disposable {

    /**
     * One badge id with a mutable active flag; its position in badgeEntries is both the display
     * order and the order sent to the server.
     */
    private static class BadgeEntry {
        private final int badgeId;
        private boolean active;

        public BadgeEntry(int badgeId, boolean active) {
            this.badgeId = badgeId;
            this.active = active;
        }
    }

    /**
     * Number of slots drawn; entries past the fourth are kept and sent by applyBadges but get no
     * slot.
     */
    private static final int MAX_BADGES = 4;

    /**
     * Filled by load, reordered by moveBadge, and its flags are flipped by the slot checkboxes.
     */
    private final List<BadgeEntry> badgeEntries = new ArrayList<>();

    private Button buttonApply;
    private StackPane preview;

    public ProfileBadges() {
        super();

        setPadding(new Insets(2));
        setSpacing(2);

        setMinHeight(70);
        setMaxHeight(70);
    }

    public void load(String badges, String badgesInactive) {
        // Clearing first makes a repeated load replace the list instead of appending; e.g. badges
        // "@3@7" and inactive "@2" give entries 3 (active), 7 (active), 2 (inactive).
        badgeEntries.clear();
        parseBadges(badges, true);
        parseBadges(badgesInactive, false);
        update();
    }

    private void update() {
        // Every child is discarded and rebuilt, so the captured indices and arrow states always
        // match the current order.
        getChildren().clear();

        for (int i = 0; i < MAX_BADGES; i++) {
            StackPane badge = new StackPane();
            badge.setMinSize(64, 64);
            badge.setBorder(UIConst.Style.BORDER_SILVER);

            // Slots beyond the entry count stay as empty bordered boxes.
            if (i < badgeEntries.size()) {
                final BadgeEntry badgeEntry = badgeEntries.get(i);
                final BadgesParser.PlayerBadge playerBadge = BadgesParser.getBadge(badgeEntry.badgeId);
                final ImageView badgeIcon = new ImageView(playerBadge.imageIcon());

                badgeIcon.getStyleClass().add("ui_rooms_panel_list_entry_selected_badge_outline");
                badge.getChildren().add(badgeIcon);
                // Inactive badges are drawn at half opacity; the checkbox handler reapplies the
                // same rule.
                badgeIcon.setOpacity(badgeEntry.active ? 1 : 0.5);

                final Tooltip tooltip = new Tooltip(playerBadge.title());
                tooltip.setShowDelay(Duration.ZERO);
                Tooltip.install(badgeIcon, tooltip);

                if (!playerBadge.hexColor().equals("#000")) {
                    badge.setStyle("-fx-background-color: " + playerBadge.hexColor());
                }

                final CheckBox checkBox = new CheckBox();
                checkBox.setSelected(badgeEntry.active);
                // Only the entry and icon change here, with no rebuild; nothing reaches the server
                // until apply is pressed.
                checkBox.setOnAction(e -> {
                    badgeEntry.active = checkBox.isSelected();
                    badgeIcon.setOpacity(badgeEntry.active ? 1 : 0.5);
                });
                StackPane.setAlignment(checkBox, Pos.TOP_LEFT);
                badge.getChildren().add(checkBox);

                // Final copy of the loop index for the arrow lambdas.
                final int index = i;

                final Button buttonLeft = new Button("◀");
                buttonLeft.setPadding(Insets.EMPTY);
                buttonLeft.setMaxSize(12, 12);
                buttonLeft.setFont(Font.font(10));
                // The end arrows are disabled so the swap never gets an out-of-range index; with
                // three entries, slot 0 has no left move and slot 2 has no right move.
                buttonLeft.setDisable(index == 0);
                buttonLeft.setOnAction(e -> {
                    moveBadge(index, index - 1);
                });
                StackPane.setAlignment(buttonLeft, Pos.BOTTOM_LEFT);
                badge.getChildren().add(buttonLeft);

                final Button buttonRight = new Button("▶");
                buttonRight.setPadding(Insets.EMPTY);
                buttonRight.setMaxSize(12, 12);
                buttonRight.setFont(Font.font(10));
                buttonRight.setDisable(index == badgeEntries.size() - 1);
                buttonRight.setOnAction(e -> {
                    moveBadge(index, index + 1);
                });
                StackPane.setAlignment(buttonRight, Pos.BOTTOM_RIGHT);
                badge.getChildren().add(buttonRight);

                // Registers cleanup that detaches the tooltip and all three handlers when this
                // slot is disposed through UtilDispose.
                UtilDispose.PERM.setOnDisposed(badge, () -> {
                    Tooltip.uninstall(badgeIcon, tooltip);
                    checkBox.setOnAction(null);
                    buttonLeft.setOnAction(null);
                    buttonRight.setOnAction(null);
                });
            }

            getChildren().add(badge);
        }

        // A new button is made on each rebuild, and the field points to the newest one so
        // applyBadges disables the button that is on screen.
        buttonApply = new Button(LanguageParser.getString("UI_PROFILE_PANEL_BADGES_BUTTON") + " ›");
        buttonApply.setMinHeight(66);

        if (!badgeEntries.isEmpty()) {
            buttonApply.setOnAction(e -> applyBadges());
        } else {
            buttonApply.setDisable(true);
        }

        getChildren().add(buttonApply);

        preview = new StackPane();
        preview.setMinWidth(200);
        getChildren().add(preview);
        updatePreview();
    }

    private void updatePreview() {
        final UsernameDisplay usernameDisplay = new UsernameDisplay(Player.getUsername(), Orientation.HORIZONTAL);
        preview.getChildren().setAll(usernameDisplay);
    }

    /**
     * Swaps the two entries, then rebuilds so each slot's index and arrow state follow the new
     * order.
     */
    private void moveBadge(int indexOld, int indexNew) {
        Collections.swap(badgeEntries, indexOld, indexNew);
        update();
    }

    private void applyBadges() {
        if (badgeEntries.isEmpty()) {
            return;
        }

        // Stays disabled until the request ends, on success or failure, so only one submission
        // runs at a time.
        buttonApply.setDisable(true);

        new Thread(() -> {
            final HTTPPostRequest request = new HTTPPostRequest();

            // Each id is prefixed with '@', e.g. active 3, 7 and inactive 2 give "@3@7" and "@2",
            // the same format parseBadges reads.
            final StringBuilder dataActive = new StringBuilder();
            final StringBuilder dataInactive = new StringBuilder();
            for (BadgeEntry badgeEntry : badgeEntries) {
                final String badgeData = String.valueOf(badgeEntry.badgeId);
                (badgeEntry.active ? dataActive : dataInactive).append("@").append(badgeData);
            }

            // Form-encoded body; each value is URL-encoded as UTF-8, so '@' is sent as %40.
            final String dataPost = "username=" + URLEncoder.encode(Player.getUsername(), StandardCharsets.UTF_8) +
                    "&keyHash=" + URLEncoder.encode(Player.getKeyHash(), StandardCharsets.UTF_8) +
                    "&badgeEdit=true" +
                    "&badges=" + URLEncoder.encode(dataActive.toString(), StandardCharsets.UTF_8) +
                    "&badgesInactive=" + URLEncoder.encode(dataInactive.toString(), StandardCharsets.UTF_8);

            try {
                final Stream<String> stream = request.send(NetConst.SV_HOST_URL + "/game/service/profile.php", dataPost);
                // The response is handled on the FX thread because it touches scene nodes.
                Platform.runLater(() -> {
                    // A first response line of "!1" marks success
                    if (stream.findFirst().map("!1"::equals).orElse(false)) {
                        // Passes the username followed by the active badge string, e.g. the name
                        // plus "@3@7".
                        UsernameData.updateAndGet(Player.getUsername() + dataActive, true);
                        updatePreview();
                    }
                    buttonApply.setDisable(false);
                });
            } catch (IOException | InterruptedException ex) {
                // On failure only the message is printed; the entries are left unchanged and the
                // button is re-enabled so the player can retry.
                System.err.println(ex.getMessage());
                Platform.runLater(() -> buttonApply.setDisable(false));
            }
        }).start();
    }

    /**
     * Splits on '@' and skips empty pieces from a leading or doubled separator; a non-numeric
     * piece makes Integer.parseInt throw, which aborts load before update runs.
     */
    private void parseBadges(String badges, boolean active) {
        if (badges.isEmpty()) {
            return;
        }
        for (final String data : badges.split("@")) {
            if (!data.isEmpty()) {
                badgeEntries.add(
                        new BadgeEntry(Integer.parseInt(data), active)
                );
            }
        }
    }

    @Override
    public void dispose() {
        // Clears the entries, detaches the apply handler and removes all slots.
        badgeEntries.clear();
        if (buttonApply != null) {
            buttonApply.setOnAction(null);
        }
        getChildren().clear();
    }
}
