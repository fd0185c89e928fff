package net.ixrelin.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Adds its commands to each newly built command dispatcher.
 */
public interface CommandRegisterer {
  void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
      Commands.CommandSelection environment);
}
