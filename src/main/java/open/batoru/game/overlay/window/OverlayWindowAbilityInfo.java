/*
 * Shows a read-only window that lists the given abilities as one marked-up text in a fixed-size
 * DescriptionDisplay, with the confirm button relabelled as a close button.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowAbilityInfo extends OverlayWindow {

    public OverlayWindowAbilityInfo(List<Ability> listAbilities) {

        // A null description means the window has no description text, only the title.
        super(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_TITLE_VIEW"), null);

        final var descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
        descriptionDisplay.setMinSize(400.0, 200.0);
        descriptionDisplay.setMaxSize(400.0, 200.0);

        final var description = new StringBuilder();

        for (var ability : listAbilities) {

            // Muted or cancelled abilities are wrapped in an extra opening marker here and an
            // extra closing "@@" after the entry.
            boolean isSuppressed = ability.isMuted() || ability.isCancelled();

            if (isSuppressed) {

                description.append("@<");
            }

            // The header marker depends on whether the current player role matches the current
            // owner of the ability's source card.
            description.append(Game.getCurrentGame().getPlayerRole() == ability.getSourceAttachAbility().getSourceCardIndex().getCurrentOwnerSafe() ? "@+|+" : "@-|-");
            // Uses the source card's live name when it has a card reference, otherwise the name
            // cached on the ability.
            description.append(LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_BY")).append(" `").append(ability.getSourceAttachAbility().getSourceCardIndex().getCardReference() != null ? ability.getSourceAttachAbility().getSourceCardIndex().getCardReference().getName() : ability.getCachedSourceCardName()).append("`]@@@");
            description.append(DescriptionParser.getAbilityDescription(ability));
            description.append("@@");

            if (isSuppressed) {

                description.append("@@");
            }
        }

        descriptionDisplay.display(description.toString());

        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CLOSE"));
        getContentNode().getChildren().add(descriptionDisplay);
    }
}
