package uk.lansadex.cherrytree_idletextrpg;

/**
 * A profile badge: its icon, name, description and whether the player holds it.
 */
public class Badge {
    int icon;
    String name;
    String description;
    boolean unlocked = false;

    public Badge(int icon, String name, String description) {
        this.icon = icon;
        this.name = name;
        this.description = description;
    }
}
