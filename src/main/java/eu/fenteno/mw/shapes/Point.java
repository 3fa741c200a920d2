package eu.fenteno.mw.shapes;

/** A point in whole units, e.g. pixels. */
public class Point
{
	public int x;
	public int y;

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
