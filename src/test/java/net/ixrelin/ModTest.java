/*
 * Drives the mod end to end through console commands and startup scripts on a server in a
 * temporary folder, checking the messages told back. Mod state lives in objects made once per JVM,
 * so print mode, log target and defined commands outlive each test; tests restore the settings and
 * read recent commands by position from the end.
 */
package net.ixrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.ixrelin.command.dynamic.DynamicCommandParser;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, typed at the console of one server; each test leaves the print mode and log as found. */
class ModTest {
  /**
   * Static so one folder serves every test instance; each test's server writes its startup script
   * there.
   */
  @TempDir
  static Path dir;

  private final TestServer server = new TestServer(dir);

  private void refused(String command) {
    // Refusal means Brigadier could not parse or run the command, not that a failure message was
    // told.
    assertThrows(CommandSyntaxException.class, () -> server.run(command));
  }

  @Test
  void printModeGetAndSet() throws Exception {
    assertEquals(List.of("PrintMode is FEEDBACK"), server.run("wol printMode get"));
    // Completion lists the enum's constants in declaration order.
    assertEquals(List.of("OFF", "FEEDBACK", "ON"), server.complete("wol printMode set "));
    // ON both tells the source and echoes it to operators, hence the second bracketed line.
    assertEquals(List.of("PrintMode set to ON", "[Server: PrintMode set to ON]"), server.run("wol printMode set on"));
    refused("wol printMode set loud");
    assertEquals(List.of("PrintMode is ON"), server.run("wol printMode get"));
    // Parsing ignores case, so this restores the default.
    server.run("wol printMode set Feedback");
  }

  @Test
  void startupRunsTheScriptWithTheServersSource() throws Exception {
    // The missing folder makes the script unreadable, which is told rather than thrown.
    assertTrue(new TestServer(dir.resolve("none")).run("wol startup").get(0).startsWith("Can't read the startup"));
    server.startup("return 'started'");
    assertEquals(List.of("started"), server.runAs(server.player(2), "wol startup"));
    // Level 1 is below what wol startup requires, so the dispatcher refuses it.
    assertThrows(CommandSyntaxException.class, () -> server.runAs(server.player(1), "wol startup"));
  }

  @Test
  void runsAChunkWithOneArgumentsTableAndWol() throws Exception {
    // One argument table, empty so next gives nil, wol present as a table, and the math library
    // loaded.
    assertEquals(List.of("1\tnil\ttable\t3"),
        server.startup("return select('#', ...), next((...)), type(wol), math.floor(math.pi)"));
  }

  @Test
  void errorsAreToldAndTheServerGoesOn() throws Exception {
    // The prefix comes from the chunk name; the spells after a failing one still run.
    assertTrue(server.startup("return +").get(0).startsWith("spell:1:"));
    assertEquals(List.of("boom"), server.startup("error('boom')"));
    assertEquals(List.of("ok"), server.startup("return 'ok'"));
  }

  @Test
  void printModeDecidesHowTheResultIsShown() throws Exception {
    // A chunk with no return shows nothing even in FEEDBACK.
    assertEquals(List.of(), server.startup("local nothing = 1"));
    server.run("wol printMode set off");
    assertEquals(List.of(), server.startup("return 1"));
    server.run("wol printMode set on");
    assertEquals(List.of("1\t2.5\ttrue", "[Server: 1\t2.5\ttrue]"), server.startup("return 1, 2.5, true"));
    server.run("wol printMode set feedback");
  }

  @Test
  void printGoesToTheLogTarget() throws Exception {
    // print joins its arguments with a tab, and with the default SOURCE target each line reaches
    // the source.
    assertEquals(List.of("SOURCE", "a\t1"), server.startup("print(wol.log) print('a', 1)"));
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // Console lines go to System.out, so it is swapped to capture them and put back before
    // asserting.
    System.setOut(new PrintStream(console));
    assertEquals(List.of(), server.startup("wol.log = 'CONSOLE' print('b')"));
    System.setOut(out);
    assertEquals("b\n", console.toString());
    assertEquals(List.of("bad value for 'log': LogTarget expected, got string 'LOUD'"),
        server.startup("wol.log = 'SOURCE' wol.log = 'LOUD'"));
  }

  @Test
  void versionIsTheModsAndReadOnly() throws Exception {
    assertEquals(List.of("1.0.0"), server.startup("return wol.version"));
    assertEquals(List.of("'version' can't be assigned"), server.startup("wol.version = '2'"));
    assertEquals(List.of("'listCommands' can't be assigned"), server.startup("wol.listCommands = 1"));
    // wol accepts keys it doesn't know, and they can be read back in the same spell.
    assertEquals(List.of("5"), server.startup("wol.other = 5 return wol.other"));
  }

  @Test
  void setCommandDefinesACommand() throws Exception {
    assertEquals(List.of("true"),
        server.startup("return wol.setCommand{id='greet', pattern='greet {who:string}', code='return \"hi \" .. (...).who'}"));
    // The final string placeholder receives the whole rest of the line.
    assertEquals(List.of("hi Bob the builder"), server.run("greet Bob the builder"));
  }

