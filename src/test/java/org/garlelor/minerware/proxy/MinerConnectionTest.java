/*
 * Loads the plug-in once for the whole class through StandInServer, with System.out captured in
 * OUT, then drives it from two sides. One side is sockets acting as game servers, which write
 * newline-ended status JSON and JOIN/LEAVE lines. The other is console lines that run /minerware,
 * tab completion, placeholders and op for named players. Assertions read what was printed, so
 * console() returns only the output of one dispatch, and await() polls because socket lines take
 * effect some time after they are sent. The server registry is emptied before each test, while
 * players stay in Bukkit.PLAYERS and sockets from report stay in GAME_SERVERS until disable closes
 * them and stops the server.
 */
package org.garlelor.minerware.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;
import org.garlelor.minerware.proxy.arena.Arena;
import org.garlelor.minerware.proxy.arena.Arena.Stage;
import org.garlelor.minerware.proxy.socket.MessageHandler;
import org.garlelor.minerware.proxy.utils.Utils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The plug-in as the stand-in server loads it, with game servers on its socket and players at the console. */
class MinerConnectionTest {
  /**
   * Collects all standard output, including messages to players and the plugin-channel traffic
   * that Player prints; it is never reset, so readers search all of it or start from a size they
   * noted.
   */
  private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
  private static final PrintStream STDOUT = System.out;
  /**
   * Every socket that report opened, so disable can close those the tests left open.
   */
  private static final List<Socket> GAME_SERVERS = new ArrayList<>();
  private static final StandInServer SERVER = new StandInServer();
  /**
   * One temporary plugins folder for the class; load puts the plug-in's data folder,
   * MinerWareProxy, inside it.
   */
  @TempDir
  static File plugins;
  /**
   * Taken from the options.yml the plug-in writes, so the test connects wherever the plug-in
   * listens.
   */
  private static int port;

  @BeforeAll
  static void enable() throws Exception {
    // Redirected before loading so the enable messages are captured too;
    // disableClosesSocketConnectionsAndServers calls this method again, which wraps the same OUT.
    System.setOut(new PrintStream(OUT, true, "UTF-8"));
    // The test class loader supplies plugin.yml and the main class, so the plug-in loads without a
    // jar.
    SERVER.load(MinerConnectionTest.class.getClassLoader(), plugins);
    try (FileReader reader = new FileReader(new File(plugins, "MinerWareProxy/options.yml"))) {
      port = (Integer) new Yaml().<Map<String, Object>>load(reader).get("port");
    }
    // A successful connect shows the socket is listening; up to about ten seconds are allowed for
    // it to open.
    await(() -> {
      try {
        new Socket("localhost", port).close();
        return true;
      } catch (IOException e) {
        return false;
      }
    });
  }

  @AfterAll
  static void disable() throws IOException {
    for (Socket socket : GAME_SERVERS) socket.close();
    SERVER.stop();
    System.setOut(STDOUT);
  }

  @BeforeEach
  void forgetServers() {
    // Without this, a joinable server from an earlier test could be picked by randomJoin or
    // offered in tab completion.
    MinerConnection.getServerRegistry().clear();
  }

  private static String output() {
    return new String(OUT.toByteArray(), StandardCharsets.UTF_8);
  }

  /** What the console line printed. */
  private static String console(String line) {
    // Only bytes printed after this size are returned; anything other threads print during the
    // dispatch is included as well.
    int from = OUT.size();
    SERVER.dispatch(line);
    byte[] bytes = OUT.toByteArray();
    return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // At most 200 checks 50 ms apart, about ten seconds, stopping as soon as the condition holds.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    // A final check decides; if it fails, the whole output becomes the failure message.
    assertTrue(condition.getAsBoolean(), output());
  }

  /**
   * For example status("game2", "a2", "WAITING", 0) gives
   * {"Server":"game2","ID":"a2","Stage":"WAITING","Players":"0","MaximumPlayers":"8"}; every
   * value, numbers too, is a JSON string, and the maximum is always 8.
   */
  private static String status(String server, String id, String stage, int players) {
    return String.format("{\"Server\":\"%s\",\"ID\":\"%s\",\"Stage\":\"%s\",\"Players\":\"%d\",\"MaximumPlayers\":\"8\"}",
        server, id, stage, players);
  }

