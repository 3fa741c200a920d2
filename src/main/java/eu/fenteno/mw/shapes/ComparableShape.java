/*
 * Adds to Shape the bounds, a polyline form, an id and links to the source shapes.
 */
package eu.fenteno.mw.shapes;

public interface ComparableShape extends Shape
{
	public RectF getBounds();
	public void trimNulllengthShapes();
	public Multiline getAsLine();
	public String getId();
	public ComparableShape[] getSource();
	public void setSource(ComparableShape... source);
}
