package eu.fenteno.mw.analyze;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the shape analysis. Units: angles and shape scores in degrees, lengths in units
 * of the 1 x 2 sign box, overall values on the scale of CompletedSign.NOTE_BORDERS.
 */
public class Conf {
	private static final Map<String, Float> values = new HashMap<String, Float>();

	static {
		// splitting strokes into pieces
		values.put("MIN_NOTABLE_ANGLE", 35f);
		values.put("MIN_NOTABLE_SEG_LENGTH_LOW", 0.1f);
		values.put("MAX_CARLIC_SIZE", 0.1f);
		// scores of one shape against another
		values.put("SAME_SHAPE_MAX", 45f);
		values.put("MAX_GROUP_COMPARE_LIMIT", 45f);
		values.put("OV_MISSING_MATCH_VALUE", 60f);
		values.put("OV_LEFT_MATCH_VALUE", 60f);
		// overall value of a drawing against a sign
		values.put("OVERALL_COMPARE_LIMIT", 300f);
		values.put("OV_MISSING_MATCHES_LEN", 2f);
		values.put("OV_MISSING_MATCHES_FACTOR", 0.5f);
		values.put("OV_LEFT_MATCHES_LEN", 2f);
		values.put("OV_LEFT_MATCHES_FACTOR", 0.5f);
		values.put("OV_INTERSECT_FACTOR", 1f);
		values.put("OV_COMPARE_RESULT_FACTOR", 1f);
		values.put("OV_DEVIATION_FACTOR", 100f);
		values.put("MIN_TAIL_LENGTH_TO_IGNORE", 0.2f);
		values.put("INTERSECTION_MISSING_DISTANCE", 30f);
		values.put("INTERSECTION_MAX_DISTANCE", 100f);
		// completing a drawing
		values.put("MAX_DST_EXP_REAL_INTERSECTION", 0.2f);
		values.put("MIN_CURRENT_CONTINUATION", 0.1f);
		values.put("MAX_ADJUSTABLE_DISTANCE", 0.2f);
		values.put("FIRST_MATCH_MAX_PERCENT", 0.5f);
		values.put("MAX_SAME_X_OR_Y_DRAWN_ENDPOINT", 0.1f);
		values.put("MIN_EXISTING_SHAPE_CONTINUATION", 0.1f);
	}

	public static float getF(String key) {
		Float value = values.get(key);
		if (value == null)
			throw new IllegalArgumentException("Unknown setting: " + key);
		return value;
	}
}
