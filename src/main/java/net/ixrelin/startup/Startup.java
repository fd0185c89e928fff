package net.ixrelin.startup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import net.ixrelin.spell.SpellCaster;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Runs the startup script, config/ixrelin/startup.lua in the server's folder, as a new spell.
 */
public class Startup {
  private static final String SCRIPT = "config/ixrelin/startup.lua";

  private final SpellCaster spellCaster;

  public Startup(SpellCaster spellCaster) {
    this.spellCaster = Objects.requireNonNull(spellCaster, "spellCaster");
  }

  /** Casts the script with no arguments; a script that can't be read is a failure told to the source. */
  public int run(CommandSourceStack source) {
    Path script = source.getServer().getServerDirectory().resolve(SCRIPT);
    String code;
    try {
      code = Files.readString(script);
    } catch (IOException e) {
      source.sendFailure(Component.literal("Can't read the startup script " + script + ": " + e));
      return 0;
    }
    return spellCaster.castNewSpell(source, code, Map.of());
  }
}
