/*
 * Records an ener payment and renders it as a card log entry with a wrapping row of small columns,
 * one per paid card. Each column holds a colour icon, a down arrow and a thumbnail of the paid
 * card. The paying card's side, image set and name, the optional ability description, and the cost
 * and guard flags are copied at construction. Each paid card is reduced there to a pair of image
 * set and colour. Every thumbnail created during rendering is kept in a list, so that dispose can
 * clear its image and its hover handler.
 */
package open.batoru.game.overlay.log.events;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Pair;

import open.batoru.ImageCache;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

public class LogEventPayEner extends LogEvent implements Disposable {

    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;

    private String abilityDescription;

    private boolean hasCost;
    private boolean isGuard;

    private final List<Pair<String, CardConst.CardColor>> snapshotPaidEnerData = new ArrayList<>();
    private final List<ImageView> listCardImages = new ArrayList<>();

    /**
     * Passes a null ability and cost, so the card index must provide both an image set and a card
     * reference, because the fallbacks below read from the ability.
     */
    public LogEventPayEner(CardIndex cardIndex, List<ActionEnerPay.PaidEnerData> listPaidEnerData) {
        this(cardIndex, null, null, listPaidEnerData);
    }

    public LogEventPayEner(CardIndex cardIndex, Ability sourceAbility, AbilityCost sourceCost, List<ActionEnerPay.PaidEnerData> listPaidEnerData) {
        this.isOwnCard = CardIndex.isOwnCard(cardIndex);
        // When the card index lacks an image set or card reference, the values cached on the
        // source ability are used instead.
        this.imageSet = cardIndex.getImageSet() != null ? cardIndex.getImageSet() : sourceAbility.getCachedSourceCardImageSet();
        this.cardName = cardIndex.getCardReference() != null
                ? cardIndex.getCardReference().getName() : sourceAbility.getCachedSourceCardName();

        if (sourceAbility != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
        }
        if (sourceCost != null) {
            this.hasCost = true;
            this.isGuard = Game.getCurrentGame().getGameRules().isGuardStep();
        }

        // For each payment, the image set is read now from the snapshot's source card index and
        // stored with the paid colour; the key is the image set and the value is the colour.
        for (ActionEnerPay.PaidEnerData enerData : listPaidEnerData)
            snapshotPaidEnerData.add(new Pair<>(enerData.cardIndexSnapshot().getSourceCardIndex().getImageSet(), enerData.cardColor()));
    }

    @Override
    public LogEntry createNewLogEntry() {
        // The source-card arguments are fixed to false or null and the arrows to none, so the
        // entry shows only the paying card and its action label.
        LogEntryCard entry = new LogEntryCard(isOwnCard, imageSet, cardName, false, null, false, abilityDescription, false, hasCost, isGuard,
                LanguageParser.getString("UI_GAME_LOG_CARD_PAY_ENER"), LogEntryCard.ArrowsDirection.NONE);

        FlowPane content = new FlowPane();
        content.setPadding(new Insets(0, 0, 0, 5));
        content.setAlignment(Pos.CENTER);
        content.setHgap(5);
        content.setVgap(5);

        for (Pair<String, CardConst.CardColor> enerData : snapshotPaidEnerData) {
            VBox container = new VBox();
            container.setAlignment(Pos.CENTER);
            container.setSpacing(2);

            ImageView imageEner = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(enerData.getValue())));
            Text textArrow = new Text("⬇");
            textArrow.setFont(Font.font("file:fonts/Symbola-12.ttf", 12));
            textArrow.setFill(Color.WHITE);

            ImageView imageCard = LogEntry.createCardImage(enerData.getKey());
            imageCard.setFitWidth(21);
            imageCard.setFitHeight(29);
            // Each call to createNewLogEntry appends new thumbnails here, so repeated rendering
            // grows the list until dispose.
            listCardImages.add(imageCard);

            container.getChildren().addAll(new Node[]{imageEner, textArrow, imageCard});
            content.getChildren().add(container);
        }
        entry.getCustomContent().getChildren().add(content);

        return entry;
    }

    @Override
    public void dispose() {
        // Besides the base cleanup, clears every rendered thumbnail's image and hover handler.
        super.dispose();
        listCardImages.forEach(image -> {
            image.setImage(null);
            image.setOnMouseEntered(null);
        });
    }
}
