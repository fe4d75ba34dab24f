/*
 * A JavaFX group that keeps its position, three per-axis rotations and uniform scale in its own
 * transform objects. Every translate setter fires all registered translate handlers with the full
 * new position, and every rotate setter fires the single rotate handler with all three angles.
 * Pivot and scale changes notify no handler.
 */
package open.batoru.game._3d;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

public class Group3D extends Group {
	
	private final Translate translate = new Translate();
	private final Rotate rotateX = new Rotate();
	private final Rotate rotateY = new Rotate();
	private final Rotate rotateZ = new Rotate();
	private final Scale scale = new Scale();
	
	/**
	 * Many translate handlers may be registered, but only one rotate handler.
	 */
	private List<OnVectorChangedHandler> handlersTranslate;
	private OnVectorChangedHandler handlerRotate;
	
	/**
	 * By default the pivot is set to the local origin (0,0,0).
	 */
	public Group3D() {
		rotateX.setAxis(Rotate.X_AXIS);
		rotateY.setAxis(Rotate.Y_AXIS);
		rotateZ.setAxis(Rotate.Z_AXIS);
		
		// JavaFX applies this list right to left to a point: scale first, then rotation about X, Y
		// and Z, then translation, so rotations turn about the pivot before the node is moved.
		getTransforms().addAll(translate, rotateZ, rotateY, rotateX, scale);
	}
	
	public void setTranslate(double x, double y, double z) {
		this.translate.setX(x);
		this.translate.setY(y);
		this.translate.setZ(z);
		
		this.notifyTranslateChanged();
	}
	
	/**
	 * Keeps the current Z.
	 */
	public void setTranslate(double x, double y) {
		this.translate.setX(x);
		this.translate.setY(y);
		
		this.notifyTranslateChanged();
	}
	
	/**
	 * Copies only the other group's position, not its rotation.
	 */
	public void setTranslate(Group3D node) {
		translate.setX(node.getTransX());
		translate.setY(node.getTransY());
		translate.setZ(node.getTransZ());
		
		notifyTranslateChanged();
	}
	
	public void setTranslate(Vector3D vector) {
		translate.setX(vector.getX());
		translate.setY(vector.getY());
		translate.setZ(vector.getZ());
		
		notifyTranslateChanged();
	}
	
	/**
	 * vector1 に vector2 を scalar 倍して加えた位置に移動する。
	 * @param vector1 基準の位置
	 * @param vector2 加えるベクトル
	 * @param scalar vector2 の倍率
	 */
	public void setTranslate(Vector3D vector1, Vector3D vector2, double scalar) {
		// Base (0, 0, 0), vector (10, 20, 0) and scalar 0.5 give (5, 10, 0).
		translate.setX(vector1.getX() + vector2.getX() * scalar);
		translate.setY(vector1.getY() + vector2.getY() * scalar);
		translate.setZ(vector1.getZ() + vector2.getZ() * scalar);
		
		notifyTranslateChanged();
	}
	
	public void setTransX(double x) {
		this.translate.setX(x);
		
		this.notifyTranslateChanged();
	}
	
	public void setTransY(double y) {
		this.translate.setY(y);
		
		this.notifyTranslateChanged();
	}
	
	public void setTransZ(double z) {
		this.translate.setZ(z);
		
		this.notifyTranslateChanged();
	}
	
	public double getTransX() {
		return translate.getX();
	}
	
	public double getTransY() {
		return translate.getY();
	}
	
	public double getTransZ() {
		return translate.getZ();
	}
	
	private void notifyTranslateChanged() {
		// Handlers run once per setter call, after all axes are set: setTranslate(x, y, z)
		// notifies once, while three single-axis setters notify three times.
		if (handlersTranslate != null)
			for (OnVectorChangedHandler handler : handlersTranslate)
				handler.handle(translate.getX(), translate.getY(), translate.getZ());
	}
	
