/*
 * Keeps players blinded and prompted until they log in to an account stored in the plugin config
 * under "Username.<player name>" and "Password.<player name>". RequestLogin decides each player's
 * state: bypass holders go straight into the shared users list, and everyone else is blinded and
 * told to /login or /register. /register writes the username and a salted hash, then drops the
 * player from users and runs RequestLogin again, so they must log in with the new details. /login
 * checks both arguments against the config and adds the player to users.
 */
package me.DraleTix.LoginVerification;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LoginMain extends JavaPlugin implements Listener {
	// Names of players who are logged in or bypass verification
	// synchronized: the chat listener reads it from the async chat thread
	public List<String> users = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Section-sign colour codes; prepended to every message the plugin sends.
	 */
	public String pre = "§8[§6Login Verification§8] §3";

	public void noPerm(Player p) {
		p.sendMessage(pre + "§cYou do not have permission to use this.");
	}

	@Override
	public void onEnable() {
		getLogger().info("<!> Login Verification has been enabled!");
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(this, this);
		pm.registerEvents(new LoginListener(this), this);
		saveConfig();
		// Clearing first and re-requesting every online player means anyone online when the plugin
		// enables must log in again, unless they hold the bypass permission.
		users.clear();
		for (Player p : Bukkit.getOnlinePlayers()) {
			RequestLogin(p);
		}
	}

	public void RequestLogin(Player p) {
		// Bypass holders skip the config lookup and blindness entirely.
		if (p.hasPermission("LoginVerification.Bypass")) {
			p.playSound(p.getLocation(), Sound.LEVEL_UP, 5, 5);
			p.sendMessage(pre + "§eYou don't require verification! You're all good.");
			this.users.add(p.getName());
			return;
		}
		// Both keys must exist to count as a returning account; if either is missing the player
		// gets the register prompt.
		if (this.getConfig().get("Password." + p.getName()) != null
				&& this.getConfig().get("Username." + p.getName()) != null) {
			// Amplifier 1 with a 999999999-tick duration; it lasts until /login or /register
			// removes it.
			p.addPotionEffect(
					new PotionEffect(PotionEffectType.BLINDNESS, 999999999, 1));
			p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
			p.sendMessage(pre + "§aWelcome back, please login to your account.");
			p.sendMessage(pre + "Please input: '/login <username> <password>'");
		} else {
			p.addPotionEffect(
					new PotionEffect(PotionEffectType.BLINDNESS, 999999999, 1));
			p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
			p.sendMessage(pre + "§cYou don't have an account, please create one.");
			p.sendMessage(pre + "Please input: '/register <username> <password>'");
		}
	}

	// Salted PBKDF2 hash kept in place of a password, taken lower-cased as /login ignores its case
	public String hashPassword(String password, byte[] salt) {
		try {
			// 65536 iterations of HMAC-SHA256 give a 256-bit key, and lower-casing makes "Secret"
			// and "secret" hash the same.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toLowerCase(Locale.ROOT).toCharArray(), salt, 65536, 256)).getEncoded();
			// Stored as "PBKDF2$<salt>$<hash>"; the Base64 alphabet has no '$', so passwordMatches
			// can split on it safely.
			return "PBKDF2$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// Whether a password matches the stored one: its hash, or the plain password an older account holds
	public boolean passwordMatches(String password, String stored) {
		if (stored == null || !stored.startsWith("PBKDF2$")) {
			// A null stored value never matches, because equalsIgnoreCase(null) returns false.
			return password.equalsIgnoreCase(stored);
		}
		// Element 1 of the split is the salt; re-hashing with it reproduces the whole stored
		// string only for the same lower-cased password.
		return hashPassword(password, Base64.getDecoder().decode(stored.split("\\$")[1])).equals(stored);
	}

	@Override
	public void onDisable() {
		getLogger().info("<!> Login Verification has been disabled!");
		this.users.clear();
		this.saveConfig();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Null for the console; each command branch returns before touching it when the sender is
		// not a player.
		Player player = sender instanceof Player ? (Player) sender : null;
		if (cmd.getName().equalsIgnoreCase("register")) {
			if (!(sender instanceof Player)) {
				return true;
			}
			String u = this.getConfig().getString("Username." + player.getName());
			// Registering is allowed when already logged in (replacing the account) or when no
			// username is stored; a player with an account who has not logged in is refused.
			if (this.users.contains(player.getName()) || u == null || u.equalsIgnoreCase("")) {
				// Requires at least two arguments; anything after the second is ignored.
				if (args.length != 0 && args.length != 1) {
					if (args[0].equalsIgnoreCase(null) && args[1].equalsIgnoreCase(null)) {
						player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
						player.sendMessage(pre + "§cIncorrect usage, to register an account:");
						player.sendMessage(pre + "Please input: '/register <username> <password>'");
						return true;
					} else {
						String username = args[0];
						String password = args[1];
						if (this.users.contains(player.getName())) {
							player.sendMessage(pre + "§5You replaced your old account with this new one!");
						}
						player.removePotionEffect(PotionEffectType.BLINDNESS);
						player.playSound(player.getLocation(), Sound.LEVEL_UP, 5, 5);
						player.sendMessage(pre + "§aYou made a new account with the username of " + username);
						this.getConfig().set("Username." + player.getName(), username);
						// A fresh 16-byte salt each time, so the same password gives a different
						// stored string per registration.
						byte[] salt = new byte[16];
						new SecureRandom().nextBytes(salt);
						this.getConfig().set("Password." + player.getName(), hashPassword(password, salt));
						this.saveConfig();
						// Removing the player and re-running RequestLogin re-blinds a non-bypass
						// player and shows the login prompt, since both config keys now exist.
						this.users.remove(player.getName());
						RequestLogin(player);
						return true;
					}
				}
				player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
				player.sendMessage(pre + "§cIncorrect usage, to register an account:");
				player.sendMessage(pre + "Please input: '/register <username> <password>'");
				return true;
			}
			player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
			player.sendMessage(pre + "§cYou need to be logged in to register a new account!");
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("login")) {
			if (!(sender instanceof Player)) {
				return true;
			}
			// Players already in users cannot log in a second time.
			if (this.users.contains(player.getName())) {
				player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
				player.sendMessage(pre + "§cYou are already logged in!");
				return true;
			}
			if (args.length != 0 && args.length != 1) {
				String username = this.getConfig().getString("Username." + player.getName());
				String password = this.getConfig().getString("Password." + player.getName());
				// The username is compared ignoring case; if nothing is stored, the comparison
				// with null fails and the login is rejected.
				if (!args[0].equalsIgnoreCase(username) || !passwordMatches(args[1], password)) {
					player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
					player.sendMessage(pre + "§cIncorrect login details, please try again!");
					player.sendMessage(pre + "Please input: '/login <username> <password>'");
					return true;
				}
				player.removePotionEffect(PotionEffectType.BLINDNESS);
				player.playSound(player.getLocation(), Sound.LEVEL_UP, 5, 5);
				player.sendMessage(pre + "§aWelcome back " + username + ", have fun!");
				this.users.add(player.getName());
				return true;
			}
			player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
			player.sendMessage(pre + "§cIncorrect login details, please try again!");
			player.sendMessage(pre + "Please input: '/login <username> <password>'");
			return true;
		}
		// Any other command name is accepted silently, so the server never shows a usage message.
		return true;
	}
}
