// Stand-in for Minecraft's CommandSource: where a command source's messages go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
  void sendSystemMessage(Component message);
}
