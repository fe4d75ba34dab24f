package open.batoru.game._3d;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import open.batoru.core.Disposable;
import open.batoru.game._3d.textures.ColorTextureLayer;
import open.batoru.game._3d.textures.CompositeTextureLayer;
import open.batoru.game._3d.textures.ImageTextureLayer;
import open.batoru.game._3d.textures.PostProcessPixelTextureLayer;
import open.batoru.game._3d.textures.TextureLayer;
import open.batoru.game._3d.textures.UtilTexture;
import open.batoru.game._3d.textures.UtilTextureLayer;

/**
 * A mesh whose texture is composed from multiple texture layers stacked with StackPane.
 */
public class LayeredTexturedMesh extends Group3D implements Disposable
{
	private final TriangleMesh mesh     = new TriangleMesh();
	private final PhongMaterial material = new PhongMaterial();
	
	//	Base texture; diffuse image layers are stacked on top of it:
	private final ImageView defaultTexture = new ImageView();
	//	Diffuse and self-illumination image layers are stacked separately:
	private final StackPane layersDiffuse = new StackPane();
	private final StackPane layersSelfIllumination = new StackPane();
	//	Colors blended into the material's diffuse color:
	private final List<Color>  layersColors = new ArrayList<>();
	//	Composite layers are snapshotted on their own and combined over the diffuse texture:
	private final List<CompositeTextureLayer> layersComposites = new ArrayList<>();
	//	Pixel handlers applied in order to the diffuse snapshot:
	private final List<PostProcessPixelTextureLayer.PostProcessPixelHandler> layersPostProcess = new ArrayList<>();
	
	private final List<TextureLayer<?>> layers = new ArrayList<>();
	
	/**
	 * Builds the mesh with the base texture as the bottom diffuse layer. A null texture leaves the
	 * base ImageView empty and skips the first material update.
	 */
	public LayeredTexturedMesh(Image defaultTexture)
	{
		// The MeshView is kept only as a child of this group. Mesh and material stay reachable
		// through their fields.
		final MeshView render = new MeshView();
		render.setMesh(mesh);
		render.setMaterial(material);
		
		// The base ImageView is always the first diffuse child. updateMaterialTextureDiffuse reads
		// a child count of 1 as "base texture only".
		layersDiffuse.getChildren().add(this.defaultTexture);
		
		if(defaultTexture != null)
		{
			setDefaultTexture(defaultTexture);
		}

		layersDiffuse.setPrefSize(250, 349);	//	Same size as the snapshots taken of the layers
		layersSelfIllumination.setPrefSize(250, 349);
		
		getChildren().add(render);
	}

	public final void setDefaultTexture(Image texture)
	{
		defaultTexture.setImage(texture);
		updateMaterialTextureDiffuse();
	}
	
	/**
	 * Adds a texture layer.
	 * 
	 * @param layer the texture layer
	 */
	public void addTextureLayer(TextureLayer<?> layer)
	{
		if(layer instanceof ImageTextureLayer)
		{
			ImageTextureLayer imgLayer = (ImageTextureLayer)layer;
			if(imgLayer.getImageLayerType() == ImageTextureLayer.ImageLayerType.DIFFUSE)
			{
				// A diffuse node already in the stack is not added again, since JavaFX rejects
				// duplicate children. The layer is still recorded in the layers list below.
				if(layersDiffuse.getChildren().contains(imgLayer.getProvided()) == false)
				{
					layersDiffuse.getChildren().add(imgLayer.getProvided());
					updateMaterialTextureDiffuse();
				}
			}
			else
			{
				layersSelfIllumination.getChildren().add(imgLayer.getProvided());
				updateMaterialTextureSelfIllumination();
			}
		}
		else if(layer instanceof CompositeTextureLayer)
		{
			CompositeTextureLayer cmpLayer = (CompositeTextureLayer)layer;
			layersComposites.add(cmpLayer);
			
			updateMaterialTextureDiffuse();
		}
		else if(layer instanceof ColorTextureLayer)
		{
			ColorTextureLayer clrLayer = (ColorTextureLayer)layer;
			layersColors.add(clrLayer.getProvided());
			updateMaterialColor();
		}
		else if(layer instanceof PostProcessPixelTextureLayer)
		{
			PostProcessPixelTextureLayer ppLayer = (PostProcessPixelTextureLayer)layer;
			layersPostProcess.add
			(
				//	Layers of the disabled texture type are processed first, the rest in the order they were added:
				layer.getAlias().equals(UtilTextureLayer.TextureType.DISABLED.alias) ? 0 : layersPostProcess.size(),
				ppLayer.getProvided()
			);
			updateMaterialTextureDiffuse();
		}
		
		// Every layer is recorded here, including types none of the branches above handle. Removal
		// and alias lookups go through this list.
		layers.add(layer);
	}
	
	public void removeTextureLayer(TextureLayer<?> layer)
	{
		// Layers that were never added return here, so the per-type lists are only touched for
		// known layers.
		if(layers.remove(layer) == false)
		{
			return;
		}
		
		if(layer instanceof ImageTextureLayer)
		{
			ImageTextureLayer imgLayer = (ImageTextureLayer)layer;
			if(imgLayer.getImageLayerType() == ImageTextureLayer.ImageLayerType.DIFFUSE)
			{
				if(layersDiffuse.getChildren().remove(imgLayer.getProvided()))
				{
					updateMaterialTextureDiffuse();
				}
			}
			else
			{
				if(layersSelfIllumination.getChildren().remove(imgLayer.getProvided()))
				{
					updateMaterialTextureSelfIllumination();
				}
			}
		}
		else if(layer instanceof CompositeTextureLayer)
		{
			layersComposites.remove((CompositeTextureLayer)layer);
			
			updateMaterialTextureDiffuse();
		}
		else if(layer instanceof ColorTextureLayer)
		{
			ColorTextureLayer clrLayer = (ColorTextureLayer)layer;
			layersColors.remove(clrLayer.getProvided());
			updateMaterialColor();
		}
		else if(layer instanceof PostProcessPixelTextureLayer)
		{
			layersPostProcess.remove(((PostProcessPixelTextureLayer)layer).getProvided());
			updateMaterialTextureDiffuse();
		}
	}

