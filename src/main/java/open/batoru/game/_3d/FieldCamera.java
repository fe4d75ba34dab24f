/*
 * Wraps a perspective camera set 2100 units back inside a group moved to (750, 1200, -10) and
 * tilted 30 degrees about X, so the group's transform aims the camera down at the field.
 */
package open.batoru.game._3d;

import javafx.scene.PerspectiveCamera;

/**
 * フィールドを斜め上から見下ろすカメラ。
 */
public class FieldCamera extends Group3D {
	
	private final PerspectiveCamera camera;
	
	public FieldCamera() {
		camera = new PerspectiveCamera(true);
		camera.setFieldOfView(65);
		camera.setNearClip(100);
		camera.setFarClip(4096);
		camera.setTranslateZ(-2100);
		
		getChildren().add(camera);
		
		setTranslate(750, 1200, -10);
		setRotateX(30);
	}
	
	public PerspectiveCamera getCamera() {
		return camera;
	}
	
}
