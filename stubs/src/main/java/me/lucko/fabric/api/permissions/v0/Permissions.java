// Stand-in for fabric-permissions-api's Permissions, as the real one with no permission provider.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.commands.CommandSourceStack;

public final class Permissions {
  private Permissions() {
  }

  /** With no provider, the source's permission level decides. */
  public static boolean check(CommandSourceStack source, String permission, int defaultRequiredLevel) {
    return source.hasPermission(defaultRequiredLevel);
  }
}
