package open.batoru.game._3d.textures;

/**
 * One layer of a card mesh's texture ({@link open.batoru.game._3d.LayeredTexturedMesh}).
 * The alias names the layer, so that it can be found and removed again; the provided object is what the mesh draws.
 *
 * @param <T> the kind of object the layer provides to the mesh
 */
public abstract class TextureLayer<T>
{
	private final String alias;
	private final T provided;
	
	protected TextureLayer(String alias, T provided)
	{
		this.alias = alias;
		this.provided = provided;
	}
	
	public String getAlias()
	{
		return alias;
	}
	
	/**
	 * @return the object the mesh draws for this layer
	 */
	public T getProvided()
	{
		return provided;
	}
}
