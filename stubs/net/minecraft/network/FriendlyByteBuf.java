// Host stand-in.
package net.minecraft.network;
import io.netty.buffer.*;
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }
    public FriendlyByteBuf writeVarInt(int value) {
        for (; (value & -128) != 0; value >>>= 7) writeByte(value & 127 | 128);
        writeByte(value);
        return this;
    }
    public FriendlyByteBuf writeLongArray(long[] array) {
        writeVarInt(array.length);
        for (long value : array) writeLong(value);
        return this;
    }
}
