// Stand-in for Minecraft's RegistryAccess; the stand-in server has no registries.
package net.minecraft.core;

public interface RegistryAccess {
}
