// Host stand-in.
package net.minecraft.nbt;
import java.util.*;
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() { return 9; }
    /**
     * Throws on a bad index or non-compound entry, where the game returns an empty tag.
     */
    public CompoundTag getCompound(int index) { return (CompoundTag) get(index); }
}
