// Stand-in for the Bukkit API: an online player; what it is sent, its level, kick and ban go to the server's output.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender
{
	private final Server server;
	private final String name;
	private final InetSocketAddress address;

	public Player(Server server, String name, InetSocketAddress address)
	{
		this.server = server;
		this.name = name;
		this.address = address;
	}

	/**
	 * Always the offline id from the name, unlike an online-mode server.
	 */
	public UUID getUniqueId()
	{
		return Server.offlineId(name);
	}

	public String getName()
	{
		return name;
	}

	public InetSocketAddress getAddress()
	{
		return address;
	}

	public void sendMessage(String message)
	{
		server.print("[" + name + "] " + message);
	}

	public boolean hasPermission(String permission)
	{
		return server.grants(this, permission);
	}

	public void setBanned(boolean banned)
	{
		server.banName(name, banned);
	}

	public void kickPlayer(String reason)
	{
		server.leave(this, name + " was kicked: " + reason);
	}

	public void setLevel(int level)
	{
		server.print(name + "'s level is now " + level);
	}
}
