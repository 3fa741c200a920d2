package eu.fenteno.mw.shapes.repo;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Shape;
import eu.fenteno.mw.shapes.Sign;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores {@link Sign} definitions. Entries from the main repository are keyed by char code, and
 * consist of one or more {@link Sign} instances.<br/>
 * This implementation reads its content from {@link Properties} data supplied as an
 * {@link InputStream}.
 */
public class SignRepo {

    private class CategorizedSign implements Comparable<CategorizedSign> {
        Sign sign;
        SignCategory category;
        int idx;

        CategorizedSign(Sign sign, SignCategory category, int idx) {
            this.sign = sign;
            this.category = category;
            this.idx = idx;
        }

        @Override
        public int compareTo(CategorizedSign another) {
            // Encodes category then index as one number, so the order holds while idx stays within
            // 0..99. Main idx 2 gives 102 and Simple idx 5 gives 5, which puts every Simple sign
            // before every Main sign of the same char.
            return category.ordinal() * 100 + idx
                    - another.category.ordinal() * 100 - another.idx;
        }
    }

    public static enum SignCategory {
        Simple,
        Main
    }

    private static final String TAG = "CharRepo";
    private static SignRepo instance;

    private Map<Integer, List<CategorizedSign>> repo = new HashMap<>();
    private List<List<Sign>> groups = new ArrayList<>();

    private Sign[] cachedSignList;

    protected SignRepo() {
    }

