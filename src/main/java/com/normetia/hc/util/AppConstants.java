/*
 * Holds app-wide settings in public static fields that a static initializer fills once, when the
 * class is first used. The key arrays list each item in the same order as the index maps in
 * ResourceMaps. For example, "fitness" sits at position 3 here and maps to 3 there. The fields are
 * not final, so any code can reassign them.
 */
package com.normetia.hc.util;

public class AppConstants {
    public static String fontName;
    public static int vendorId ;
    public static int productId;
    public static boolean debug;
    public static String resourceType ;
    public static String[] allCategories ;
    public static String[] categoriesWithoutBeauty ;
    public static String[] favoriteCategories ;
    public static String[] bodyParts ;
    public static String[] beautyItems ;
    public static String[] slimmingItems ;
    public static String[] fitnessParts ;

    static {
        fontName = "condensed-regular";
        resourceType = "drawable";
        vendorId = 0x0c45;
        productId = 0xff01;
        allCategories = new String[]{"relax", "beauty", "body_shaping", "fitness", "favorite", "scene"};
        // Same as allCategories with "beauty" removed, so the positions after "relax" are shifted
        // down by one.
        categoriesWithoutBeauty = new String[] { "relax", "body_shaping", "fitness", "favorite", "scene" };
        // Only includes keys that also appear in allCategories.
        favoriteCategories = new String[]{ "relax", "favorite", "scene" };
        bodyParts = new String[]{ "shoulder", "back", "waist", "upper_limb", "lower_limb" };
        beautyItems = new String[]{ "rejuvenation", "v_lift", "mask" };
        slimmingItems = new String[] { "s_shape", "slim", "firming", "sexy_legs", "booty", "deep_v" };
        fitnessParts = new String[]{ "chest", "back", "abdomen", "arm","thigh","lower_leg" };
        debug = false;
    }

}