	public void setOnTranslated(OnVectorChangedHandler handler) {
		// The list is created on first use; handlers are added, never replaced, so a handler added
		// twice runs twice.
		if (handlersTranslate == null) handlersTranslate = new ArrayList<>();
		
		handlersTranslate.add(handler);
	}
	
	public void removeOnTranslatedHandler(OnVectorChangedHandler handler) {
		// Removes one occurrence; nothing happens if none were added.
		if (handlersTranslate != null)
			handlersTranslate.remove(handler);
	}
	
	public void setRotate(double x, double y, double z) {
		rotateX.setAngle(x);
		rotateY.setAngle(y);
		rotateZ.setAngle(z);
		
		notifyRotateChanged();
	}
	
	public void setRotate(Group3D node) {
		rotateX.setAngle(node.getRotateX());
		rotateY.setAngle(node.getRotateY());
		rotateZ.setAngle(node.getRotateZ());
		
		notifyRotateChanged();
	}
	
	public void setRotate(Vector3D vector) {
		rotateX.setAngle(vector.getX());
		rotateY.setAngle(vector.getY());
		rotateZ.setAngle(vector.getZ());
		
		notifyRotateChanged();
	}
	
	public void setRotate(Vector3D vector, double scalar) {
		// Every angle is scaled: vector (90, 0, 30) with scalar 2 gives (180, 0, 60).
		rotateX.setAngle(vector.getX() * scalar);
		rotateY.setAngle(vector.getY() * scalar);
		rotateZ.setAngle(vector.getZ() * scalar);
		
		notifyRotateChanged();
	}
	
	public void setRotate(Vector3D vector1, Vector3D vector2, double scalar) {
		rotateX.setAngle(vector1.getX() + vector2.getX() * scalar);
		rotateY.setAngle(vector1.getY() + vector2.getY() * scalar);
		rotateZ.setAngle(vector1.getZ() + vector2.getZ() * scalar);
		
		notifyRotateChanged();
	}
	
	public void setRotateX(double x) {
		rotateX.setAngle(x);
		
		notifyRotateChanged();
	}
	
	public void setRotateY(double y) {
		rotateY.setAngle(y);
		
		notifyRotateChanged();
	}
	
	public void setRotateZ(double z) {
		rotateZ.setAngle(z);
		
		notifyRotateChanged();
	}
	
	public double getRotateX() {
		return rotateX.getAngle();
	}
	
	public double getRotateY() {
		return rotateY.getAngle();
	}
	
	public double getRotateZ() {
		return rotateZ.getAngle();
	}
	
	private void notifyRotateChanged() {
		if (handlerRotate != null)
			handlerRotate.handle(rotateX.getAngle(), rotateY.getAngle(), rotateZ.getAngle());
	}
	
	public void setOnRotated(OnVectorChangedHandler handler) {
		// Replaces any earlier rotate handler.
		handlerRotate = handler;
	}
	
	public void clearVectorHandlers() {
		// Drops every translate and rotate handler at once.
		handlersTranslate = null;
		handlerRotate = null;
	}
	
	public void setPivot(double x, double y, double z) {
		// All three rotations share one pivot; translation and scale are unaffected, and no
		// handler is notified.
		rotateX.setPivotX(x);
		rotateY.setPivotX(x);
		rotateZ.setPivotX(x);
		rotateX.setPivotY(y);
		rotateY.setPivotY(y);
		rotateZ.setPivotY(y);
		rotateX.setPivotZ(z);
		rotateY.setPivotZ(z);
		rotateZ.setPivotZ(z);
	}
	
	public void setScale(double factor) {
		// Uniform on all axes; no handler is notified.
		scale.setX(factor);
		scale.setY(factor);
		scale.setZ(factor);
	}
	
	@FunctionalInterface
	public interface OnVectorChangedHandler {
		
		public void handle(double x, double y, double z);
		
	}
	
}
