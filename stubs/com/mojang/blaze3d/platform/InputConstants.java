// Host stand-in.
package com.mojang.blaze3d.platform;
public class InputConstants {
    public enum Type {
        KEYSYM;
        /**
         * Makes a new key on each call; the game caches one per code.
         */
        public Key getOrCreate(int keyCode) { return new Key(this, keyCode); }
    }
    public record Key(Type type, int value) {}
}
