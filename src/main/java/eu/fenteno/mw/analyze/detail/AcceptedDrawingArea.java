/*
 * Defines the contract for a drawing region: test whether a point lies inside, and move points or
 * a line's end so they fall inside.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.PointF;

public interface AcceptedDrawingArea {

    boolean isAccepted(PointF point);

    PointF adjustToBeAccepted(PointF point);

    PointF adjustToBeAccepted(PointF point, float maxAdjustableDistance);

    PointF adjustEndToBeAccepted(Line line);
}