	public void removeTextureLayer(String alias)
	{
		// Only the first layer with a matching alias is removed. Later layers with the same alias
		// stay.
		layers.stream()
				.filter(layer -> layer.getAlias().equals(alias))
				.findFirst()
				.ifPresent(this::removeTextureLayer);
	}

	public boolean hasTextureLayer(String alias)
	{
		return layers.stream()
				.anyMatch(layer -> layer.getAlias().equals(alias));
	}

	public void clearTextureLayers()
	{
		layers.clear();
		layersColors.clear();
		layersPostProcess.clear();
		layersComposites.clear();
		//	Don't remove the default texture, retain only that one:
		layersDiffuse.getChildren().retainAll(defaultTexture);
		layersSelfIllumination.getChildren().clear();
		
		updateMaterialTextureDiffuse();
		updateMaterialTextureSelfIllumination();
		updateMaterialColor();
	}
	
	private void updateMaterialTextureDiffuse()
	{
		// With only the base texture and no post-processing or composites, its image is used
		// directly and no snapshot is taken. A null base image then leaves the diffuse map null.
		if(layersDiffuse.getChildren().size() == 1 && layersPostProcess.isEmpty() && layersComposites.isEmpty())
		{
			material.setDiffuseMap(defaultTexture.getImage());
		}
		else
		{
			//	Snapshot of the group of texture layers as a single texture.
			WritableImage snapshot = new WritableImage(250, 349);
			// This snapshot keeps the default fill, unlike the composite and self-illumination
			// snapshots, which use a transparent fill.
			layersDiffuse.snapshot(new SnapshotParameters(), snapshot);
			
			//	Pixel post-processing applies before the composite layers are combined:
			for(PostProcessPixelTextureLayer.PostProcessPixelHandler postProcessLayer : layersPostProcess)
			{
				snapshot = PostProcessPixelTextureLayer.apply(snapshot, postProcessLayer);
			}
			
			for(CompositeTextureLayer compositeLayer : layersComposites)
			{
				WritableImage compositeSnapshot = new WritableImage(250, 349);
				SnapshotParameters params = new SnapshotParameters();
				//	Transparent fill, so uncovered areas show the texture beneath:
				params.setFill(Color.TRANSPARENT);
				//	Lay out the node inside a parent before taking its snapshot:
				StackPane wrapper = new StackPane(compositeLayer.getProvided());
				wrapper.layout();
				compositeLayer.getProvided().snapshot(params, compositeSnapshot);
				// Composites are applied in the order they were added, so each one is combined
				// over the result of the ones before it.
				snapshot = UtilTexture.combine(compositeSnapshot, snapshot);
			}
			
			material.setDiffuseMap(snapshot);
		}
	}
	
	private void updateMaterialTextureSelfIllumination()
	{
		if(layersSelfIllumination.getChildren().isEmpty())
		{
			material.setSelfIlluminationMap(null);
		}
		else if(layersSelfIllumination.getChildren().size() == 1)
		{
			// Children here come only from ImageTextureLayer providers, and this cast assumes they
			// are ImageViews.
			material.setSelfIlluminationMap(((ImageView)layersSelfIllumination.getChildren().getFirst()).getImage());
		}
		else
		{
			WritableImage snapshot = new WritableImage(250, 349);
			SnapshotParameters params = new SnapshotParameters();
			params.setFill(Color.TRANSPARENT);
			layersSelfIllumination.snapshot(params, snapshot);
			material.setSelfIlluminationMap(snapshot);
		}
	}

	private void updateMaterialColor()
	{
		if(layersColors.isEmpty())
		{
			material.setDiffuseColor(Color.WHITE);
		}
		else
		{
			material.setDiffuseColor(Color.WHITE);
			for(Color color : layersColors)
			{
				// Example with red then blue: red replaces white, and blue then mixes half-way to
				// give (0.5, 0, 0.5). The check compares references, so only the Color.WHITE
				// constant counts as white.
				material.setDiffuseColor(material.getDiffuseColor().interpolate(
					color,
					//	NOTE: A color replaces white outright, otherwise it is mixed half-way with the current color:
					material.getDiffuseColor() == Color.WHITE ? 1d : 0.5d
				));
			}
		}
	}
	
	public Image getDefaultTexture()
	{
		return defaultTexture.getImage();
	}
	
	public Image getTexture()
	{
		return material.getDiffuseMap();
	}

	/**
	 * Gets the diffuse texture, combined with the self-illumination map if there are self-illumination layers.
	 * 
	 * @return the flattened texture image.
	 */
	public Image getFlatTexture()
	{
		// Self-illumination is combined over the diffuse map into one image.
		return layersSelfIllumination.getChildren().isEmpty() ? getTexture() : UtilTexture.combine(material.getSelfIlluminationMap(), material.getDiffuseMap());
	}
	
	protected TriangleMesh getMesh()
	{
		return mesh;
	}
	
	//		Dispose

	@Override
	public void dispose()
	{
		layers.clear();
		layersColors.clear();
		layersPostProcess.clear();
		layersDiffuse.getChildren().clear();
		layersSelfIllumination.getChildren().clear();
		defaultTexture.setImage(null);
		//	Release the texture images held by the material:
		material.setDiffuseMap(null);
		material.setSelfIlluminationMap(null);
	}
}
