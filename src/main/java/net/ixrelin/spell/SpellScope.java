package net.ixrelin.spell;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;

/**
 * What a running spell belongs to: the command source that cast it.
 */
public class SpellScope {
  private final CommandSourceStack commandSource;

  public SpellScope(CommandSourceStack commandSource) {
    this.commandSource = Objects.requireNonNull(commandSource, "commandSource");
  }

  public CommandSourceStack getCommandSource() {
    return commandSource;
  }
}
