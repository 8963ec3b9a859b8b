package unnamed;

import java.util.Hashtable;

// Кэш картинок строк текста: ключ (pageId << 8) | номер строки
public final class Cache {
	public static Hashtable lines = new Hashtable();

	/**
	 * Drops every line image; getLineImage calls it once more than 300 are cached.
	 */
	public static void reload() {
		lines.clear();
	}
}
