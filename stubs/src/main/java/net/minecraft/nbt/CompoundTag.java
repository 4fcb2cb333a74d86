package net.minecraft.nbt;

/** Stand-in for Minecraft's CompoundTag: the stored form of a chunk; the stand-in stores no contents. */
public class CompoundTag {
}
