package open.batoru.data.ability.stock;

/**
 * A type of stock ability for token abilities. This class holds the token image set and the owner hint flags
 * of the token.
 *
 */
public abstract class StockPlayerAbilityToken extends StockAbility
{

    private final String imageSet;
    private final int hintFlagsOwner;

    /**
     * Subclasses pass a card code as the image set and 1 or 2 as the owner hint flags; both are
     * kept unchanged.
     */
    public StockPlayerAbilityToken(final String imageSet, final int hintFlagsOwner)
    {
        this.imageSet = imageSet;
        this.hintFlagsOwner = hintFlagsOwner;
    }

    /**
     * Returns the image set code of the token.
     *
     * @return the card identifier for the image set to use
     */
    public String getTokenImageSet()
    {
        return imageSet;
    }

    /**
     * Returns the flags exactly as given to the constructor.
     */
    public int getHintFlagsOwner()
    {
        return hintFlagsOwner;
    }
}
