package eu.fenteno.mw.shapes.util;

/**
 * Where a crossing may lie on a line: anywhere on the infinite line, within the segment (its
 * endpoints included), or on the ray from the start through the end.
 */
public enum IntersectionCondition {
	All, Segments, Forwarding
}
