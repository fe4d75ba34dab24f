/*
 * Creates concentric textured circles, each 140 units wider than the one inside it, starting from
 * 744. Each circle is placed at z -2000, given a start angle and made mouse-transparent. Circles
 * are non-static inner objects, so markAsDescended raises the outer group's count of descended
 * circles.
 */
package open.batoru.game._3d;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;

public class GizmoResona extends Group3D {
	
	public static final int MAX_CIRCLES = 5;
	
	private final GizmoResonaCircle[] listCircles;
	private int numDescendedCircles;
	
	public GizmoResona(int numCircles) {
		// Requests above MAX_CIRCLES are capped: asking for 7 builds 5.
		listCircles = new GizmoResonaCircle[Math.min(numCircles, MAX_CIRCLES)];
		
		for (int i = 0; i < listCircles.length; i++) {
			listCircles[i] = new GizmoResonaCircle(i);
			getChildren().add(listCircles[i]);
		}
	}
	
	public GizmoResonaCircle getCircle(int circleId) {
		// Returns null for any id outside 0 to length minus 1.
		return circleId >= 0 && circleId < listCircles.length ? listCircles[circleId] : null;
	}
	
	public int getCirclesCount() {
		return listCircles.length;
	}
	
	public int getDescendedCirclesCount() {
		return numDescendedCircles;
	}
	
	public class GizmoResonaCircle extends Group3D {
		
		private static final int SIZE_INITIAL = 744;
		private static final int SIZE_STEP = 140;
		
		private final int id;
		private final Plane mesh;
		
		public GizmoResonaCircle(int id) {
			this.id = id;
			
			// Circle id 0 is 744 wide and uses texture circle1; id 2 is 1024 wide and uses
			// circle3.
			this.mesh = new Plane(SIZE_INITIAL + id * SIZE_STEP, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("resona/circle" + (id + 1))));
			
			setTransZ(-2000);
			// Odd ids take the value from UtilRandom.get_z(360) less 360; even ids take it
			// unchanged.
			setRotateZ(UtilRandom.get_z(360) - (id % 2 == 0 ? 0 : 360));
			getChildren().add(mesh);
			
			setMouseTransparent(true);
		}
		
		public void markAsDescended() {
			// The count is only ever increased here.
			numDescendedCircles += 1;
		}
		
		public int getCircleId() {
			return id;
		}
		
		public Plane getMesh() {
			return mesh;
		}
		
	}
	
}
