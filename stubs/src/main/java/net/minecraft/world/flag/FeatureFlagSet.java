// Stand-in for Minecraft's FeatureFlagSet; the stand-in server enables no features.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
