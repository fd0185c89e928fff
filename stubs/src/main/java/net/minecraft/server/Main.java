// Stand-in for the host's start: initializes the mod, starts the server in the current folder and
// runs each line of standard input as a console command; a line ending in a Tab prints completions.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;

public final class Main {
  private Main() {
  }

  public static void main(String[] args) throws IOException {
    FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
    MinecraftServer server = new MinecraftServer(Path.of(""));
    System.out.println("Stand-in server started in " + Path.of("").toAbsolutePath() + "; end of input stops it.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String command = line.startsWith("/") ? line.substring(1) : line;
      CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
      try {
        if (command.endsWith("\t")) {
          String typed = command.substring(0, command.length() - 1);
          System.out.println(String.join(" ", dispatcher.getCompletions(typed, server.createCommandSourceStack())));
        } else if (!command.isBlank()) {
          dispatcher.execute(command, server.createCommandSourceStack());
        }
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
      server.tickServer();
    }
  }
}
