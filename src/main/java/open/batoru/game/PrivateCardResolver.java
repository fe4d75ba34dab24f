package open.batoru.game;

import open.batoru.game._3d.Card3D;

/**
 * An interface to explicitly specify the card to use when creating private (face-down) cards.
 * 
 */
public interface PrivateCardResolver {

    /**
     * Get a card based on the following info.
     * 
     * @param zone The Zone to which the card will be added.
     * @param deckFirstName The deck card first name of this card.
     * @param iteration The iteration of a similar card from the above fields.
     * @param addPosition The ZonePosition of the card.
     * @return Card3D
     */
    Card3D getPrivateCard(Zone zone, String deckFirstName, int iteration, Zone.ZonePosition addPosition);

    /**
     * Update/set conditions when the card is added to the game field.
     * 
     * @param card3D Card3D
     */
    default void onCardAdded(Card3D card3D) {
    }

    /**
     * Update/set conditions when the card is removed from the game field.
     * 
     * @param card3D Card3D
     */
    default void onCardRemoved(Card3D card3D) {
    }

    /**
     * Mark or unmark a card as chosen.
     * 
     * @param card3D Card3D
     */
    default void markCardAsChosen(Card3D card3D) {
    }

    /**
     * @param card3D Card3D
     * @return Whether or not a card has been marked as chosen previously.
     */
    default boolean isCardMarkedAsChosen(Card3D card3D) {
        // With no marking, every card reads as not chosen, and markCardAsChosen does nothing.
        return false;
    }

}
