/*
 * Logs a SIGNI battle. The constructor records ownership, image set and power for the attacker
 * and, if given, the opposing card, so later power changes do not alter the entry.
 * createNewLogEntry shows the powers side by side with a comparison sign between them.
 */
package open.batoru.game.overlay.log.events;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

public class LogEventAttackSIGNI extends LogEvent {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final double power;

    private boolean isOwnCardOP;
    private String imageSetOP;
    private double powerOP;

    public LogEventAttackSIGNI(CardIndex cardIndex) {
        this(cardIndex, null);
    }

    /**
     * Without an opposing card, the OP fields keep their defaults (false, null, 0). A null
     * imageSetOP is what later marks the lone-attacker case.
     */
    public LogEventAttackSIGNI(CardIndex cardIndex, CardIndex cardIndexOP) {
        this.isOwnCard = CardIndex.isOwnCard(cardIndex);

        this.imageSet = cardIndex.getImageSet();
        this.cardName = cardIndex.getCardReference().getName();
        this.power = cardIndex.getIndexedInstance().getPower().getValue();

        if (cardIndexOP != null) {
            this.isOwnCardOP = CardIndex.isOwnCard(cardIndexOP);
            this.imageSetOP = cardIndexOP.getImageSet();
            this.powerOP = cardIndexOP.getIndexedInstance().getPower().getValue();
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        LogEntryCard entry = new LogEntryCard(isOwnCard, imageSet, cardName,
               isOwnCardOP, imageSetOP,
                LanguageParser.getString("UI_GAME_LOG_CARD_BATTLE"),
                LogEntryCard.ArrowsDirection.RIGHT
        );

        entry.addText("\u2694");

        // A missing opponent counts as power 0, so a lone attacker with non-negative power is
        // always highlighted.
        double powerOP = this.imageSetOP != null ? this.powerOP : 0;

        // Infinite power prints a fixed symbol instead of a number. Other values are cast to int,
        // which drops any fraction, so 5000.0 prints as "5000".
        entry.addText(this.power != Double.POSITIVE_INFINITY ? String.valueOf((int)this.power) : "\u221e",
                this.power >= powerOP ? Color.KHAKI : Color.WHITE, 14);
        if (this.imageSetOP != null) {
            // For example, 5000 against 3000 shows "5000" in khaki, ">", and "3000" in white.
            // Equal powers show "=" with both numbers in khaki, because each colour test uses >=.
            entry.addText(this.power != powerOP ? (this.power > powerOP ? ">" : "<") : "=");
            entry.addText(powerOP != Double.POSITIVE_INFINITY ? String.valueOf((int)powerOP) : "\u221e",
                    powerOP >= this.power ? Color.KHAKI : Color.WHITE, 14);
        }

        return entry;
    }
}
