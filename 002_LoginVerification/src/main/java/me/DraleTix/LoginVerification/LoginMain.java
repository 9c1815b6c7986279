package me.DraleTix.LoginVerification;

import java.util.ArrayList;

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

public class LoginMain extends JavaPlugin implements Listener{
	public ArrayList<String> users = new ArrayList<String>();
	public String pre = "§8[§6LoginVerification§8] §3";
	
	public void noPerm(Player p){
		p.sendMessage(pre + "§cYou do not have permission to use this.");
	}
	
	public void onEnable(){
		getLogger().info("<!> Login Verification has been enabled!");
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(this, this);
		pm.registerEvents(new LoginListener(this), this);
		saveConfig();
		users.clear();
		for (Player p : Bukkit.getOnlinePlayers()) {
			RequestLogin(p);
		}
	}
	public void RequestLogin(Player p){
		if(p.hasPermission("LoginVerification.Bypass")){
			p.playSound(p.getLocation(), Sound.LEVEL_UP, 5, 5);
			p.sendMessage(pre + "§eYou don't require verification! You're all good.");
			users.add(p.getName());
			return ;
		} else {
			if((getConfig().get(p.getUniqueId().toString() + "SSD.password") != null) &&
				getConfig().get(p.getUniqueId().toString() + "SSD.username") != null){
				p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 999999999, 1));
				p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
				p.sendMessage(pre + "§aWelcome back, please login to your account.");
				p.sendMessage(pre + "Please input: '/login <username> <password>'");
				return ;
			}
			p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 999999999, 1));
			p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
			p.sendMessage(pre + "§cYou don't have an account, please create one.");
			p.sendMessage(pre + "Please input: '/register <username> <password>'");
		}
	}
	public void onDisable(){
		getLogger().info("<!> Login Verification has been disabled!");
		users.clear();
		saveConfig();
	}
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player player = sender instanceof Player ? (Player) sender : null;
		if (cmd.getName().equalsIgnoreCase("register")) {
			if (sender instanceof Player) {
				String u = getConfig().getString(player.getUniqueId().toString() + "SSD.username");
				if(users.contains(player.getName()) || (u == null || u.equalsIgnoreCase(""))){
					if(args.length == 0 || args.length == 1){
						player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
						player.sendMessage(pre + "§cIncorrect usage, to register an account:");
						player.sendMessage(pre + "Please input: '/register <username> <password>'");
						return true;
					}
					if(args[0].equalsIgnoreCase(null) && args[1].equalsIgnoreCase(null)) {
						player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
						player.sendMessage(pre + "§cIncorrect usage, to register an account:");
						player.sendMessage(pre + "Please input: '/register <username> <password>'");
						return true;
					}
					String username = args[0];
					String password = args[1];
					if(users.contains(player.getName())) player.sendMessage(pre + "§5You replaced your old account with this new one!");
					player.removePotionEffect(PotionEffectType.BLINDNESS);
					player.playSound(player.getLocation(), Sound.LEVEL_UP, 5, 5);
					player.sendMessage(pre + "§aYou made a new account with the username of " + username);
					getConfig().set(player.getUniqueId().toString() + "SSD.username", username);
					getConfig().set(player.getUniqueId().toString() + "SSD.password", password);	
					saveConfig();
					users.remove(player.getName());
					RequestLogin(player);
					return true;
				}
				player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
				player.sendMessage(pre + "§cYou need to be logged in to register a new account!");
				return true;
			}
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("login")) {
			if (sender instanceof Player) {
				if(!users.contains(player.getName())){
					if(args.length == 0 || args.length == 1){
						player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
						player.sendMessage(pre + "§cIncorrect login details, please try again!");
						player.sendMessage(pre + "Please input: '/login <username> <password>'");
						return true;
					}
					final String username = getConfig().getString(player.getUniqueId().toString() + "SSD.username");
					final String password = getConfig().getString(player.getUniqueId().toString() + "SSD.password");
					if(args[0].equalsIgnoreCase(username) && args[1].equalsIgnoreCase(password)){
						player.removePotionEffect(PotionEffectType.BLINDNESS);
						player.playSound(player.getLocation(), Sound.LEVEL_UP, 5, 5);
						player.sendMessage(pre + "§aWelcome back " + username + ", have fun!");
						users.add(player.getName());
						return true;
					} else {
						player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
						player.sendMessage(pre + "§cIncorrect login details, please try again!");
						player.sendMessage(pre + "Please input: '/login <username> <password>'");
						return true;
					}
				}
				player.playSound(player.getLocation(), Sound.NOTE_PLING, 5, 5);
				player.sendMessage(pre + "§cYou are already logged in!");
				return true;
			}
			return true;
		}
		return true;
	}
}
