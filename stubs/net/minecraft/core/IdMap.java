// Host stand-in.
package net.minecraft.core;
public interface IdMap<T> {
    int getId(T value);
    T byId(int id);
}
