/*
 * Draws the inventory into a LinearLayout as one text row per item, each tagged with the item's
 * name so that a single row can be found and updated later.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * The inventory that the game shows: one line per item owned, with its count.
 */
public class InventoryAdapter {

    private final MainActivity activity;
    private final LinearLayout list;

    public InventoryAdapter(MainActivity activity, LinearLayout list) {
        this.activity = activity;
        this.list = list;
    }

    public void refreshItem(String name) {
        TextView row = list.findViewWithTag(name);
        // A name with no row yet, such as a newly gained item, rebuilds the whole list.
        if (row == null) {
            refreshAll();
        } else {
            row.setText(name + " x" + MainActivity.formatNumber(activity.getOwnedCount(name)));
        }
    }

    public void refreshAll() {
        list.removeAllViews();
        // Rows follow the inventory map's insertion order.
        for (Map.Entry<String, Long> item : activity.inventory.entrySet()) {
            TextView row = new TextView(activity);
            row.setTag(item.getKey());
            row.setTextColor(activity.defaultTextColour);
            row.setCompoundDrawablesWithIntrinsicBounds(activity.getItemIcon(item.getKey()), 0, 0, 0);
            row.setText(item.getKey() + " x" + MainActivity.formatNumber(item.getValue()));
            list.addView(row);
        }
    }
}
