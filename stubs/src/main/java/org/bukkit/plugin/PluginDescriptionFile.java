// Stand-in for the Bukkit API: a plugin's plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile
{
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream in)
	{
		yaml = new Yaml().load(in);
	}

	public String getName()
	{
		// A missing key gives the text null here, whereas Bukkit rejects such a plugin.yml with an
		// InvalidDescriptionException.
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion()
	{
		return String.valueOf(yaml.get("version"));
	}

	public String getMain()
	{
		return String.valueOf(yaml.get("main"));
	}

	public Map<String, Map<String, Object>> getCommands()
	{
		return section("commands");
	}

	public Map<String, Map<String, Object>> getPermissions()
	{
		return section("permissions");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> section(String key)
	{
		Object section = yaml.get(key);
		return section == null ? Collections.<String, Map<String, Object>>emptyMap() : (Map<String, Map<String, Object>>) section;
	}
}
