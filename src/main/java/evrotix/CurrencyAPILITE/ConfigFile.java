/*
 * Maps the public fields of a subclass to and from a text file of name: value lines using
 * reflection. Load reads the file through Database, converts each value to its field's type and
 * collects the names the file lacks. Save then rewrites the file from the current field values,
 * but only when a key was missing or when it is called with null. Fields whose names start with $
 * are skipped in both directions.
 */
package evrotix.CurrencyAPILITE;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class ConfigFile 
{
	protected void Load(Plugin plugin, String File)
	{
		plugin.getLogger().info("[Config] Loading config... " + File);

		try
		{
			List<String> UnkownKeys = new ArrayList<String>();

			Database db = new Database(File);
			Class<? extends ConfigFile> c = getClass();
			for (Field f : c.getFields())
			{
				// A leading $ keeps a public field out of both loading and saving.
				if (f.getName().startsWith("$")) //Skip
					continue;

				try
				{
					if (db.Map.containsKey(f.getName()))
					{
						if (f.getType() == String.class)
						{
							// With the workaround on, & in a text value becomes §, so &c in the
							// file yields the color code §c.
							if (API.WorkaroundForAmperChar == true)
								f.set(this, db.Map.get(f.getName()).replace('&', '§'));
							else
								f.set(this, db.Map.get(f.getName()));
						}
						else if (f.getType() == int.class)
						{
							f.setInt(this, Integer.parseInt(db.Map.get(f.getName())));
						}
						else if (f.getType() == float.class)
						{
							f.setFloat(this, Float.parseFloat(db.Map.get(f.getName())));
						}
						else if (f.getType() == boolean.class)
						{
							// Any text other than true, in any case, sets false.
							f.setBoolean(this, db.Map.get(f.getName()).equalsIgnoreCase("true"));
						}
						else if (f.getType() == char.class)
						{
							String s = db.Map.get(f.getName());
							if (s.length() > 1)
								plugin.getLogger().warning("[Config] Only using first char of " + s + " at key " + f.getName());

							// An empty value throws here and is caught below, leaving the default
							// in place.
							f.setChar(this, s.charAt(0));
						}
						else
						{
							plugin.getLogger().warning("[Config] Unkown type! " + f.getType().toString() + " " + f.getName());
						}
					}
					else
					{
						// Missing keys keep their default and trigger the resave below, which adds
						// them to the file.
						UnkownKeys.add(f.getName());
						plugin.getLogger().info("[Config] Unkown key -> " + f.getName());
					}
				}
				catch (Exception e) //Just to be sure
				{
					// One bad value only skips its own field; the remaining fields still load.
					plugin.getLogger().warning("[Config] Error while reading config " + f.getName());
					e.printStackTrace();
				}
			}

			//Resave
			Save(plugin, File, UnkownKeys);
		}
		catch (Exception e) //Just to be sure
		{
			e.printStackTrace();
		}
	}

	protected void Save(Plugin plugin, String File, List<String> UnkownKeys)
	{
		// An empty non-null list means the file already had every key, so it is left as it is.
		if (UnkownKeys != null && UnkownKeys.size() == 0)
			return;

		try
		{
			plugin.getLogger().info("[Config] Saving config... " + File);
			new Database(File, true).Save();

			//Get charset
			CharsetEncoder encoder;
			// UTF-8 reports characters it can't encode as errors, while the platform default
			// charset substitutes a replacement instead.
			if (API.UseUTF8 == true)
			{
				encoder = Charset.forName("UTF-8").newEncoder();
				encoder.onMalformedInput(CodingErrorAction.REPORT);
				encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			}
			else
			{
				encoder = Charset.defaultCharset().newEncoder();
				encoder.onMalformedInput(CodingErrorAction.REPLACE);
				encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			}
			plugin.getLogger().info("[Config] Encoder -> " + encoder.charset().name());

			//Test encoder
			for (char c : new char[] { '&', '§', '#' })
				if (encoder.canEncode(c) == false)
					plugin.getLogger().warning("[Config] Encoder can't encode char '" + c + "'!");

			// § is written back as & only when the encoder can't encode it, reversing the
			// replacement Load makes.
			boolean shouldReplace = (API.WorkaroundForAmperChar == true) && (encoder.canEncode('§') == false);

			// FileOutputStream truncates the file, so every field is written afresh.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(File), encoder));
			writer.write("#Config file for " + plugin.getName() + ", use # for comments" + System.getProperty("line.separator"));
			writer.write("#Last saved: " + plugin.getDescription().getVersion() + System.getProperty("line.separator"));
			writer.write("\r\n");

			Class<? extends ConfigFile> c = getClass();
			for (Field f : c.getFields())
			{
				if (f.getName().startsWith("$")) //Skip
					continue;

				try
				{
					// Null fields are left out of the file and logged.
					if (f.get(this) != null)
					{
						//Save value
						String s = f.getName() + ": " + f.get(this).toString() + System.getProperty("line.separator");
						if (shouldReplace)
							s = s.replace('§', '&');
						writer.write(s);
					}
					else
					{
						plugin.getLogger().warning("[Config] Key is null! " + f.getName());
					}
				}
				catch (Exception e) //Just to be sure
				{
					plugin.getLogger().warning("[Config] Error while reading key " + f.getName());
					e.printStackTrace();
				}
			}

			//Close file handle
			writer.close();
		}
		catch (Exception e) //Just to be sure
		{
			e.printStackTrace();
		}
	}

	//Other stuff
	protected void LogObsoleteWarning(Logger log, String Value)
	{
		String msg = "[Config] %s is obsolete! Please set this value to the default value and find a workaround. The value is going to get removed in a newer version.";
		// Value fills the %s, normally a key name.
		log.warning(String.format(msg, Value));
	}
}
