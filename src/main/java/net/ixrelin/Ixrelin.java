/*
 * Builds the mod's objects once at load and wires them into the host's events. The shared
 * WolModule feeds a SpellCaster, the DynamicCommandManager needs that caster, and the manager is
 * then handed back to the module. Each dispatcher build gets all three registerers' commands, and
 * the manager also runs at the end of every server tick.
 */
package net.ixrelin;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.ixrelin.command.CommandRegisterer;
import net.ixrelin.command.WolPrintModeCommand;
import net.ixrelin.command.WolStartupCommand;
import net.ixrelin.command.dynamic.DynamicCommandManager;
import net.ixrelin.lua.module.wol.WolModule;
import net.ixrelin.spell.SpellCaster;
import net.ixrelin.startup.Startup;

/**
 * The mod's entrypoint: joins its parts and hands its commands and tick to the host.
 */
public class Ixrelin implements ModInitializer {
  @Override
  public void onInitialize() {
    // Null when no mod with the id ixrelin is loaded; WolModule takes a null version as is.
    String version = FabricLoader.getInstance().getModContainer("ixrelin")
        .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
        .orElse(null);
    WolModule wolModule = new WolModule(version);
    SpellCaster spellCaster = new SpellCaster(wolModule);
    DynamicCommandManager commandManager;
    try {
      commandManager = new DynamicCommandManager(spellCaster);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Can't reach the command tree's children", e);
    }
    // Must come after the manager is built, since the manager needs the caster and the caster
    // needs the module; before this line getCommandManager returns null.
    wolModule.setCommandManager(commandManager);
    List<CommandRegisterer> registerers = List.of(new WolPrintModeCommand(wolModule),
        new WolStartupCommand(new Startup(spellCaster)), commandManager);
    // Runs on every dispatcher build, so a rebuilt dispatcher gets every command again.
    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
        registerers.forEach(registerer -> registerer.register(dispatcher, registryAccess, environment)));
    ServerTickEvents.END_SERVER_TICK.register(commandManager::tick);
  }
}
