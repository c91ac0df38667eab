// Stand-in for the Bukkit API: static calls handed on to the one server.
package org.bukkit;

public final class Bukkit
{
	private static Server server;

	/**
	 * Replaces any earlier server silently; Bukkit refuses a second one.
	 */
	static void setServer(Server newServer)
	{
		server = newServer;
	}

	public static Server getServer()
	{
		return server;
	}

	public static void broadcastMessage(String message)
	{
		server.broadcastMessage(message);
	}

	public static World getWorld(String name)
	{
		return server.getWorld(name);
	}
}
