package open.batoru.game._3d;

/**
 * A changeable x/y/z vector, used for positions (origins) and rotation angles of 3D nodes.
 */
public class Vector3D {
	
	/**
	 * The vector with all components 0. Never change it.
	 */
	public static final Vector3D ZERO = new Vector3D(0, 0, 0);
	
	/**
	 * Which vector of a {@link Group3D} to copy.
	 */
	public enum VectorType {
		/** The node's translation. */
		ORIGIN,
		/** The node's rotation angles around the x, y and z axes. */
		ROTATION
	}
	
	private double x;
	private double y;
	private double z;
	
	public Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Copies the current translation or rotation of a node.
	 * @param node the node to read
	 * @param type ORIGIN for its translation, ROTATION for its rotation angles
	 */
	public Vector3D(Group3D node, VectorType type) {
		if (type == VectorType.ORIGIN) {
			x = node.getTransX();
			y = node.getTransY();
			z = node.getTransZ();
		} else {
			x = node.getRotateX();
			y = node.getRotateY();
			z = node.getRotateZ();
		}
	}
	
	/**
	 * Creates the vector base + (dx, dy, dz); base is not changed.
	 */
	public Vector3D(Vector3D base, double dx, double dy, double dz) {
		this(base.x + dx, base.y + dy, base.z + dz);
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public double getZ() {
		return z;
	}
	
	public void setX(double x) {
		this.x = x;
	}
	
	public void setY(double y) {
		this.y = y;
	}
	
	/**
	 * @return a new vector a + b; neither argument is changed
	 */
	public static Vector3D add(Vector3D a, Vector3D b) {
		return new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
	}
	
	/**
	 * @return a new vector a - b; neither argument is changed
	 */
	public static Vector3D subtract(Vector3D a, Vector3D b) {
		return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
	}
	
}
