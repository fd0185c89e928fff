/*
 * Three print-mode settings, chosen at runtime through the wol printMode command.
 */
package net.ixrelin.lua.module.wol;

public enum PrintMode {
  OFF, FEEDBACK, ON
}
