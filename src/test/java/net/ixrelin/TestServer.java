/*
 * Starts the mod through its main entrypoints and records every message the server's console
 * receives, with helpers to run commands as the console or a player, write the startup script and
 * complete input.
 */
package net.ixrelin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server with the mod started as the host starts it; keeps what the console is told. */
class TestServer extends MinecraftServer {
  static {
    // Runs once when the class loads, so all instances share one set of mod objects.
    FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
  }

  private final List<String> told = new ArrayList<>();

  TestServer(Path dir) {
    super(dir);
  }

  @Override
  public void sendSystemMessage(Component message) {
    told.add(message.getString());
  }

  List<String> run(String command) throws CommandSyntaxException {
    return runAs(createCommandSourceStack(), command);
  }

  /** Runs the command and ticks; returns what the console was told. */
  List<String> runAs(CommandSourceStack source, String command) throws CommandSyntaxException {
    // Cleared first so each call returns only its own messages.
    told.clear();
    getCommands().getDispatcher().execute(command, source);
    // A tick follows so work the mod does at the end of a server tick has happened before the
    // messages are read.
    tickServer();
    return List.copyOf(told);
  }

  List<String> startup(String lua) throws Exception {
    // The same relative path Startup reads, resolved against this server's folder.
    Path script = getServerDirectory().resolve("config/ixrelin/startup.lua");
    Files.createDirectories(script.getParent());
    Files.writeString(script, lua);
    return run("wol startup");
  }

  CommandSourceStack player(int level) {
    ServerPlayer player = new ServerPlayer("Alex");
    // The level given becomes the source's permission level.
    return new CommandSourceStack(player, player, level, this);
  }

  List<String> complete(String typed) throws CommandSyntaxException {
    return getCommands().getDispatcher().getCompletions(typed, createCommandSourceStack());
  }
}
