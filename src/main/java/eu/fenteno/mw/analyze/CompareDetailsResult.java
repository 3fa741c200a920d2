/*
 * Scores how well a drawing matches a compared sign, from the shape pairs found plus the intersect
 * and compare results. The constructor derives the unmatched length ratio of both signs and the
 * mean arc deviation. getOverallValue combines these with weights from Conf, and each missing or
 * left shape adds a geometric penalty, while arc pairs and complete matches subtract bonuses.
 * Smaller values therefore mean closer matches. compareTo orders results by this value.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Sign;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CompareDetailsResult implements Comparable<CompareDetailsResult> {

	/**
	 * Read once per instance, while the other weights in getOverallValue are read from Conf on
	 * every call.
	 */
	private final float MIN_TAIL_LENGTH_TO_IGNORE = Conf.getF("MIN_TAIL_LENGTH_TO_IGNORE");
	private final float LEFT_MATCH_VALUE = Conf.getF("OV_LEFT_MATCH_VALUE");
	/**
	 * Locale.US keeps '.' as the decimal separator, and at most one fraction digit is printed.
	 */
	private static final DecimalFormat shortDecimal = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
	private List<ShapeCompare> matches;
	private float intersectResult;
	private float compareResult;
	private int missingMatches;
	private float missingMatchesRelLength = 0f;
	private int leftLines;
	private float leftLinesRelLength;
	/**
	 * Added last to the overall value, so it shifts ordering in compareTo too.
	 */
	private float overallValueAddon = 0;
	private Sign comparedSign;
	private float deviation;
	private float diffToBestCompare;
	/**
	 * Optional reference to drawing to easy access
	 */
	private Sign drawing;

	CompareDetailsResult(Sign comparedSign, Sign drawing, List<ShapeCompare> matches, float intersectResult, float compareResult, int missingMatches, int leftLines) {
		this.comparedSign = comparedSign;
		this.drawing = drawing;
		this.matches = matches;
		this.leftLines = leftLines;
		this.intersectResult = intersectResult;
		this.compareResult = compareResult;
		this.missingMatches = missingMatches;
		
		// matches must be assigned before these calls, since calculateLength reads the field.
		this.leftLinesRelLength = calculateLength(drawing);
		this.missingMatchesRelLength = calculateLength(comparedSign);
		this.deviation = calculateDeviation(matches);
	}

	/**
	 * Averages deviation over pairs whose drawing shape is an Arc, for example arcs with 0.2 and
	 * 0.4 give 0.3. Without arcs the result is 0.
	 */
	private float calculateDeviation(List<ShapeCompare> matches2) {
		int total = 0;
		float result = 0;
		for (ShapeCompare compare : matches2) {
			if (compare.getDrawingShape() instanceof Arc) {
				result += ((Arc)compare.getDrawingShape()).getDeviation();
				total++;
			}
		}
		if (total > 0) {
			result = result/total;
		}
		return result;
	}

	/**
	 * Returns the unmatched length divided by the total length. A Multiline with flag 1 counts
	 * toward the total, but is skipped if shorter than MIN_TAIL_LENGTH_TO_IGNORE and otherwise
	 * counts at half length. For example, shapes 10 (matched), 4 (flagged, under limit) and 6 give
	 * 6/20 = 0.3. A sign with zero total length gives NaN.
	 */
	private float calculateLength(Sign sign) {
		float totalLength = 0f, result = 0f;
		for (ComparableShape s : sign.getShapeList()) {
			float sLen = s.getLength();
			totalLength += sLen;
			if (s instanceof Multiline) {
				Multiline ml = (Multiline)s;
				if (ml.isFlag(1)) {
					if (s.getLength() < MIN_TAIL_LENGTH_TO_IGNORE) {
						continue;
					} else {
						sLen = s.getLength()/2f;
					}
				}
			}
			boolean found = false;
			for (ShapeCompare cmp : matches) {
				// A shape counts as matched if it appears on either side of any pair.
				if (cmp.getCharShape().equals(s) || cmp.getDrawingShape().equals(s)) {
					found = true;
					break;
				}
			}
			if (!found) {
				result += sLen;
			}
		}
		return result/totalLength;
	}

	@Override
	public int compareTo(CompareDetailsResult another) {
		// Each value is scaled by 100 and truncated, so results within the same 0.01 step compare
		// as equal.
		return (int)(100f*getOverallValue()) - (int)(100f*another.getOverallValue());
	}
	
	// detail to overall result

	@Override
	public String toString() {
		// Fields in order: compare/intersect/missing(ratio)/left(ratio)/deviation/overall.
		return shortDecimal.format(compareResult) + "/" + shortDecimal.format(intersectResult) + "/" + missingMatches + 
		"(" + shortDecimal.format(missingMatchesRelLength) + ")" + "/" + leftLines + 
		"(" + shortDecimal.format(leftLinesRelLength) + ")" + "/" + 
		shortDecimal.format(deviation) + "/" + 
		shortDecimal.format(getOverallValue());
	}
	
	public String toVerboseString() {
		String s = comparedSign.getId() + "/" + shortDecimal.format(compareResult);
		s += "/" + shortDecimal.format(intersectResult) + "/" + missingMatches + 
		"(" + shortDecimal.format(missingMatchesRelLength) + ")" + "/" + leftLines + 
		"(" + shortDecimal.format(leftLinesRelLength) + ")" + "/" + 
		shortDecimal.format(deviation) + "/" + 
		shortDecimal.format(getOverallValue());
		// Each match follows on its own tab-indented line, with CRLF line ends.
		s += "\r\nMatches:\r\n";
		for (ShapeCompare cp : matches) {
			s += "\t" + cp.toString() + "\r\n";
		}
		return s;
	}
	
	public float getOverallValue() {
		// Each term is weight × unmatched ratio × penalty for the count.
		float result = Conf.getF("OV_MISSING_MATCHES_LEN")*missingMatchesRelLength*
				getMissingValue(missingMatches, Conf.getF("OV_MISSING_MATCH_VALUE"), Conf.getF("OV_MISSING_MATCHES_FACTOR"));
		result += Conf.getF("OV_LEFT_MATCHES_LEN")*leftLinesRelLength*
				getMissingValue(leftLines, LEFT_MATCH_VALUE, Conf.getF("OV_LEFT_MATCHES_FACTOR"));
		result += Conf.getF("OV_INTERSECT_FACTOR")*intersectResult + 
				Conf.getF("OV_COMPARE_RESULT_FACTOR")*compareResult;
		
		// if we have two arcs as best matches it is probably their identity so increase their match value
		for (ShapeCompare match : matches) {
			// Subtracts 10 for each such pair, so several arc pairs add up.
			if (match.getDrawingShape() instanceof Arc && match.getCharShape() instanceof Arc) {
				result -= 10;
			}
		}
		// if there are no deficiency factors it is probably the same shape -> so increase this match value
		if (missingMatches == 0 && leftLines == 0) {
			result -= 10;
		}
		result += deviation*Conf.getF("OV_DEVIATION_FACTOR");
		
		return result+overallValueAddon;
	}
	
	public Sign getComparedSign() {
		return comparedSign;
	}
	
	public Sign getDrawing() {
		return drawing;
	}
	
	/**
	 * Sums firstValue·factor^i for i below missing. For example, 3 missing with first value 2 and
	 * factor 0.5 gives 2 + 1 + 0.5 = 3.5. A count of zero or less gives 0.
	 */
	public float getMissingValue(int missing, float firstValue, float factor) {
		float missed = 0f;
		float missingStep = firstValue;
		for (int i = 0; i < missing; i++) {
			missed += missingStep;
			missingStep *= factor;
		}
		return missed;
	}
	
	/**
	 * Collects compared-sign shapes that no pair has as its char shape; missingMatches is only the
	 * initial capacity.
	 */
	public List<ComparableShape> getMissingMatchesList() {
		List<ComparableShape> result = new ArrayList<ComparableShape>(missingMatches);
		for (ComparableShape shape : comparedSign.getShapeList()) {
			boolean found = false;
			for (ShapeCompare compare : matches) {
				if (compare.getCharShape().equals(shape)) {
					found = true;
					break;
				}
			}
			if (!found) {
				result.add(shape);
			}
		}
		return result;
	}

	public float getCompareResult() {
		return compareResult;
	}
	
	public List<ShapeCompare> getMatches() {
		return matches;
	}

	public int getMissingMatches() {
		return missingMatches;
	}

	public int getLeftLines() {
		return leftLines;
	}

	/**
	 * Returns the first pair whose drawing shape equals the argument or lists it among its
	 * sources; returns null if none does.
	 */
	public ShapeCompare findMatch(ComparableShape drawingShape) {
		for (ShapeCompare compare : getMatches()) {
			if (compare.getDrawingShape().equals(drawingShape)) {
				return compare;
			}
			ComparableShape[] sources = compare.getDrawingShape().getSource();
			if (sources != null) {
				for (ComparableShape s : sources) {
					if (s.equals(drawingShape)) {
						return compare;
					}
				}
			}
		}
		
		return null;
	}

	public void setOverallValueAddon(float overallValueAddon) {
		this.overallValueAddon = overallValueAddon;
	}
	
	public float getOverallValueAddon() {
		return overallValueAddon;
	}
	
}
