// Stand-in for Minecraft's Commands; as with Fabric's API, building one fires command registration.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
  public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

  private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

  public Commands(CommandSelection selection, CommandBuildContext context) {
    // Only /reload is registered here, out of Minecraft's built-in commands.
    dispatcher.register(literal("reload").requires(source -> source.hasPermission(2)).executes(ctx -> {
      ctx.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
      ctx.getSource().getServer().reloadResources();
      return 1;
    }));
    CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
  }

  public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
    return LiteralArgumentBuilder.literal(name);
  }

  public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
    return RequiredArgumentBuilder.argument(name, type);
  }

  public CommandDispatcher<CommandSourceStack> getDispatcher() {
    return dispatcher;
  }

  /** Sends the command tree to the player's client; the stand-in server has no clients. */
  public void sendCommands(ServerPlayer player) {
  }
}
