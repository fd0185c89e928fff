// Stand-in for Minecraft's CommandSourceStack.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
  private final CommandSource source;
  private final Entity entity;
  private final int permissionLevel;
  private final MinecraftServer server;

  public CommandSourceStack(CommandSource source, Entity entity, int permissionLevel, MinecraftServer server) {
    this.source = source;
    this.entity = entity;
    this.permissionLevel = permissionLevel;
    this.server = server;
  }

  public Entity getEntity() {
    return entity;
  }

  public boolean hasPermission(int level) {
    return permissionLevel >= level;
  }

  public MinecraftServer getServer() {
    return server;
  }

  public CommandDispatcher<CommandSourceStack> dispatcher() {
    return server.getCommands().getDispatcher();
  }

  /** Sends the message to the source; with allowLogging it is also broadcast to operators and logged. */
  public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
    Component text = message.get();
    source.sendSystemMessage(text);
    // Only the server receives the copy here; Minecraft also sends it to operators.
    if (allowLogging) {
      String name = entity == null ? "Server" : entity.getName().getString();
      server.sendSystemMessage(Component.literal("[" + name + ": " + text.getString() + "]"));
    }
  }

  public void sendFailure(Component message) {
    // Minecraft's version also colors the message red.
    source.sendSystemMessage(message);
  }
}