    /**
     * Returns the current instance of this class. Fails if not initialized yet - use
     * {@link #isInitialized()} to check.
     */
    public static SignRepo getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SignRepo is not initialized!");
        }
        return instance;
    }

    /**
     * Returns {@code true} if this singleton is initialized already.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Returns an initialized instance of this class. Subsequent calls to this method do not
     * initialize the repo again.
     */
    public static SignRepo getInstance(InputStream properties) {
        // Once an instance exists the stream is not read at all.
        if (instance == null) {
            instance = new SignRepo();
            instance.loadFromProperties(properties);
        }
        return instance;
    }

    /**
     * Sets or overwrites this instance.
     */
    public static void setInstance(SignRepo repo) {
        // Passing null makes isInitialized() return false again.
        SignRepo.instance = repo;
    }

    /**
     * Returns an initialized instance of this class. If it is already initialized, does nothing
     * unless {@code reload = true} in which case the properties are loaded again into the instance.
     */
    public static SignRepo getInstance(InputStream properties, boolean reload) {
        if (instance == null) {
            instance = new SignRepo();
            instance.loadFromProperties(properties);
        } else if (reload) {
            // Loads into the existing instance, in place of the signs, groups and cached list.
            instance.repo.clear();
            instance.groups.clear();
            instance.cachedSignList = null;
            instance.loadFromProperties(properties);
        }
        return instance;
    }

    public Sign getCharShapes(int charCode) {
        List<Sign> result = getSignsForCategory(charCode, SignCategory.Main);
        // The list is sorted, so this is the lowest-indexed Main sign, or null when the char has
        // none.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns all {@link Sign}s having the given {@link SignCategory} for the
     * given charCode. If category is {@code null} all signs are returned. The signs are returned
     * ordered by category and category index.
     */
    public List<Sign> getSignsForCategory(int charCode, SignCategory category) {
        return getSignsForCategory(charCode, category, false);
    }

    /**
     * Returns all {@link Sign}s having the given {@link SignCategory} for the
     * given charCode. If category is {@code null} all signs are returned. The signs are returned
     * ordered by category and category index.
     * <p/>
     * If {@code singleMatchPerCode == true}, only the first matching Sign is
     * returned.
     */
    public List<Sign> getSignsForCategory(int charCode, SignCategory category,
                                                 boolean singleMatchPerCode) {
        List<Sign> result = new ArrayList<>();
        // Unknown char codes give an empty list, never null.
        List<CategorizedSign> signs = repo.get(charCode);
        if (signs != null) {
            for (CategorizedSign s : signs) {
                if (category != null && s.category != category)
                    continue;
                result.add(s.sign);
                // Stops at the first sign passing the category filter, which is the lowest in
                // category/index order.
                if (singleMatchPerCode)
                    return result;
            }
        }
        return result;
    }

    /**
     * Scans the repo for the given {@code id} and returns the associated {@link Sign}.
     * Returns {@code null} if no {@link Sign} with such an id can be found.
     */
    public Sign getSignById(String id) {
        // Linear scan over every char. Because ids are unique per load, the first hit is the only
        // one.
        Set<Integer> keySet = repo.keySet();
        for (Integer charcode : keySet) {
            List<CategorizedSign> signs = repo.get(charcode);
            for (CategorizedSign categorizedSign : signs) {
                if (categorizedSign.sign.getId().equals(id))
                    return categorizedSign.sign;
            }
        }
        return null;
    }

    /**
     * Returns the first {@link SignCategory#Main} sign of each char in the repo, sorted by char
     * code.
     */
    public Sign[] getAllCharShapes() {
        return getAllCharShapes(null);
    }

    /**
     * Returns the first {@link SignCategory#Main} {@link Sign} of each char in the repo, sorted by
     * char code. Entries are {@code null} for chars without a matching {@link Sign}.
     *
     * @param withArcs if not {@code null}, only the appropriate {@link Sign}s are returned. If
     *                 {@code withArcs == true} only {@link Sign}s having {@link Arc}s are returned and
     *                 vice versa. The result is then cached and returned by later non-{@code null}
     *                 calls.
     */
    public Sign[] getAllCharShapes(Boolean withArcs) {
        // A null argument always rebuilds and never touches the cache. Any non-null argument
        // reuses the cached array once one exists, whether the cached array was built for true or
        // for false.
        if (cachedSignList == null || withArcs == null) {
            Sign[] signs = new Sign[repo.size()];
            ArrayList<Integer> allKeys = new ArrayList<>(repo.keySet());
            Collections.sort(allKeys);
            Iterator<Integer> keys = allKeys.iterator();
            // Slot i belongs to the i-th smallest char code, so the array length equals the number
            // of chars and slots stay null where nothing matches.
            for (int i = 0; keys.hasNext(); ++i) {
                List<CategorizedSign> list = repo.get(keys.next());
                for (CategorizedSign cs : list) {
                    if (cs.category == SignCategory.Main
                            && (withArcs == null || cs.sign.hasArc() == withArcs)) {
                        signs[i] = cs.sign;
                        break;
                    }
                }
            }
            if (withArcs == null)
                return signs;
            cachedSignList = signs;
        }
        return cachedSignList;
    }

    /**
     * Returns all the {@link SignCategory#Simple} {@link Sign}s of each char in the
     * repo. For each char if at least a {@link SignCategory#Simple} sign is found they are returned.
     * Otherwise the {@link SignCategory#Main} signs are passed to the array.
     */
    public Sign[] getAllSignsSimple() {
        // Keys are not sorted here, so the result follows the map's iteration order, unlike
        // getAllCharShapes.
        Iterator<Integer> allKeys = new ArrayList<>(repo.keySet()).iterator();
        List<Sign> resultList = new ArrayList<>();
        for (int i = 0; allKeys.hasNext(); ++i) {
            List<CategorizedSign> list = repo.get(allKeys.next());
            List<Sign> simpledSigns = new ArrayList<>();
            List<Sign> mainSigns = new ArrayList<>();
            for (CategorizedSign cs : list) {
                if (cs.category == SignCategory.Simple) {
                    simpledSigns.add(cs.sign);
                } else if (cs.category == SignCategory.Main) {
                    mainSigns.add(cs.sign);
                }
            }
            if (!simpledSigns.isEmpty()) {
                resultList.addAll(simpledSigns);
            } else {
                resultList.addAll(mainSigns);
            }
        }
        return resultList.toArray(new Sign[resultList.size()]);
    }

    /**
     * Returns the first {@link SignCategory#Main} {@link Sign} of each char in the
     * repo that has one.
     */
    public Sign[] getAllSignsMain() {
        // As in getAllSignsSimple, the order follows map iteration, and chars without a Main sign
        // add nothing to the result.
        Iterator<Integer> allKeys = new ArrayList<>(repo.keySet()).iterator();
        List<Sign> resultList = new ArrayList<>();
        for (int i = 0; allKeys.hasNext(); ++i) {
            List<CategorizedSign> list = repo.get(allKeys.next());
            for (CategorizedSign cs : list) {
                if (cs.category == SignCategory.Main) {
                    resultList.add(cs.sign);
                    break;
                }
            }
        }
        return resultList.toArray(new Sign[resultList.size()]);
    }

    /**
     * Splits the given {@code text} in chars and puts the relative {@link Sign} to
     * the returned list. If a character could not be found, {@code null} is added to the list.
     */
    public List<Sign> getMainSignsForText(String text) {
        List<Sign> result = new ArrayList<>();
        // Each UTF-16 unit is looked up separately, so the result always has text.length()
        // entries, with null where no Main sign exists.
        for (int i = 0; i < text.length(); ++i) {
            List<Sign> signs = getSignsForCategory(text.charAt(i),
                    SignCategory.Main);
            if (!signs.isEmpty())
                result.add(signs.get(0));
            else
                result.add(null);
        }
        return result;
    }

    /**
     * Loads a set of {@link Sign}s from the given {@code properties}. {@link Sign}s
     * are serialized into a properties file according to the following structure:
     * <p/>
     * Each {@link Sign} key starts with "ch.{char_code}" and may carry a category. One of
     * the following:
     * <p/>
     * <pre>
     *   ch.97
     *   ch.97.0
     *   ch.97.s0
     * </pre>
     * <p/>
     * The last two forms are made up of 3 parts: prefix, char code and category index. An index
     * prefixed with "s" marks a {@link SignCategory#Simple} sign, otherwise the sign is
     * {@link SignCategory#Main}. The key without the "ch." prefix is the {@link Sign} id. Keys whose
     * numbers can't be parsed are skipped.
     * <p/>
     * The value is a space-separated list of shapes. A line starts with "L" and holds two
     * square-bracketed points, each with {@code x} and {@code y} coordinates comma-separated. An arc
     * is serialized as:
     * <p/>
     * <pre>
     *   A[left,top,right,bottom;startAngle,sweepAngle]
     * </pre>
     * <p/>
     * Shapes enclosed in parentheses form a single composite shape; any other shape forms a
     * composite of its own.
     * <p/>
     * {@link Sign}s can be grouped and organized as follows:
     * <p/>
     * <pre>
     *   group.0=id1,id2,id3
     *   ...
     *   group.5=id4
     * </pre>
     * <p/>
     * where {@code group.*}'s suffix is the group name (groups are sorted by it) and the value is a
     * comma-separated list of {@link Sign} ids.
     */
    public void loadFromProperties(InputStream is) {
        final Properties properties = new Properties();
        try {
            properties.load(is);
            Enumeration<Object> keys = properties.keys();
            while (keys.hasMoreElements()) {
                String propName = (String) keys.nextElement();
                if (propName.startsWith("ch.")) {
                    try {
                        String[] tokens = propName.split("\\.");
                        int charNumber = Integer.parseInt(tokens[1]);
                        // The id is the key without "ch.". For "ch.97.s0" the id is "97.s0", the
                        // char code is 97, the category is Simple and idx is 0. Property keys are
                        // unique, so ids are unique within one load.
                        Sign sign = new Sign(propName.substring(tokens[0].length() + 1));
                        sign.setCharCode(charNumber);
                        // Put the sign in the repo handling also the category
                        List<CategorizedSign> list = repo.get(charNumber);
                        // Keys with only a char code ("ch.97") default to Main with index 0.
                        SignCategory category = SignCategory.Main;
                        if (list == null) {
                            list = new ArrayList<>();
                            repo.put(charNumber, list);
                        }
                        int idx = 0;
                        if (tokens.length > 2) {
                            if (tokens[2].startsWith("s")) {
                                category = SignCategory.Simple;
                                idx = Integer.parseInt(tokens[2].substring(1));
                            } else {
                                idx = Integer.parseInt(tokens[2]);
                            }
                        }
                        // The sign is registered before its shapes are parsed. The repo holds the
                        // same Sign object, so the shapes added below end up in the repo too.
                        list.add(new CategorizedSign(sign, category, idx));
                        // Re-sorting after every insert keeps each per-char list in category/index
                        // order, so lookups that take the first match get the Simple sign or the
                        // lowest-indexed Main sign.
                        Collections.sort(list);
                        // Now handle the shapes
                        String propValue = properties.getProperty(propName);
                        String[] shapeTokens = propValue.split(" ");
                        CompositeShape compositeShape = null;
                        boolean lastInComposite = false;
                        // A token starting with "(" opens a composite and one ending with ")"
                        // closes it. An unclosed composite is closed at the last token.
                        // "(L[0,0],[1,1] L[1,1],[2,0]) L[0,0],[2,0]" yields two composites: the
                        // first holds two lines, the second one line.
                        for (int i = 0; i < shapeTokens.length; ++i) {
                            String shapeToken = shapeTokens[i];
                            if (shapeToken.startsWith("(")) {
                                compositeShape = new CompositeShape();
                                shapeToken = shapeToken.substring(1);
                            }
                            if (shapeToken.endsWith(")")) {
                                shapeToken = shapeToken.substring(0, shapeToken.length() - 1);
                                lastInComposite = true;
                            }
                            Shape parsedShape = parseShape(shapeToken.trim());
                            if (compositeShape != null) {
                                compositeShape.addShape(parsedShape);
                                if (lastInComposite || i == shapeTokens.length - 1) {
                                    sign.addShape(compositeShape);
                                    compositeShape = null;
                                    lastInComposite = false;
                                }
                            } else {
                                // Shapes outside parentheses are each wrapped in their own
                                // composite, so the sign only ever holds CompositeShapes.
                                sign.addShape(new CompositeShape(parsedShape));
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // Load groups
            keys = properties.keys();
            List<String> allGroupNames = new ArrayList<>();
            while (keys.hasMoreElements()) {
                String propName = (String) keys.nextElement();
                if (propName.startsWith("group.")) {
                    String groupName = propName.substring("group.".length());
                    allGroupNames.add(groupName);
                }
            }
            // Group names sort as strings, so "group.10" comes before "group.2".
            Collections.sort(allGroupNames);
            for (String groupName : allGroupNames) {
                String[] tokens = ((String) properties.get("group." + groupName))
                        .split(",");
                List<Sign> signs = new ArrayList<>(tokens.length);
                for (String s : tokens) {
                    // Ids with no matching sign are dropped. A group whose ids all miss is still
                    // added, as an empty list.
                    Sign sign = getSignById(s.trim());
                    if (sign != null) {
                        signs.add(sign);
                    }
                }
                groups.add(signs);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns the total number of chars stored in this repo.
     */
    public int getTotalCharCount() {
        return repo.size();
    }

    /**
     * Returns the groups of chars configured, if any.
     */
    public List<List<Sign>> getGroups() {
        return groups;
    }

    /**
     * Parses the given {@code serialized} Shape and returns an instance of the relative
     * {@link Shape} subclass.<br/>
     * Only {@link Line}s ("L") and {@link Arc}s ("A") are supported.
     */
    private Shape parseShape(String serialized) {
        serialized = serialized.trim();
        // Only the first character selects the parser. Anything other than "L" or "A" is rejected.
        String lineType = serialized.substring(0, 1);
        if (lineType.equals("L")) {
            return parseLine(serialized);
        } else if (lineType.equals("A")) {
            return parseArc(serialized);
        }
        throw new IllegalArgumentException("Can't handle shape of this type: "
                + serialized);
    }

    /**
     * Pattern for line serialized points.
     */
    private static final Pattern lineSerializerPattern = Pattern
            .compile("\\[([0-9]*\\.?[0-9]*),([0-9]*\\.?[0-9]*)\\]");

    /**
     * Parses the serialized {@link Line} and returns an instance of it
     */
    private Line parseLine(String serialized) {
        Matcher matcher = lineSerializerPattern.matcher(serialized);
        List<PointF> points = new ArrayList<>();
        if (matcher.find()) {
            do {
                points.add(new PointF(Float.valueOf(matcher.group(1)),
                        Float.valueOf(matcher.group(2))));
            } while (matcher.find());
            // Exactly two bracketed points are required. Three or more points also fail.
            if (points.size() != 2) {
                throw new IllegalArgumentException(
                        "Only 2 points are supported: " + points.size());
            }
        } else {
            throw new IllegalArgumentException("Not a line: " + serialized);
        }
        return new Line(points.get(0), points.get(1));
    }

    /**
     * Pattern for an {@link Arc} serialized as follows:
     * <pre>
     *   A[left,top,right,bottom;startAngle,sweepAngle]
     * </pre>
     */
    private static final Pattern arcSerializerPattern = Pattern
            .compile("A\\[(-?[0-9]*\\.?[0-9]+),(-?[0-9]*\\.?[0-9]+),([0-9]*\\.?[0-9]+),([0-9]*\\.?[0-9]+);([0-9]*\\.?[0-9]+),(-?[0-9]*\\.?[0-9]+)\\]");

    /**
     * Parses the serialized {@link Arc} and returns an instance of it
     */
    private Arc parseArc(String serialized) {
        Matcher matcher = arcSerializerPattern.matcher(serialized);
        // matches() requires the whole token to fit the pattern, unlike the find() loop used for
        // lines.
        if (matcher.matches()) {
            RectF bounds = new RectF(Float.valueOf(matcher.group(1)),
                    Float.valueOf(matcher.group(2)),
                    Float.valueOf(matcher.group(3)),
                    Float.valueOf(matcher.group(4)));
            // Groups 5 and 6 are the start and sweep angles. The bounds are built from left, top,
            // right, bottom in that order.
            return new Arc(Float.valueOf(matcher.group(5)), Float.valueOf(matcher.group(6)),
                    bounds);
        } else {
            throw new IllegalArgumentException("Not an arc: " + serialized);
        }
    }

}
