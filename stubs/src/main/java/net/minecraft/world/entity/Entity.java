// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class Entity {
  private final String name;

  public Entity(String name) {
    this.name = name;
  }

  /**
   * Always returns the constructor's name as literal text, unlike Minecraft, which prefers the
   * custom name, else the type name.
   */
  public Component getName() {
    return Component.literal(name);
  }
}
