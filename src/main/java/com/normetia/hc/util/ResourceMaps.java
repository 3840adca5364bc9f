/*
 * Builds new lookup tables on every call. Each table maps item keys to list positions or to
 * resource-name strings for categories, relax body parts, beauty items, slimming items and fitness
 * parts. A SparseArray maps scene numbers to scene resource names. The maps are raw, so callers
 * must cast values: Integer for the index maps and String for the resource maps. Each call
 * allocates a fresh map, so changing a returned map does not affect later callers.
 */
package com.normetia.hc.util;

import android.util.SparseArray;

import java.util.HashMap;

public class ResourceMaps {

    /**
     * Each position matches the key's place in AppConstants.allCategories, for example "scene" at
     * 5. A key not listed here returns null from get.
     */
    public static HashMap getCategoryIndexes() {
        HashMap hashMap = new HashMap();
        hashMap.put("relax", 0);
        hashMap.put("beauty", 1);
        hashMap.put("body_shaping", 2);
        hashMap.put("fitness", 3);
        hashMap.put("favorite", 4);
        hashMap.put("scene", 5);

        return hashMap;
    }

    /**
     * Values are plain name strings, not resource ids, so callers must resolve them themselves.
     */
    public static HashMap getCategoryResources() {
        HashMap hashMap = new HashMap();
        hashMap.put("relax", "main_relax");
        hashMap.put("beauty", "main_beauty");
        hashMap.put("body_shaping", "main_bodyshaping");
        hashMap.put("fitness", "main_fitness");
        hashMap.put("favorite", "main_favorite");
        hashMap.put("scene", "main_scene");

        return hashMap;
    }

    /**
     * Positions follow AppConstants.bodyParts, so "upper_limb" maps to 3.
     */
    public static HashMap getBodyPartIndexes() {
        HashMap hashMap = new HashMap();
        hashMap.put("shoulder", 0);
        // "back" is also a key in the fitness maps, so the caller picks the map by section. The
        // key alone does not say which section it comes from.
        hashMap.put("back", 1);
        hashMap.put("waist", 2);
        hashMap.put("upper_limb", 3);
        hashMap.put("lower_limb", 4);

        return hashMap;
    }

    public static HashMap getBodyPartResources() {
        HashMap hashMap = new HashMap();
        hashMap.put("shoulder", "relax_shoulder");
        hashMap.put("back", "relax_back");
        hashMap.put("waist", "relax_waist");
        hashMap.put("upper_limb", "relax_upperlimb");
        hashMap.put("lower_limb", "relax_lowerlimb");

        return hashMap;
    }

    /**
     * Positions follow AppConstants.beautyItems, so "mask" maps to 2.
     */
    public static HashMap getBeautyIndexes() {
        HashMap hashMap = new HashMap();
        hashMap.put("rejuvenation", 0);
        hashMap.put("v_lift", 1);
        hashMap.put("mask", 2);

        return hashMap;
    }

    public static HashMap getBeautyResources() {
        HashMap hashMap = new HashMap();
        hashMap.put("rejuvenation", "beauty_rejuvenation");
        hashMap.put("v_lift", "beauty_vlift");
        hashMap.put("mask", "beauty_mask");

        return hashMap;
    }

    /**
     * Positions follow AppConstants.slimmingItems, so "booty" maps to 4.
     */
    public static HashMap getSlimIndexes() {
        HashMap hashMap = new HashMap();
        hashMap.put("s_shape", 0);
        hashMap.put("slim", 1);
        hashMap.put("firming", 2);
        hashMap.put("sexy_legs", 3);
        hashMap.put("booty", 4);
        hashMap.put("deep_v", 5);

        return hashMap;
    }

    /**
     * Entries are added in a different order than the index map. A HashMap does not keep insertion
     * order, so this has no effect on lookups or iteration.
     */
    public static HashMap getSlimResources() {
        HashMap hashMap = new HashMap();
        hashMap.put("deep_v", "bs_deepv");
        hashMap.put("slim", "bs_slim");
        hashMap.put("s_shape", "bs_sshape");
        hashMap.put("firming", "bs_firming");
        hashMap.put("booty", "bs_booty");
        hashMap.put("sexy_legs", "bs_sexylegs");

        return hashMap;
    }

    /**
     * Positions follow AppConstants.fitnessParts, so "lower_leg" maps to 5.
     */
    public static HashMap getFitnessIndexes() {
        HashMap hashMap = new HashMap();
        hashMap.put("chest", 0);
        hashMap.put("back", 1);
        hashMap.put("abdomen", 2);
        hashMap.put("arm", 3);
        hashMap.put("thigh", 4);
        hashMap.put("lower_leg", 5);

        return hashMap;
    }

    public static HashMap getFitnessResources() {
        HashMap hashMap = new HashMap();
        hashMap.put("chest", "fitness_chest");
        hashMap.put("back", "fitness_back");
        hashMap.put("abdomen", "fitness_abdomen");
        hashMap.put("arm", "fitness_arm");
        hashMap.put("thigh", "fitness_thigh");
        hashMap.put("lower_leg", "fitness_lowerleg");

        return hashMap;
    }

    /**
     * Keys start at 1, so get(0) returns null. SparseArray stores int keys without boxing them.
     */
    public static SparseArray getSceneResources() {
        SparseArray sparseArray = new SparseArray();
        sparseArray.put(1, "scene_after_work");
        sparseArray.put(2, "scene_after_waist");
        sparseArray.put(3, "scene_after_thigh");
        sparseArray.put(4, "scene_lower_limb_relax");

        return sparseArray;
    }
}
