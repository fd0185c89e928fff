// Stand-in for Minecraft's CommandBuildContext.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CommandBuildContext {
  private CommandBuildContext() {
  }

  public static CommandBuildContext simple(RegistryAccess registryAccess, FeatureFlagSet enabledFeatures) {
    // Ignores both arguments, unlike Minecraft's.
    return new CommandBuildContext();
  }
}
