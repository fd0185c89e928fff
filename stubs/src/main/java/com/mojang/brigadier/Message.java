// Stand-in for Brigadier's Message (com.mojang.brigadier is not served by any reachable registry).
package com.mojang.brigadier;

public interface Message {
  String getString();
}
