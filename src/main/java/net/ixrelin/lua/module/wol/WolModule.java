package net.ixrelin.lua.module.wol;

import net.ixrelin.command.dynamic.DynamicCommandManager;

import org.jetbrains.annotations.Nullable;

/**
 * The state behind the Lua global wol, shared by all spells.
 */
public class WolModule {
  private final @Nullable String version;
  private PrintMode printMode = PrintMode.FEEDBACK;
  private LogTarget log = LogTarget.SOURCE;
  private DynamicCommandManager commandManager;

  public WolModule(@Nullable String version) {
    this.version = version;
  }

  public @Nullable String getVersion() {
    return version;
  }

  public PrintMode getPrintMode() {
    return printMode;
  }

  public void setPrintMode(PrintMode printMode) {
    this.printMode = printMode;
  }

  public LogTarget getLog() {
    return log;
  }

  public void setLog(LogTarget log) {
    this.log = log;
  }

  public DynamicCommandManager getCommandManager() {
    return commandManager;
  }

  /** Set once at start, as the manager needs the spell caster that needs this module. */
  public void setCommandManager(DynamicCommandManager commandManager) {
    this.commandManager = commandManager;
  }
}
