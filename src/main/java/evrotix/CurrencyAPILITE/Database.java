/*
 * Keeps a flat key-value store in memory and persists it as "key: value" lines in a text file. The
 * constructor normalises the path and, unless told not to, fills the map by reading the file line
 * by line, logging and skipping bad lines. Callers then read or change entries through the public
 * map or the typed helpers, which encode a location as one comma-separated string. Save rewrites
 * the whole file from the map, choosing UTF-8 or the platform charset from the shared API flag
 * both when reading and writing.
 */
package evrotix.CurrencyAPILITE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Database {

	public String FileName;
	/**
	 * Holds both loaded and newly set entries; as a HashMap it gives no order, so saved lines may
	 * come out in any order.
	 */
	public HashMap<String, String> Map = new HashMap<String, String>();

	public Database(String FileName) {
		this(FileName, false);
	}

	public Database(String FileName, boolean DontLoad) {
		// Backslashes become the platform separator and any ".txt" becomes ".yml", so
		// "data\\a.txt" on Unix opens "data/a.yml".
		this.FileName = FileName.replace("\\", File.separator);
		this.FileName = this.FileName.replace(".txt", ".yml");

		if (!DontLoad) {
			System.out.println("Database: " + this.FileName);

			// A missing file leaves the map empty; a later Save writes it.
			if (!new File(this.FileName).isFile())
				return;

			ReadFile(this.FileName);
		}
	}

	private void ReadFile(String FileName) {
		BufferedReader in;
		try {
			CharsetDecoder decoder = null;
			if (API.UseUTF8) {
				decoder = Charset.forName("UTF-8").newDecoder();
				decoder.onMalformedInput(CodingErrorAction.REPLACE);
				decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			} else {
				decoder = Charset.defaultCharset().newDecoder();
				decoder.onMalformedInput(CodingErrorAction.REPLACE);
				decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			}
			System.out.println("[Database] Decoder -> " + decoder.charset().name());
			in = new BufferedReader(new InputStreamReader(new FileInputStream(this.FileName), decoder));
			String zeile = null;
			int line = 1;
			while ((zeile = in.readLine()) != null) {
				// A malformed line is logged with its 1-based number and skipped, while an
				// IOException from the reader stops the rest of the read.
				try {
					ReadLine(zeile);
				} catch (Exception e) {
					System.out.println("Error while reading line " + line + " --> " + zeile);
					e.printStackTrace();
					System.out.println("________________________");
				}
				line++;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void ReadLine(String Line) throws IOException {
		// Comment lines, including the header Save writes, and blank lines are ignored.
		if (Line.startsWith("#") || Line.trim().equals(""))
			return;

		if (!Line.contains(":"))
			throw new IOException("There isnt a ':'!");

		// Only the first colon splits, so "spawn: w,1,2" gives key "spawn" and value "w,1,2",
		// keeping any later colons in the value.
		String key = Line.substring(0, Line.indexOf(":")).trim();
		String value = Line.substring(Line.indexOf(":") + 1).trim();

		Map.put(key, value);
	}

	/**
	 * Stores block coordinates plus yaw and pitch, e.g. "world,10,64,-3,90.0,0.0", which
	 * GetLocation parses back in the same order.
	 */
	public void Set(String Key, Location location) {
		Map.put(Key, location.getWorld().getName() + "," + location.getBlockX() + "," + location.getBlockY() + ","
				+ location.getBlockZ() + "," + location.getYaw() + "," + location.getPitch());
	}

	public int GetInt(String Key) {
		// Throws NumberFormatException when the key is absent or its value is not an integer.
		return Integer.parseInt(Map.get(Key));
	}

	public Location GetLocation(String Key) {
		if (!Map.containsKey(Key))
			return null;

		String[] v = Map.get(Key).split(",");
		return new Location(Bukkit.getWorld(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
				Double.parseDouble(v[3]), Float.parseFloat(v[4]), Float.parseFloat(v[5]));
	}

	public void Save() {
		Save("");
	}

	public void Save(String Comment) {
		BufferedWriter out;
		try {
			CreateFile();

			CharsetEncoder encoder = null;
			if (API.UseUTF8) {
				encoder = Charset.forName("UTF-8").newEncoder();
				encoder.onMalformedInput(CodingErrorAction.REPORT);
				encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			} else {
				encoder = Charset.defaultCharset().newEncoder();
				encoder.onMalformedInput(CodingErrorAction.REPLACE);
				encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			}
			System.out.println("[Database] Encoder -> " + encoder.charset().name());
			for (char c : new char[] { '&', '§', '#' })
				if (!encoder.canEncode(c))
					System.out.println("[Database] Encoder can't encode char '" + c + "'!");

			// When the flag is set and the encoder cannot write '§', each '§' in a saved line is
			// written as '&' instead.
			boolean shouldReplace = API.WorkaroundForAmperChar && !encoder.canEncode('§');
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileName), encoder));

			if (!Comment.equals("")) {
				out.write("#" + Comment);
				out.write(System.getProperty("line.separator"));
			}

			for (Map.Entry<String, String> e : Map.entrySet()) {
				String s = e.getKey() + ": " + e.getValue();
				if (shouldReplace)
					s = s.replace('§', '&');

				out.write(s);
				out.write(System.getProperty("line.separator"));
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void CreateFile() {
		// Parent directories are created so the FileOutputStream can open a file inside a folder
		// that does not exist yet.
		File p = new File(FileName).getParentFile();
		if (p != null)
			p.mkdirs();
		new File(FileName);
	}
}