  /** A game server that sends these lines and stays connected. */
  private static Socket report(String... lines) throws IOException {
    // Kept open after sending so the plug-in still has the connection while the test goes on.
    Socket socket = new Socket("localhost", port);
    GAME_SERVERS.add(socket);
    send(socket, lines);
    return socket;
  }

  /** A game server whose first status line has been registered. */
  private static Socket register(String server, String arena, String stage) throws Exception {
    Socket socket = report(status(server, arena, stage, 0));
    // The arena appearing shows the status line was read and parsed.
    await(() -> Utils.getArena(arena) != null);
    return socket;
  }

  private static void send(Socket socket, String... lines) throws IOException {
    OutputStream out = socket.getOutputStream();
    // Each line gets a newline, which marks where one message stops.
    for (String line : lines) out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  private static UUID uuid(String player) {
    // The console creates a player the first time a name is used, and Player derives the UUID from
    // the name, so a name gives the same UUID in every test.
    console("papi " + player + " -");
    return Bukkit.getPlayer(player).getUniqueId();
  }

  @Test
  void enableWritesOptionsAndOpensTheSocket() throws Exception {
    assertTrue(new File(plugins, "MinerWareProxy/options.yml").isFile());
    // Splitting gives one more piece than there are markers, so a larger count later proves a new
    // ping after this connection.
    int handlers = output().split("Pinged new handler").length;
    report();
    await(() -> output().split("Pinged new handler").length > handlers);
  }

  @Test
  void statusReportsRegisterServersAndArenas() throws Exception {
    Socket game = register("game2", "a2", "WAITING");
    assertTrue(console("Alice /minerware join game2").contains("[Alice -> BungeeCord] Connect game2"));
    // A second status line on the same socket adds arena b2, which must belong to game2 as well.
    send(game, status("game2", "b2", "STARTING", 0));
    await(() -> Utils.getArena("b2") != null);
    assertEquals(Utils.get("game2"), Utils.getArena("b2").getServer());
  }

  @Test
  void playerEventsTrackWhoIsInAnArena() throws Exception {
    UUID carol = uuid("Carol");
    Socket game = register("game3", "a3", "WAITING");
    // Event lines read KIND:server:arena:uuid.
    send(game, "JOIN:game3:a3:" + carol);
    await(() -> Utils.getArena("a3").getUUIDSet().contains(carol));
    // Carol is already in a3, the only arena registered, so no server is offered to her.
    assertTrue(console("Carol /minerware randomJoin").contains("§cNo game server can take you now."));
    send(game, "LEAVE:game3:a3:" + carol);
    await(() -> Utils.getArena("a3").getUUIDSet().isEmpty());
    assertTrue(console("Carol /minerware randomJoin").contains("[Carol -> BungeeCord] Connect game3"));
  }

  @Test
  void aSilentGameServerIsClosedAfterSixSeconds() throws Exception {
    Socket open = register("game4open", "b4", "WAITING");
    Socket game = register("game4", "a4", "WAITING");
    // Only this socket closes; game4open keeps its connection but sends nothing after its status
    // line.
    game.close();
    long closedAt = System.currentTimeMillis();
    // The same polling as await, without its assertion, so the elapsed time can be measured first.
    for (int i = 0; i < 200 && Utils.get("game4") != null; i++) Thread.sleep(50);
    // The server must outlive its closed socket by more than five seconds.
    assertTrue(System.currentTimeMillis() - closedAt > 5000, "closed too soon");
    assertNull(Utils.get("game4"));
    assertTrue(console("Alice /minerware join game4").contains("[to Alice] §cThat server does not exist."));
    // The open but silent game4open is dropped as well.
    await(() -> Utils.get("game4open") == null);
    open.setSoTimeout(5000);
    // End of stream within five seconds shows the plug-in closed that connection.
    assertEquals(-1, open.getInputStream().read());
  }

  @Test
  void randomJoinSendsToAJoinableServer() throws Exception {
    Socket game = register("game5", "a5", "PLAYING");
    // An arena that is PLAYING is not joinable.
    assertTrue(console("Alice /minerware randomJoin").contains("[to Alice] §cNo game server can take you now."));
    send(game, status("game5", "b5", "WAITING", 0));
    await(() -> Utils.getArena("b5") != null);
    String sent = console("Alice /minerware randomJoin");
    assertTrue(sent.contains("[to Alice] §aSending you to game5...") && sent.contains("[Alice -> BungeeCord] Connect game5"), sent);
  }

  @Test
  void joinSendsToTheNamedServer() throws Exception {
    register("game6", "a6", "PLAYING");
    // join connects even though a6 is PLAYING, a stage randomJoin refuses.
    assertTrue(console("Alice /minerware join game6").contains("[Alice -> BungeeCord] Connect game6"));
    assertTrue(console("Alice /minerware join nope").contains("[to Alice] §cThat server does not exist."));
    assertTrue(console("Alice /minerware join").contains("[to Alice] §cUsage: /minerware join <name>"));
  }

  @Test
  void sendConnectsTheNamedPlayer() throws Exception {
    register("game7", "a7", "WAITING");
    uuid("Bob");
    // Player.hasPermission returns op, and Eve has never been made op.
    assertTrue(console("Eve /minerware send Bob game7").contains("[to Eve] §cYou do not have permission."));
    console("op Alice");
    String sent = console("Alice /minerware send Bob game7");
    assertTrue(sent.contains("[to Bob] §aSending you to game7...") && sent.contains("[Bob -> BungeeCord] Connect game7"), sent);
    // The target is connected, not the sender.
    assertFalse(sent.contains("Alice -> BungeeCord"), sent);
    assertTrue(console("Alice /minerware send Nobody game7").contains("[to Alice] §cThat player is not online."));
    assertTrue(console("Alice /minerware send Bob nope").contains("[to Alice] §cThat server does not exist."));
    assertTrue(console("Alice /minerware send Bob").contains("[to Alice] §cUsage: /minerware send <player> <arena>"));
  }

  @Test
  void bareUnknownOrConsoleIsAnUnknownCommand() {
    // The same message answers no subcommand, an unknown one and a console sender.
    String unknown = "§cUnknown command. Use /minerware randomJoin, join or send.";
    assertTrue(console("Alice /minerware").contains("[to Alice] " + unknown));
    assertTrue(console("Alice /minerware dance").contains("[to Alice] " + unknown));
    assertTrue(console("/minerware randomJoin").contains("[to CONSOLE] " + unknown));
  }

  @Test
  void tabCompletesSubcommandsAndServers() throws Exception {
    register("game9", "a9", "WAITING");
    // The trailing space makes an empty last argument, which matches all three subcommands, listed
    // in this order.
    assertEquals("[join, randomJoin, send]", console("tab Alice /minerware ").trim());
    assertEquals("[randomJoin]", console("tab Alice /minerware r").trim());
    assertEquals("[game9]", console("tab Alice /minerware join g").trim());
    // The player argument of send gets an empty list; a null would print as null.
    assertEquals("[]", console("tab Alice /minerware send ").trim());
  }

  @Test
  void placeholderShowsTheArenaStage() throws Exception {
    register("game10", "a_10", "NEW_GAME_STARTING");
    // The arena name a_10 contains an underscore yet resolves, since the identifier ends at the
    // first one; NEW_GAME_STARTING shows as §eNew game starting, and an unknown arena gives an
    // empty string rather than leaving the placeholder as it was.
    assertEquals("[§eNew game starting][]", console("papi Alice [%minerwareproxy_current_a_10%][%minerwareproxy_current_none%]").trim());
  }

  @Test
  void disableClosesSocketConnectionsAndServers() throws Exception {
    Socket game = register("game11", "a11", "WAITING");
    // Runs onDisable through the plug-in manager; the finally block loads the plug-in again so
    // later tests find it running.
    SERVER.stop();
    try {
      assertTrue(MinerConnection.getServerRegistry().isEmpty());
      game.setSoTimeout(5000);
      // End of stream shows the game server's connection was closed.
      assertEquals(-1, game.getInputStream().read());
      // A refused connection shows the listening socket is closed.
      assertThrows(IOException.class, () -> new Socket("localhost", port).close());
      // The BungeeCord channel is no longer registered for the plug-in, so Player refuses to send.
      assertThrows(IllegalArgumentException.class, () -> Bukkit.getPlayer("Alice").sendPluginMessage(MinerConnection.plugin, "BungeeCord", new byte[0]));
    } finally {
      enable();
    }
  }

  /**
   * Arena.canJoin checked directly, with no server or socket.
   */
  @Nested
  class ArenaCanJoin {
    /**
     * A fresh random UUID for each test.
     */
    private final UUID player = UUID.randomUUID();

    @Test
    void onlyStartingOrWaitingBelowTheMaximumWithoutThePlayer() {
      Arena arena = new Arena("a", null, 2, Stage.STARTING);
      arena.update(Stage.STARTING, 5);
      assertTrue(arena.canJoin(player));
      arena.getUUIDSet().add(player);
      // A player already in the arena cannot join it again, while another still can.
      assertFalse(arena.canJoin(player));
      assertTrue(arena.canJoin(UUID.randomUUID()));
    }

    @Test
    void waitingUpToTheMaximumAndNeverPlaying() {
      Arena arena = new Arena("a", null, 2, Stage.WAITING);
      arena.update(Stage.WAITING, 1);
      assertTrue(arena.canJoin(player));
      arena.update(Stage.WAITING, 2);
      assertFalse(arena.canJoin(player));
      arena.update(Stage.PLAYING, 0);
      // PLAYING refuses on its own.
      assertFalse(arena.canJoin(player));
    }
  }

  /**
   * Calls MessageHandler.onMessageReceive directly on the test thread, with null as its second
   * argument, so results are checked without await.
   */
  @Nested
  class Messages {
    @BeforeEach
    void registerGame() throws Exception {
      register("gameM", "aM", "WAITING");
    }

    @Test
    void eventsForUnknownServersOrArenasAreReported() {
      // No such server: the line is reported, not applied.
      MessageHandler.onMessageReceive("JOIN:nope:aM:" + UUID.randomUUID(), null);
      assertTrue(output().contains("[MinerWareProxy] Unknown server: nope"));
      MessageHandler.onMessageReceive("JOIN:gameM:nope:" + UUID.randomUUID(), null);
      assertTrue(output().contains("[MinerWareProxy] Unknown arena: nope"));
    }

    @Test
    void leaveOfAPlayerNotInTheArenaChangesNothing() {
      UUID inside = UUID.randomUUID();
      MessageHandler.onMessageReceive("JOIN:gameM:aM:" + inside, null);
      // A LEAVE for someone who never joined leaves the set as it was.
      MessageHandler.onMessageReceive("LEAVE:gameM:aM:" + UUID.randomUUID(), null);
      assertEquals(1, Utils.getArena("aM").getUUIDSet().size());
      assertTrue(Utils.getArena("aM").getUUIDSet().contains(inside));
    }

    @Test
    void aKnownArenaGetsItsStageAndPlayers() {
      MessageHandler.onMessageReceive(status("gameM", "aM", "PLAYING", 3), null);
      assertEquals(Stage.PLAYING, Utils.getArena("aM").getStage());
      // The expected 5 is MaximumPlayers 8 less Players 3.
      assertEquals(5, Utils.getArena("aM").getRequiredPlayers());
    }
  }

  @Nested
  class Commands {
    @Test
    void permissionIsCheckedBeforeTheArgumentCount() {
      // Too few arguments, yet the missing permission is what Eve is told.
      assertTrue(console("Eve /minerware send").contains("[to Eve] §cYou do not have permission."));
    }

    @Test
    void theConsoleJoinsNothingAndExtraArgumentsShowTheUsage() throws Exception {
      register("gameC", "aC", "WAITING");
      // The console is no player, so nothing is connected.
      assertFalse(console("/minerware join gameC").contains("Connect"));
      // Extra words after the name bring the usage rather than being ignored.
      assertTrue(console("Alice /minerware join gameC more").contains("§cUsage: /minerware join <name>"));
    }
  }
}
