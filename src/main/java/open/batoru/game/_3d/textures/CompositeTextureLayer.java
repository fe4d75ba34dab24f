package open.batoru.game._3d.textures;

import javafx.scene.layout.StackPane;

import open.batoru.ui.UIConst;

/**
 * A card-sized texture layer whose nodes, added by a subclass, are stacked in the order they were added (the last on top).
 * The mesh takes a snapshot of the stack and lays it over its diffuse texture, after the pixel post-processing.
 */
public class CompositeTextureLayer extends TextureLayer<StackPane>
{
	/** Width of a card texture. */
	protected static final int WIDTH = UIConst.ORIGINAL_CARD_WIDTH;
	/** Height of a card texture. */
	protected static final int HEIGHT = UIConst.ORIGINAL_CARD_HEIGHT;
	
	public CompositeTextureLayer(String alias)
	{
		super(alias, new StackPane());
		
		//	Fixed to the card texture's size, also when laid out without a scene:
		getProvided().setMinSize(WIDTH, HEIGHT);
		getProvided().setPrefSize(WIDTH, HEIGHT);
		getProvided().setMaxSize(WIDTH, HEIGHT);
	}
}
