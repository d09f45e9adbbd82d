// Host stand-in.
package net.minecraft.world.level.dimension;
import java.nio.file.*;
import net.minecraft.resources.*;
import net.minecraft.world.level.*;
public class DimensionType {
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        // Other dimensions share DIM1; the game gives them dimensions/ paths.
        return dimension.equals(Level.OVERWORLD) ? worldFolder : worldFolder.resolve(dimension.equals(Level.NETHER) ? "DIM-1" : "DIM1");
    }
}
