// Host stand-in.
package net.minecraft.client.gui;
import java.util.*;
public class GuiGraphics {
    /** Host hook: the text drawn. */
    public final List<String> drawnText = new ArrayList<>();
    public int drawString(Font font, String text, int x, int y, int color) { drawnText.add(text); return x + text.length() * 6; }
}
