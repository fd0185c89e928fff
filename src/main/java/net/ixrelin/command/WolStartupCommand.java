/*
 * Registers a "/wol startup" command whose execution passes a fresh server-level command source to
 * Startup.run and returns its result. Both the "wol" literal and its "startup" child have their
 * own permission gate, so a player needs both permissions, with level 2 as the fallback. Sources
 * without an entity, such as the console, pass both gates.
 */
package net.ixrelin.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Objects;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.ixrelin.startup.Startup;

public class WolStartupCommand implements CommandRegisterer, Command<CommandSourceStack> {
  private static final String WOL_PERMISSION = "ixrelin.wol";
  private static final String WOL_STARTUP_PERMISSION = "ixrelin.wol.startup";

  private final Startup startup;

  public WolStartupCommand(Startup startup) {
    this.startup = Objects.requireNonNull(startup, "startup");
  }

  @Override
  public void register(
      CommandDispatcher<CommandSourceStack> dispatcher,
      CommandBuildContext registryAccess,
      Commands.CommandSelection environment) {
    dispatcher.register(Commands.literal("wol")
        .requires(source -> source.getEntity() == null
            || Permissions.check(source, WOL_PERMISSION, 2))
        .then(Commands.literal("startup")
            .requires(source -> source.getEntity() == null
                || Permissions.check(source, WOL_STARTUP_PERMISSION, 2))
            .executes(this)));
  }



  @Override
  public int run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
    // The source is rebuilt from the server rather than taken from the caller, so Startup runs
    // with the server's own source no matter who typed the command.
    CommandSourceStack source = context.getSource().getServer().createCommandSourceStack();
    return startup.run(source);
  }
}
