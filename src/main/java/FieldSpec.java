/*
 * Holds a field's name, its width and height narrowed to shorts, and a Vector of items.
 */
import java.util.Vector;

public final class FieldSpec {

	public FieldSpec(String name, int w, int h, Vector items) {
		this.name = name;
		this.width = (short) w;
		this.height = (short) h;
		this.items = items;
	}
	public String name;
	public short width;
	public short height;
	public Vector items;
}
