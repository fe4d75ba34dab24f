/*
 * Builds a coin from a textured cylinder of radius 32 and height 4, and ignores mouse input so
 * clicks reach nodes behind it.
 */
package open.batoru.game._3d;

import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;

import open.batoru.ImageCache;

public class Coin3D extends Group3D {
	
	public Coin3D() {
		Cylinder c = new Cylinder(32, 4);
		PhongMaterial material = new PhongMaterial();
		material.setDiffuseMap(ImageCache.INSTANCE.getImage("textures/coin.png"));
		c.setMaterial(material);
		setMouseTransparent(true);
		
		getChildren().add(c);
	}
	
}
