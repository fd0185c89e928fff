// Stand-in for Minecraft's CommandBuildContext: what command builders may look up; the stand-in
// server has no registries.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CommandBuildContext {
  private CommandBuildContext() {
  }

  public static CommandBuildContext simple(RegistryAccess registryAccess, FeatureFlagSet enabledFeatures) {
    return new CommandBuildContext();
  }
}
