// Stand-in for Minecraft's ChunkPos: the 16 x 16 column a block lies in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(BlockPos pos) {
        this.f_45578_ = pos.getX() >> 4;
        this.f_45579_ = pos.getZ() >> 4;
    }
}
