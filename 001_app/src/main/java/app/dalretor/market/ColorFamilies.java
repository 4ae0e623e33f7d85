/*
 * Groups dye-colored item ids into families. A static initializer builds an insertion-ordered map
 * of each family's 16 color variants once, familyOf classifies an id by its suffix, and members
 * returns a family's list of ids, or an empty list for an unknown family.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Color-variant item families (wool, carpet, terracotta, concrete, stained glass) over the 16 dye colors. */
public final class ColorFamilies {
    private static final Map<String, List<String>> FAM = new LinkedHashMap<>();

    static {
        String[] colors = {"white","orange","magenta","light_blue","yellow","lime","pink","gray","light_gray","cyan","purple","blue","brown","green","red","black"};
        put("wool", colors, "_wool");
        put("carpet", colors, "_carpet");
        put("terracotta", colors, "_terracotta");
        put("concrete", colors, "_concrete");
        List<String> glass = new ArrayList<>();
        for (String c : colors) glass.add(c + "_stained_glass");
        FAM.put("glass", glass);
    }

    /**
     * Builds one family list from the color order. Terracotta also gets the plain "terracotta" id
     * appended, so its list has 17 entries.
     */
    private static void put(String fam, String[] colors, String suffix) {
        List<String> list = new ArrayList<>();
        for (String c : colors) list.add(c + suffix);
        if (fam.equals("terracotta")) list.add("terracotta");
        FAM.put(fam, list);
    }

    private ColorFamilies() {}

    public static String familyOf(String itemId) {
        if (itemId == null) return null;
        if (itemId.endsWith("_wool")) return "wool";
        if (itemId.endsWith("_carpet")) return "carpet";
        if (itemId.endsWith("_terracotta") || itemId.equals("terracotta")) return "terracotta";
        if (itemId.endsWith("_concrete") && !itemId.contains("powder")) return "concrete";
        // Panes are excluded, so "red_stained_glass_pane" returns null even though it contains
        // "stained_glass".
        if (itemId.contains("stained_glass") && !itemId.contains("pane")) return "glass";
        return null;
    }

    /**
     * The returned list for a known family is the map's own ArrayList.
     */
    public static java.util.List<String> members(String family) {
        return FAM.getOrDefault(family, java.util.List.of());
    }
}
