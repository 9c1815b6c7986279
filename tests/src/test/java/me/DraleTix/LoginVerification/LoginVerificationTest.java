/*
 * Loads the jar built for each part into a real SimplePluginManager that runs on a Mockito server,
 * then drives the plugin with events and command dispatches. It checks the messages sent to mocked
 * players, whether events are cancelled, and what the plugin saved to config.yml. All tests share
 * static state: a handler on the server logger that collects records into LOG, and the ONLINE list
 * the server reports; both are cleared after each test. Every test must call enable() first,
 * because disableAll and all helpers use pm, commands and plugin.
 */
package me.DraleTix.LoginVerification;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.Parameter;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.ValueSource;

/** Each job of ../shared/JOBS.md, for both parts, through the built jar as Bukkit's plugin loader runs it. */
@ParameterizedClass
@ValueSource(strings = { "001", "002" })
class LoginVerificationTest {
	// With RETURNS_MOCKS, server methods the plugin calls that are not stubbed give mocks or empty
	// values rather than null.
	static final Server SERVER = mock(Server.class, RETURNS_MOCKS);
	static final List<String> LOG = new ArrayList<>();
	static final List<Player> ONLINE = new ArrayList<>();

	static {
		// Bukkit's plugin loggers forward their records to the server logger, so this handler
		// collects the plugin's messages with its "[LoginVerification] " prefix.
		Logger logger = Logger.getLogger("server");
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { LOG.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		when(SERVER.getLogger()).thenReturn(logger);
		when(SERVER.isPrimaryThread()).thenReturn(true);
		// Answers with the live ONLINE list, so players a test adds before enable() are the ones
		// the plugin finds on start.
		doAnswer(i -> ONLINE).when(SERVER).getOnlinePlayers();
		Bukkit.setServer(SERVER);
	}

	// A fresh folder for each test. The jar is copied here, and JavaPluginLoader puts the data
	// folder beside it, so config.yml lands in dir/LoginVerification.
	@TempDir
	Path dir;
	World world = mock(World.class);
	SimplePluginManager pm;
	SimpleCommandMap commands;
	Plugin plugin;
	// Set from the ValueSource, so every test runs once against each part's jar.
	@Parameter
	String part;

	void enable() throws Exception {
		commands = new SimpleCommandMap(SERVER);
		pm = new SimplePluginManager(SERVER, commands);
		// Without a registered loader, loadPlugin would find no loader for a .jar file.
		pm.registerInterface(JavaPluginLoader.class);
		when(SERVER.getPluginManager()).thenReturn(pm);
		Path jar = dir.resolve("LoginVerification.jar");
		// For part "001" the source is
		// ../001_LoginVerification/target/LoginVerification-001-1.0.jar, so that module must be
		// built before the tests run.
		Files.copy(Path.of("..", part + "_LoginVerification", "target", "LoginVerification-" + part + "-1.0.jar"), jar);
		plugin = pm.loadPlugin(jar.toFile());
		pm.enablePlugin(plugin);
	}

	@AfterEach
	void disableAll() {
		ONLINE.clear();
		LOG.clear();
		// clearPlugins disables the plugin, so its disable logic runs after every test.
		pm.clearPlugins();
	}

	Player player(String name, boolean bypass) {
		Player p = mock(Player.class);
		when(p.getName()).thenReturn(name);
		// Deriving the UUID from the name bytes gives the same UUID for the same name on every
		// call, which part 002's config keys rely on.
		when(p.getUniqueId()).thenReturn(UUID.nameUUIDFromBytes(name.getBytes()));
		when(p.hasPermission("LoginVerification.Bypass")).thenReturn(bypass);
		// The plugin's move handling sees this position through the mock.
		when(p.getLocation()).thenReturn(new Location(world, 10.2, 64, -3.7));
		when(p.getServer()).thenReturn(SERVER);
		return p;
	}

	Player join(String name) {
		Player p = player(name, false);
		// The join message is null because the plugin's replies are read through sendMessage, not
		// the broadcast.
		pm.callEvent(new PlayerJoinEvent(p, null));
		return p;
	}

	/** The messages sent to a player since the last call, without the part's prefix and colours. */
	static List<String> said(Player p) {
		// Assumes each sendMessage call passed one String. Colour codes are removed and then a
		// leading bracketed prefix, so "§c[Tag] §7Hi" becomes "Hi".
		List<String> messages = mockingDetails(p).getInvocations().stream()
				.filter(i -> i.getMethod().getName().equals("sendMessage"))
				.map(i -> ((String) i.getArgument(0)).replaceAll("§.", "").replaceFirst("^\\[[^]]*\\] ", "")).toList();
		// This clears every recorded call, including addPotionEffect and teleport, so verify those
		// before calling said.
		clearInvocations(p);
		return messages;
	}

	static final List<String> REGISTER_PROMPT = List.of("You don't have an account, please create one.",
			"Please input: '/register <username> <password>'");
	static final List<String> LOGIN_PROMPT = List.of("Welcome back, please login to your account.",
			"Please input: '/login <username> <password>'");
	static final List<String> LOGIN_REFUSED = List.of("Incorrect login details, please try again!",
			"Please input: '/login <username> <password>'");

	YamlConfiguration config() {
		return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "LoginVerification/config.yml"));
	}

	String stored(Player p, String field) {
		// For "username", part 001 reads "Username.bob" and part 002 reads "<uuid>SSD.username".
		// Both read the file again from disk, so they only see what the plugin has saved.
		String key = part.equals("001") ? field.substring(0, 1).toUpperCase() + field.substring(1) + "." + p.getName()
				: p.getUniqueId() + "SSD." + field;
		return config().getString(key);
	}

	boolean cancelled(Event e) {
		pm.callEvent(e);
		// Only Cancellable events can be passed; any other event fails the cast.
		return ((Cancellable) e).isCancelled();
	}

	boolean chatCancelled(Player p) {
		// The async flag is false, so the chat event fires on the test thread like every other
		// event.
		return cancelled(new AsyncPlayerChatEvent(false, p, "hi", new HashSet<>()));
	}

	@Test
	void enableAsksOnlinePlayersAndWritesConfig() throws Exception {
		// The player is added before enable() so the plugin's start-up prompt reaches it.
		Player online = player("bob", false);
		ONLINE.add(online);
		enable();
		assertTrue(LOG.contains("[LoginVerification] <!> Login Verification has been enabled!"));
		assertTrue(new File(dir.toFile(), "LoginVerification/config.yml").isFile());
		assertEquals(REGISTER_PROMPT, said(online));
		assertTrue(chatCancelled(online));
	}

	@Test
	void joinPrompt() throws Exception {
		enable();
		Player bob = join("bob");
		verify(bob).addPotionEffect(argThat(e -> e.getType().equals(PotionEffectType.BLINDNESS)));
		assertEquals(REGISTER_PROMPT, said(bob));

		// Registering creates an account, so the second join must give the login prompt and not
		// the register prompt.
		commands.dispatch(bob, "register bob secret");
		said(bob);
		pm.callEvent(new PlayerJoinEvent(bob, null));
		assertEquals(LOGIN_PROMPT, said(bob));

		// true grants LoginVerification.Bypass, so this player skips verification and can chat.
		Player op = player("op", true);
		pm.callEvent(new PlayerJoinEvent(op, null));
		verify(op).playSound(any(), eq(Sound.LEVEL_UP), anyFloat(), anyFloat());
		assertEquals(List.of("You don't require verification! You're all good."), said(op));
		assertFalse(chatCancelled(op));
	}

	@Test
	void register() throws Exception {
		enable();
		Player bob = join("bob");
		said(bob);
		// With one argument missing, the plugin replies with usage and stores nothing.
		commands.dispatch(bob, "register bob");
		assertEquals(List.of("Incorrect usage, to register an account:", "Please input: '/register <username> <password>'"), said(bob));
		assertNull(stored(bob, "username"));

		// The stored username keeps the case as typed ("Bob"), and the password must not be stored
		// in plain text.
		commands.dispatch(bob, "register Bob secret");
		List<String> made = new ArrayList<>(List.of("You made a new account with the username of Bob"));
		made.addAll(LOGIN_PROMPT);
		assertEquals(made, said(bob));
		assertEquals("Bob", stored(bob, "username"));
		assertFalse(stored(bob, "password").contains("secret"));

		// A player who has an account but is not logged in cannot replace it.
		commands.dispatch(bob, "register other pass");
		assertEquals(List.of("You need to be logged in to register a new account!"), said(bob));
		assertEquals("Bob", stored(bob, "username"));

		commands.dispatch(bob, "login bob secret");
		said(bob);
		commands.dispatch(bob, "register other pass");
		assertEquals("You replaced your old account with this new one!", said(bob).get(0));
		assertEquals("other", stored(bob, "username"));
		// Replacing the account logs the player out again, so chat is blocked once more.
		assertTrue(chatCancelled(bob));

		CommandSender console = mock(CommandSender.class);
		commands.dispatch(console, "register console pass");
		// A sender that is not a Player gets no reply at all.
		verifyNoInteractions(console);
	}

	@Test
	void login() throws Exception {
		enable();
		Player bob = join("bob");
		said(bob);
		commands.dispatch(bob, "login bob secret");
		assertEquals(LOGIN_REFUSED, said(bob));
		commands.dispatch(bob, "register bob secret");
		said(bob);
		commands.dispatch(bob, "login bob wrong");
		assertEquals(LOGIN_REFUSED, said(bob));
		commands.dispatch(bob, "login bob");
		assertEquals(LOGIN_REFUSED, said(bob));

		// Login succeeds with a different case in both username and password. The welcome line
		// uses the player's name "bob", not the typed "BOB".
		commands.dispatch(bob, "login BOB SeCrEt");
		verify(bob).removePotionEffect(PotionEffectType.BLINDNESS);
		assertEquals(List.of("Welcome back bob, have fun!"), said(bob));
		assertFalse(chatCancelled(bob));
		commands.dispatch(bob, "login bob secret");
		assertEquals(List.of("You are already logged in!"), said(bob));
	}

	@Test
	void lockdownUntilLoggedIn() throws Exception {
		enable();
		Player bob = join("bob");
		Player op = player("op", true);
		pm.callEvent(new PlayerJoinEvent(op, null));
		Block block = mock(Block.class);
		when(world.getBlockAt(any(Location.class))).thenReturn(block);
		when(block.getLocation()).thenReturn(new Location(world, 10, 64, -4));
		said(bob);

		assertTrue(cancelled(new PlayerMoveEvent(bob, bob.getLocation(), new Location(world, 11, 64, -3))));
		// The teleport target is the mocked block's location (10, 64, -4) moved by 0.5 on x and z.
		verify(bob).teleport(new Location(world, 10.5, 64, -3.5));
		assertTrue(cancelled(new PlayerInteractEvent(bob, Action.LEFT_CLICK_BLOCK, null, block, BlockFace.UP)));
		assertTrue(chatCancelled(bob));
		assertEquals(List.of("You need to login in order to interact.", "You need to login in order to communicate."), said(bob));
		assertTrue(cancelled(new PlayerCommandPreprocessEvent(bob, "/help")));
		assertEquals(List.of("You need to login in order to use other commands."), said(bob));
		// /register and /login must get past the command lock so a locked player can still verify.
		assertFalse(cancelled(new PlayerCommandPreprocessEvent(bob, "/register bob secret")));
		assertFalse(cancelled(new PlayerCommandPreprocessEvent(bob, "/login bob secret")));
		assertTrue(cancelled(new EntityDamageEvent(bob, DamageCause.FALL, 1)));
		// Damage to a player who is not logged in is cancelled, even from a bypass player.
		assertTrue(cancelled(new EntityDamageByEntityEvent(bob, op, DamageCause.ENTITY_ATTACK, 1)));

		commands.dispatch(bob, "register bob secret");
		commands.dispatch(bob, "login bob secret");
		assertFalse(cancelled(new PlayerMoveEvent(bob, bob.getLocation(), new Location(world, 11, 64, -3))));
		assertFalse(cancelled(new PlayerInteractEvent(bob, Action.LEFT_CLICK_BLOCK, null, block, BlockFace.UP)));
		assertFalse(cancelled(new PlayerCommandPreprocessEvent(bob, "/help")));
		assertFalse(cancelled(new EntityDamageByEntityEvent(bob, op, DamageCause.ENTITY_ATTACK, 1)));
		// After login, damage is allowed in both directions between bob and the bypass player.
		assertFalse(cancelled(new EntityDamageByEntityEvent(op, bob, DamageCause.ENTITY_ATTACK, 1)));
	}

	@Test
	void quitLogsOut() throws Exception {
		enable();
		Player bob = join("bob");
		commands.dispatch(bob, "register bob secret");
		commands.dispatch(bob, "login bob secret");
		// Quitting drops the login, so chat is blocked again and a rejoin asks for login, since
		// the account still exists.
		pm.callEvent(new PlayerQuitEvent(bob, null));
		assertTrue(chatCancelled(bob));
		said(bob);
		pm.callEvent(new PlayerJoinEvent(bob, null));
		assertEquals(LOGIN_PROMPT, said(bob));
	}

	@Test
	void disableForgetsLoginsAndSavesConfig() throws Exception {
		enable();
		Player bob = join("bob");
		commands.dispatch(bob, "register bob secret");
		commands.dispatch(bob, "login bob secret");
		// The config file is deleted first, so the assertion below proves that disabling writes it
		// again.
		Files.delete(dir.resolve("LoginVerification/config.yml"));
		pm.disablePlugin(plugin);
		assertTrue(LOG.contains("[LoginVerification] <!> Login Verification has been disabled!"));
		assertEquals("bob", stored(bob, "username"));
		// Reads the public users field by reflection; it must be an empty list after disable.
		assertEquals(List.of(), plugin.getClass().getField("users").get(plugin));
	}

	@Test
	void noPermTellsThePlayer() throws Exception {
		enable();
		Player bob = player("bob", false);
		// noPerm must be a public method taking a Player, because it is looked up by reflection.
		plugin.getClass().getMethod("noPerm", Player.class).invoke(plugin, bob);
		assertEquals(List.of("You do not have permission to use this."), said(bob));
	}
}
