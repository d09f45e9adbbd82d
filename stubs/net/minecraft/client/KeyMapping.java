// Host stand-in.
package net.minecraft.client;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.*;
public class KeyMapping {
    public static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private final InputConstants.Key key;
    private int clickCount;
    /**
     * Name and category are dropped; the game keeps both.
     */
    public KeyMapping(String name, int keyCode, String category) { key = InputConstants.Type.KEYSYM.getOrCreate(keyCode); }
    public InputConstants.Key getKey() { return key; }
    public static void click(InputConstants.Key key) { MAP.computeIfPresent(key, (ignored, mapping) -> { mapping.clickCount++; return mapping; }); }
    public boolean consumeClick() { return clickCount > 0 && clickCount-- > 0; }
}
