package uk.lansadex.cherrytree_idletextrpg;

/**
 * A profile avatar, with its name and image.
 */
public class AvatarItem {
    String name;
    int resource;

    public AvatarItem(String name, int resource) {
        this.name = name;
        this.resource = resource;
    }
}
