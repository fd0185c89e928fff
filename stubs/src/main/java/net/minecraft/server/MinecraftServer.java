// Stand-in for Minecraft's dedicated server: its run folder, players, commands and ticks; no world.
package net.minecraft.server;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements CommandSource {
  private final Path serverDirectory;
  private final PlayerList playerList = new PlayerList();
  private final RegistryAccess registryAccess = new RegistryAccess() { };
  private final WorldData worldData = FeatureFlagSet::new;
  private Commands commands;

  public MinecraftServer(Path serverDirectory) {
    this.serverDirectory = serverDirectory;
    reloadResources();
  }

  /** Builds a new command dispatcher, as the host does at start and on /reload. */
  public void reloadResources() {
    commands = new Commands(Commands.CommandSelection.DEDICATED,
        CommandBuildContext.simple(registryAccess, worldData.enabledFeatures()));
  }

  public void tickServer() {
    // Only the end-tick event fires; Minecraft's tick also runs the world and start-tick
    // listeners.
    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
  }

  /** The console's source: no entity, permission level 4. */
  public CommandSourceStack createCommandSourceStack() {
    return new CommandSourceStack(this, null, 4, this);
  }

  @Override
  public void sendSystemMessage(Component message) {
    // Minecraft logs this through its logger rather than printing it.
    System.out.println(message.getString());
  }

  public Path getServerDirectory() {
    return serverDirectory;
  }

  public Commands getCommands() {
    return commands;
  }

  public PlayerList getPlayerList() {
    return playerList;
  }

  public RegistryAccess registryAccess() {
    return registryAccess;
  }

  public WorldData getWorldData() {
    return worldData;
  }
}
