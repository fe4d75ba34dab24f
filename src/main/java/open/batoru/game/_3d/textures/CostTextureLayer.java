package open.batoru.game._3d.textures;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;

/**
 * A texture layer showing one icon per cost over the middle of the card face, such as the costs to attack with it.
 */
public class CostTextureLayer extends CompositeTextureLayer
{
	private static final int ICON_SIZE = 64;
	
	private final FlowPane icons = new FlowPane();
	
	public CostTextureLayer(String alias)
	{
		super(alias);
		
		icons.setAlignment(Pos.CENTER);
		icons.setPrefWrapLength(WIDTH);
		getProvided().getChildren().add(icons);
	}
	
	/**
	 * Adds the icon of a cost: its target hint's border icon tinted red, or the coin icon for a coin cost.
	 */
	public void addIcon(AbilityCost cost)
	{
		final ImageView icon;
		if(!(cost instanceof CoinCost))
		{
			icon = new ImageView(UtilTexture.colorize(ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(cost.getDefaultTargetHintType())), Color.RED));
		}
		else
		{
			icon = new ImageView(ImageCache.INSTANCE.getImageIcon("coin"));
		}
		icon.setFitWidth(ICON_SIZE);
		icon.setFitHeight(ICON_SIZE);
		icon.setPreserveRatio(true);
		
		icons.getChildren().add(icon);
	}
}
