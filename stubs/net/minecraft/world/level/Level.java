// Host stand-in.
package net.minecraft.world.level;
import net.minecraft.resources.*;
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }
    private static ResourceKey<Level> key(String name) { return new ResourceKey<>(ResourceLocation.withDefaultNamespace(name)); }
    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    /**
     * Always 24 sections starting at -4 here; the game derives both from the dimension type's
     * height.
     */
    public int getSectionsCount() { return 24; }
    public int getMinSection() { return -4; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
}
