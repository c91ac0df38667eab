// Stand-in for the Bukkit API: what the server and other code know of a plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin
{
	Logger getLogger();

	PluginDescriptionFile getDescription();

	String getName();
}