  @Test
  void setCommandRefusesBadDefinitions() throws Exception {
    assertEquals(List.of("It's not allowed to replace an existing command: wol startup"),
        server.startup("wol.setCommand{id='s', pattern='wol startup', code=''}"));
    assertEquals(List.of("bad argument #1 to 'setCommand' (command.id): string expected, got nil"),
        server.startup("wol.setCommand{pattern='s', code=''}"));
    assertEquals(List.of("bad argument #1 to 'setCommand' (command): table expected, got string 's'"),
        server.startup("wol.setCommand('s')"));
    // A non-integral float is refused, while 2.0 further down converts to 2.
    assertEquals(List.of("bad argument #2 to 'setCommand' (command.level): integer expected, got number"),
        server.startup("wol.setCommand{id='s', pattern='s', code='', level=1.5}"));
    // float is no placeholder type, and the failed definition leaves no command behind.
    assertTrue(server.startup("wol.setCommand{id='s', pattern='s {x:float}', code=''}").get(0).startsWith("Malformed"));
    refused("s");
  }

  @Test
  void malformedPatternsAreRefused() {
    // Each breaks a different rule: empty pattern, double space, placeholder first, unclosed
    // brace, empty name, empty list word, stray brace, empty type.
    for (String pattern : List.of("", "a  b", "{int} a", "a {b", "a {:int}", "a {x|}", "a b}", "a {}")) {
      assertThrows(IllegalArgumentException.class, () -> DynamicCommandParser.parse(pattern), pattern);
    }
    // Unnamed placeholders are named by their position among placeholders and their type; a word
    // list counts as string, so {x|y} becomes 3:string.
    assertEquals(List.of("a", "a n", "a n 2:int", "a n 2:int 3:string"),
        DynamicCommandParser.parse("a {n:int} {int} {x|y}").getTokenPaths());
  }

  @Test
  void placeholdersFillTheArguments() throws Exception {
    // Unnamed placeholders arrive under their position, a[1] and a[2], and int values as Lua
    // integers.
    server.startup("wol.setCommand{id='add', pattern='add {int} {n:int}', code='local a = ... return a[1] + a.n, math.type(a[1])'}"
        + " wol.setCommand{id='mood', pattern='mood {m:happy|sad} {string}', code='local a = ... return a.m, a[2]'}");
    assertEquals(List.of("5\tinteger"), server.run("add 2 3"));
    assertEquals(List.of("sad\tvery much so"), server.run("mood sad very much so"));
    // A word outside the list and a non-number for int both fail parsing.
    refused("mood angry x");
    refused("add 2 x");
  }

  @Test
  void aPlayerBelowTheLevelCanNeitherSeeNorRunIt() throws Exception {
    server.startup("wol.setCommand{id='secret', pattern='secret', code='return 1', level=2.0}");
    CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
    assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("secret", server.player(1)));
    // A player below the level gets no completions either.
    assertEquals(List.of(), dispatcher.getCompletions("sec", server.player(1)));
    assertEquals(1, dispatcher.execute("secret", server.player(2)));
    // Two commands share the literal s; the level-0 branch stays usable while its level-2 sibling
    // refuses level 1.
    server.startup("wol.setCommand{id='a', pattern='s a', code='return 2', level=2} wol.setCommand{id='b', pattern='s b', code='return 3', level=0}");
    assertEquals(1, dispatcher.execute("s b", server.player(0)));
    assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("s a", server.player(1)));
  }

  @Test
  void replacingAnIdDropsItsOldPattern() throws Exception {
    server.startup("wol.setCommand{id='r', pattern='old r', code='return 1'}");
    server.startup("wol.setCommand{id='r', pattern='new r', code='return 2'}");
    // Moving an id to a new pattern removes the old one; reusing the same pattern replaces the
    // code.
    refused("old r");
    server.startup("wol.setCommand{id='r', pattern='new r', code='return 3'}");
    assertEquals(List.of("3"), server.run("new r"));
  }

  @Test
  void removeCommandKeepsSharedWordsForTheOthers() throws Exception {
    server.startup("wol.setCommand{id='one', pattern='x one', code='return 1'} wol.setCommand{id='two', pattern='x two', code='return 2'}");
    // removeCommand reports whether the id existed.
    assertEquals(List.of("true\tfalse"), server.startup("return wol.removeCommand('one'), wol.removeCommand('none')"));
    refused("x one");
    assertEquals(List.of("2"), server.run("x two"));
  }

  @Test
  void listCommandsInDefinitionOrder() throws Exception {
    // Commands from earlier tests remain, so the two new ones are read from the end of the list.
    assertEquals(List.of("b\t3\tlb\treturn 1\ta"), server.startup("wol.setCommand{id='b', pattern='lb', code='return 1', level=3}"
        + " wol.setCommand{id='a', pattern='la', code=''} local l = wol.listCommands() local b = l[#l - 1]"
        + " return b.id, b.level, b.pattern, b.code, l[#l].id"));
  }

  @Test
  void completionOffersTheWordsOfAList() throws Exception {
    server.startup("wol.setCommand{id='pick', pattern='pick {red|green}', code='return 1'}");
    // Completions follow the word order of the pattern.
    assertEquals(List.of("red", "green"), server.complete("pick "));
  }

  @Test
  void aNewDispatcherGetsEveryCommand() throws Exception {
    server.startup("wol.setCommand{id='hello', pattern='hello', code='return \"hi\"'}");
    Object old = server.getCommands().getDispatcher();
    // reload builds a new dispatcher, which registration fills again.
    server.run("reload");
    assertNotSame(old, server.getCommands().getDispatcher());
    assertEquals(List.of("hi"), server.run("hello"));
    // A single message shows wol printMode was registered once, not twice.
    assertEquals(1, server.run("wol printMode get").size());
  }
}
