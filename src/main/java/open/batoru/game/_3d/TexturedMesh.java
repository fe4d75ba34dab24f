/*
 * Base for textured meshes: one MeshView draws the TriangleMesh with a PhongMaterial, and
 * subclasses fill in the points, texture coordinates and faces through getMesh.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import open.batoru.ImageCache;

public abstract class TexturedMesh extends Group3D
{
	private final MeshView render = new MeshView();
	private final TriangleMesh mesh = new TriangleMesh();
	private final PhongMaterial material = new PhongMaterial();
	
	public TexturedMesh(Image texture)
	{
		// A texture that failed to load is replaced by the error texture, and null leaves no
		// diffuse map.
		material.setDiffuseMap(texture != null ? (texture.isError() == false ? texture : ImageCache.TEXTURE_ERROR) : null);

		render.setMesh(mesh);
		render.setMaterial(material);
		
		getChildren().add(render);
	}
	
	public final MeshView getRender()
	{
		return render;
	}
	
	public final TriangleMesh getMesh()
	{
		return mesh;
	}
	
	public PhongMaterial getMaterial()
	{
		return material;
	}
}
