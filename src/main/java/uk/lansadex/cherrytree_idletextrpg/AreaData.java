/*
 * Reads two parallel resource arrays once and maps each area name to its monster count, for
 * lookups by area name.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The battle areas' data: how many monsters each area holds (res/values/game_data.xml).
 */
public class AreaData {

    Map<String, Integer> areaMonsterCounts = new HashMap<>();

    public AreaData(Resources resources) {
        String[] areas = resources.getStringArray(R.array.areas);
        int[] counts = resources.getIntArray(R.array.area_monster_counts);
        // Entries pair by index, so counts needs at least areas.length entries, and a repeated
        // area name keeps its later count.
        for (int i = 0; i < areas.length; i++) {
            areaMonsterCounts.put(areas[i], counts[i]);
        }
    }
}
