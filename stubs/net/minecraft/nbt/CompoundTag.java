// Host stand-in.
package net.minecraft.nbt;
import java.util.*;
public class CompoundTag implements Tag {
    private final Map<String, Object> tags = new HashMap<>();
    public byte getId() { return TAG_COMPOUND; }
    public void put(String key, Tag tag) { tags.put(key, tag); }
    public void putString(String key, String value) { tags.put(key, value); }
    public void putByte(String key, byte value) { tags.put(key, value); }
    public void putLongArray(String key, long[] value) { tags.put(key, value); }
    public String getString(String key) { return (String) tags.getOrDefault(key, ""); }
    public byte getByte(String key) { return (Byte) tags.getOrDefault(key, (byte) 0); }
    public long[] getLongArray(String key) { return (long[]) tags.getOrDefault(key, new long[0]); }
    public CompoundTag getCompound(String key) { return (CompoundTag) tags.getOrDefault(key, new CompoundTag()); }
    public ListTag getList(String key, int type) { return (ListTag) tags.getOrDefault(key, new ListTag()); }
    /**
     * Strings, bytes and long arrays are stored raw rather than as tags, so contains never matches
     * them, unlike the game.
     */
    public boolean contains(String key, int type) { return tags.get(key) instanceof Tag tag && tag.getId() == type; }
}
