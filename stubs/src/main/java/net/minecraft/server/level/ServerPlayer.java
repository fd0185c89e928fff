// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity implements CommandSource {
  public ServerPlayer(String name) {
    super(name);
  }

  @Override
  public void sendSystemMessage(Component message) {
    // Printed; Minecraft sends it to the client.
    System.out.println("[to " + getName().getString() + "] " + message.getString());
  }
}
