/*
 * Forwards LevelChunk events on server levels to ServerChunkRecorder: a load records the chunk, an
 * unload records it again if it is dirty, and a block change that replaced a state marks it dirty.
 * Chunks whose level is not a ServerLevel are ignored.
 */
package net.priridex.immersive_worldmap.mixin;

import net.priridex.immersive_worldmap.lod.ServerChunkRecorder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public class LevelChunkMixin {
    /**
     * Injected at TAIL, so the loaded flag is already updated when the recorder sees the chunk.
     */
    @Inject(method = "setLoaded", at = @At("TAIL"))
    private void onLoaded(boolean loaded, CallbackInfo ci) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (!(chunk.getLevel() instanceof ServerLevel level)) return;
        if (loaded) ServerChunkRecorder.record(chunk, level);
        else ServerChunkRecorder.unload(chunk, level);
    }

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void onBlockChanged(BlockPos pos, BlockState state, boolean isMoving, CallbackInfoReturnable<BlockState> cir) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        // A null return means setBlockState replaced no block, so nothing is marked.
        if (cir.getReturnValue() != null && chunk.getLevel() instanceof ServerLevel level) {
            ServerChunkRecorder.markDirty(chunk, level);
        }
    }
}
