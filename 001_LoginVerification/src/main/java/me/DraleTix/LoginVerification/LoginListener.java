/*
 * Keeps players whose names are not in a LoginMain's shared users collection from acting until
 * they are listed there. Each handler reads that collection through the static configGetter, which
 * the constructor sets. Handlers cancel movement, interaction, chat, damage taken or dealt, and
 * any command other than /register and /login. Joining hands the player to RequestLogin, and
 * quitting removes the name, so each new session starts unlisted.
 */
package me.DraleTix.LoginVerification;

import java.util.ArrayList;

import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class LoginListener implements Listener {
	/**
	 * Static so every handler reaches the same LoginMain; it stays null until an instance is
	 * constructed.
	 */
	public static LoginMain configGetter;

	public LoginListener(LoginMain main) {
		LoginListener.configGetter = main;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		configGetter.RequestLogin(p);
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		if (configGetter.users.contains(p.getName())) {
			configGetter.users.remove(p.getName());
		}
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e) {
		Player p = e.getPlayer();
		if (!configGetter.users.contains(p.getName())) {
			// The teleport target comes from a block location, which has zero yaw and pitch, so
			// the player's view direction is reset as well.
			e.setCancelled(true);
			// Snap the player to the centre of the block they stand on
			p.teleport(p.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5));
		}
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		Player p = e.getPlayer();
		if (!configGetter.users.contains(p.getName())) {
			e.setCancelled(true);
			p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
			p.sendMessage(configGetter.pre + "§cYou need to login in order to interact.");
		}
	}

	@EventHandler
	public void onEntityDamage(EntityDamageEvent e) {
		Entity p = e.getEntity();
		if (p instanceof Player) {
			// Only player victims are protected here; other entities still take damage.
			if (!configGetter.users.contains(p.getName())) {
				e.setCancelled(true);
			}
		}
	}

	@EventHandler
	public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
		Entity dam = e.getDamager();
		// Blocks only unlisted attackers, whatever they hit; an unlisted victim is covered by
		// onEntityDamage instead.
		if (dam instanceof Player) {
			if (!configGetter.users.contains(dam.getName())) {
				e.setCancelled(true);
			}
		}
	}

	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		if (!configGetter.users.contains(p.getName())) {
			e.setCancelled(true);
			p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
			p.sendMessage(configGetter.pre + "§cYou need to login in order to communicate.");
		}
	}

	/**
	 * HIGHEST runs this after lower-priority handlers, so its cancel decision comes late.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPreCommand(PlayerCommandPreprocessEvent event) {
		// Only the first space-separated word is checked, so "/login secret" passes while "/LOGIN"
		// is blocked, because contains matches case exactly.
		String[] args = event.getMessage().split(" ");
		String cmd = args[0];
		Player p = event.getPlayer();
		// Commands allowed before logging in
		ArrayList<String> cmds = new ArrayList<String>();
		cmds.add("/register");
		cmds.add("/login");

		if (!configGetter.users.contains(p.getName()) && !cmds.contains(cmd)) {
			p.sendMessage(configGetter.pre + "§cYou need to login in order to use other commands.");
			event.setCancelled(true);
		}
	}
}
