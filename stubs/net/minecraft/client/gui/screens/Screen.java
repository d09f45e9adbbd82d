// Host stand-in.
package net.minecraft.client.gui.screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.*;
import net.minecraft.network.chat.Component;
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    protected Screen(Component title) { this.title = title; }
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; font = minecraft.font; this.width = width; this.height = height;
        init();
    }
    protected void init() {}
    public void added() {}
    public void removed() {}
    public void onClose() { minecraft.setScreen(null); }
    /**
     * Draws nothing here, where the game's screen draws its background and widgets.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) onClose();
        return keyCode == 256;
    }
}
