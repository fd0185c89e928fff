// Stand-in for Minecraft's WorldData.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;

public interface WorldData {
  FeatureFlagSet enabledFeatures();
}
