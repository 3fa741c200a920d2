/*
 * Stand-in for the maker's svg library, which no registry serves: only what the app calls.
 */
package eu.fenteno.svglib;

/**
 * Receives what {@link SvgReader} finds in a document, in document order.
 * Colours are ARGB ints; a missing fill or stroke is null.
 */
public interface SvgReaderListener {

    /** The document's viewBox (or 0, 0, width, height). */
    void onViewBox(float x, float y, float width, float height);

    void onCircle(float cx, float cy, float r, Integer fill, Integer stroke, float strokeWidth);
}
