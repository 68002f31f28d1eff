package uk.lansadex.cherrytree_idletextrpg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The profile avatars; a player's avatars are kept as indexes into avatarList.
 */
public class AvatarManager {

    List<AvatarItem> avatarList = new ArrayList<>(Arrays.asList(
            new AvatarItem("Adventurer", R.drawable.avatar_adventurer),
            new AvatarItem("Knight", R.drawable.avatar_knight),
            new AvatarItem("Wizard", R.drawable.avatar_wizard)));

    public AvatarItem getAvatar(String name) {
        for (AvatarItem avatar : avatarList) {
            if (avatar.name.equals(name)) {
                return avatar;
            }
        }
        return null;
    }

    /** An unknown index shows the first avatar. */
    public int getAvatarResource(int index) {
        return avatarList.get(index >= 0 && index < avatarList.size() ? index : 0).resource;
    }
}
