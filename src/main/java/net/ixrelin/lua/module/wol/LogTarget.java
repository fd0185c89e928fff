package net.ixrelin.lua.module.wol;

/**
 * Where a spell's print output goes: the server's standard output, or the caster as feedback.
 */
public enum LogTarget {
  CONSOLE, SOURCE
}
