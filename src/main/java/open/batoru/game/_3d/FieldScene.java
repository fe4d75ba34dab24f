/*
 * Builds a 3D world holding an ambient light, the field camera and the game field, shown through a
 * 600 by 600 sub-scene with a depth buffer and balanced antialiasing, viewed through that camera.
 * dispose unbinds the sub-scene's size and clears the main stage scene's key handler.
 */
package open.batoru.game._3d;

import javafx.scene.AmbientLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.KeyEvent;

import open.batoru.Main;
import open.batoru.core.Disposable;
import open.batoru.game.GameField;

/**
 * ゲームフィールドを表示する3Dシーン。
 */
public class FieldScene implements Disposable {
	
	private final Group3D world;
	private final SubScene scene;
	private final FieldCamera fieldCamera;
	private final GameField field;
	
	public FieldScene() {
		world = new Group3D();
		
		scene = new SubScene(world, 600, 600, true, SceneAntialiasing.BALANCED);
		// Unmanaged, so a parent layout does not resize or place the sub-scene; its size must be
		// set from outside.
		scene.setManaged(false);
		
		fieldCamera = new FieldCamera();
		field = new GameField();
		
		world.getChildren().addAll(
			new AmbientLight(),
			fieldCamera,
			field
		);
		
		scene.setCamera(fieldCamera.getCamera());
	}
	
	/**
	 * カメラを操作できる機能を追加する。
	 * @deprecated デバックのみ
	 * @see FieldCamera
	 */
	@Deprecated
	public void installCameraTestControls(Scene scene) {
		// Bracket keys widen or narrow the field of view by 5 degrees; this replaces any key
		// handler already on that scene.
		scene.setOnKeyPressed((KeyEvent e) -> {
			switch (e.getCode()) {
				case OPEN_BRACKET:
					fieldCamera.getCamera().setFieldOfView(fieldCamera.getCamera().getFieldOfView() + 5);
					break;
				case CLOSE_BRACKET:
					fieldCamera.getCamera().setFieldOfView(fieldCamera.getCamera().getFieldOfView() - 5);
					break;
			}
		});
	}
	
	public Group3D getWorld() {
		return world;
	}
	
	public SubScene getScene() {
		return scene;
	}
	
	public GameField getGameField() {
		return field;
	}
	
	@Override
	public void dispose() {
		scene.widthProperty().unbind();
		scene.heightProperty().unbind();
		
		// Clears the main stage scene's key handler, which removes the test controls if they were
		// installed there.
		Main.getStage().getScene().setOnKeyPressed(null);
	}
	
}
