import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Поиск в базе сайта gdebankomat.com
 */
public class GdeBankomat {
	/**
	 * One-based index into area, as used in the site's region parameter; 0 means no region has
	 * been resolved yet.
	 */
	public static int areaId = 0;
	public static String townId = "";
	public static String bankId ="";
	public static final String[]area = {
		"АР Крым",
		"Винницкая",
		"Волынская",
		"Днепропетровская",
		"Донецкая",
		"Житомирская",
		"Закарпатская",
		"Запорожская",
		"Ивано-Франковская",
		"Киевская",
		"Кировоградская",
		"Луганская",
		"Львовская",
		"Николаевская",
		"Одесская",
		"Полтавская",
		"Ровенская",
		"Сумская",
		"Тернопольская",
		"Харьковская",
		"Херсонская",
		"Хмельницкая",
		"Черкасская",
		"Черниговская",
		"Черновицкая"
	};
	/**
	 * Map from town name to site id, filled by towns().
	 */
	public static Hashtable towns = new Hashtable();
	/**
	 * Map from lower-cased bank name to site id, filled by banks() and cleared at the start of
	 * each call to it.
	 */
	public static Hashtable banks = new Hashtable();
	
	/**
	 * Список городов в области.<br>
	 * При первом поиске города в области, результат кэшируется.<br>
	 * При повторном поиске города в этой области уже используется кэш.<br>
	 * @param oblast - Область - как выбрал пользователь
	 * @return Список городов, если все ок, иначе пусто или сообщение об ошибке.
	 */
	public static Vector towns(String oblast) {
		Vector v = new Vector();
		// Uses a prefix match, so text after the region name is allowed. If nothing matches,
		// areaId keeps its previous value.
		for (int i=0;i<area.length;i++) {
			if (oblast.startsWith(area[i])) {
				areaId=i+1;
			}
		}
		String adress = "http://gdebankomat.com/search/towns/?id="+areaId;
		// The raw HTML is cached under the region name, so a second lookup skips the network.
		if (Location.availableRecord(oblast)) {
			String towns = Location.getRecord(oblast);
			if (towns.indexOf("<option")!=-1) {
				// The first option is skipped, because end moves past the first closing option
				// tag.
				int start = towns.indexOf("\">")+2;
				int end = towns.indexOf("</option>")+"</option>".length();
				towns = towns.substring(end, towns.length());
				while (towns.indexOf("<option") != -1) {
					// Each option gives a value attribute, used as the id, and a visible text,
					// used as the name and key.
					start = towns.indexOf("value=\"") + "value=\"".length();
					end = towns.indexOf("\">");
					String key = towns.substring(start, end);
					start = towns.indexOf("\">") + 2;
					end = towns.indexOf("</option>");
					v.addElement(towns.substring(start, end));
					GdeBankomat.towns.put(towns.substring(start, end), key);
					towns = towns.substring(end + "</option>".length(), towns.length());
				}
			}
		} else {
			try {
				HttpConnection c = (HttpConnection) Connector.open(adress);
				c.setRequestMethod(HttpConnection.GET);
				int responce = c.getResponseCode();
				// A non-200 response returns an empty list and caches nothing.
				if (responce == HttpConnection.HTTP_OK) {
					// ответ получен создаем буффер
					InputStream istr = c.openInputStream();
					ByteArrayOutputStream bstr = new ByteArrayOutputStream();
					final int length = 1024;
					byte[] bb = new byte[length];
					int rc = 0;
					// чтение
					do {
						rc = istr.read(bb, 0, length);
						if (rc != -1) {
							bstr.write(bb, 0, rc);
						}
					} while (rc != -1);
					bb = bstr.toByteArray();
					istr.close();
					c.close();
					String towns = new String(bb, "UTF-8");
					Location.setRecord(oblast, towns);
					if (towns.indexOf("<option")!=-1) {
						int start = towns.indexOf("\">")+2;
						int end = towns.indexOf("</option>")+"</option>".length();
						towns = towns.substring(end, towns.length());
						while (towns.indexOf("<option")!=-1) {
							start = towns.indexOf("value=\"") + "value=\"".length();
							end = towns.indexOf("\">");
							String key = towns.substring(start, end);
							start = towns.indexOf("\">") + 2;
							end = towns.indexOf("</option>");
							v.addElement(towns.substring(start, end));
							GdeBankomat.towns.put(towns.substring(start, end), key);
							towns = towns.substring(end + "</option>".length(), towns.length());
						}
					}
				}
			} catch (Exception e) {
				// On failure the exception text is returned as a list item, so callers cannot tell
				// it apart from a town name.
				v.addElement(e.toString());
			}
		}
		return v;
	}

	/**
	 * Список банков в городе.<br>
	 * При первом поиске банков в городе, результат кэшируется.<br>
	 * При повторном поиске банков в этом городе уже используется кэш.<br>
	 * @param oblast - Область - как выбрал пользователь
	 * @param city - Город - приводится к city id
	 * @return Список банков, если все ок, иначе пусто или сообщение об ошибке.
	 */
	public static Vector banks(String oblast, String city) {
		Vector v = new Vector();
		banks.clear();
		oblast = oblast.trim(); // отсекаем лишнее
		city = city.trim(); // отсекаем лишнее
		String town = "";
		// If the town is not mapped yet, the region's town list is loaded first. town is null if
		// the city is still unknown.
		if (towns.containsKey(city)) {
			town = (String) towns.get(city);
			townId = town;
		} else {
			towns(oblast); // получить id города
			town = (String) towns.get(city);
			townId = town;
		}
		// The region index is recomputed only when one was already set.
		if (areaId != 0) {
			for (int i = 0; i < area.length; i++) {
				if (oblast.startsWith(area[i])) {
					areaId = i + 1;
				}
			}
		}
		String adress = "http://gdebankomat.com/search/banks/?town=" + town + "&region=" + areaId;
		// Bank lists are cached under region plus "-" plus the town id.
		if (Location.availableRecord(oblast+"-"+town)) {
			String banks = Location.getRecord(oblast+"-"+town);
			if (banks.indexOf("<option")!=-1) {
				int start = banks.indexOf("\">")+2;
				int end = banks.indexOf("</option>")+"</option>".length();
				banks = banks.substring(end, banks.length());
				while (banks.indexOf("<option")!=-1) {
					start = banks.indexOf("value=\"") + "value=\"".length();
					end = banks.indexOf("\">");
					String key = banks.substring(start, end);
					start = banks.indexOf("\">") + 2;
					end = banks.indexOf("</option>");
					v.addElement(banks.substring(start, end));
					// Keys are lower-cased so that bankomats() can look them up after calling
					// toLowerCase.
					GdeBankomat.banks.put(banks.substring(start, end).toLowerCase(), key);
					banks = banks.substring(end + "</option>".length(), banks.length());
				}
			}
		} else {
			try {
				HttpConnection c = (HttpConnection) Connector.open(adress);
				c.setRequestMethod(HttpConnection.GET);
				int responce = c.getResponseCode();
				if (responce == HttpConnection.HTTP_OK) {
					// ответ получен создаем буффер
					InputStream istr = c.openInputStream();
					ByteArrayOutputStream bstr = new ByteArrayOutputStream();
					final int length = 1024;
					byte[] bb = new byte[length];
					int rc = 0;
					// чтение
					do {
						rc = istr.read(bb, 0, length);
						if (rc != -1) {
							bstr.write(bb, 0, rc);
						}
					} while (rc != -1);
					bb = bstr.toByteArray();
					istr.close();
					c.close();
					String banks = new String(bb, "UTF-8");
					Location.setRecord(oblast+"-"+town, banks);
					if (banks.indexOf("<option")!=-1) {
						int start = banks.indexOf("\">")+2;
						int end = banks.indexOf("</option>")+"</option>".length();
						banks = banks.substring(end, banks.length());
						while (banks.indexOf("<option")!=-1) {
							start = banks.indexOf("value=\"") + "value=\"".length();
							end = banks.indexOf("\">");
							String key = banks.substring(start, end);
							start = banks.indexOf("\">") + 2;
							end = banks.indexOf("</option>");
							v.addElement(banks.substring(start, end));
							GdeBankomat.banks.put(banks.substring(start, end).toLowerCase(), key);
							banks = banks.substring(end + "</option>".length(), banks.length());
						}
					}
				}
			} catch (Exception e) {
				v.addElement(e.toString());
			}
		}
		return v;
	}



	/**
	 * Получение списка адресов банкоматов с сайта gdebankomat.com<br>
	 * При первом поиске банкомата в городе, результат кэшируется.<br>
	 * При повторном поиске банкомата в этом городе уже используется кэш.<br>
	 * @param oblast - Область - как выбрал пользователь
	 * @param city - Город - приводится к city id
	 * @param bank - Банк - название, приводится к коду банка
	 * @return Адреса банкоматов, если все ок, иначе пусто или сообщение об ошибке.
	 */
	public static Vector bankomats(String oblast, String city, String bank) {
		Vector v = new Vector();
		oblast = oblast.trim(); // отсекаем лишнее
		city = city.trim(); // отсекаем лишнее
		bank = bank.toLowerCase().trim(); // отсекаем лишнее
		if (areaId != 0) {
			for (int i = 0; i < area.length; i++) {
				if (oblast.startsWith(area[i])) {
					areaId = i + 1;
				}
			}
		}
		String town = "";
		// Reuses the town id from the last banks() or towns() lookup, even if city has changed
		// since then.
		if (!townId.equals("")) {
			town = townId;
		} else {
			towns(oblast); // получить id города
			townId = (String) towns.get(city);
			town = townId;
		}
		// If the name is still unknown after loading the banks, bank keeps the lower-cased name
		// and that name is sent as the id.
		if (banks.containsKey(bank)) {
			bank = (String)banks.get(bank);
		} else {
			banks(oblast, city);
			if (banks.containsKey(bank.toLowerCase())) {
				bank = (String) banks.get(bank.toLowerCase());
			}
		}
		String adress = "http://gdebankomat.com/search/?region=" + areaId + "&town=" + town + "&bank=" + bank;
		// Addresses are cached under city plus "-" plus the bank id.
		if (Location.availableRecord(city+"-"+bank)) {
			String adresses = Location.getRecord(city+"-"+bank);
			// A page with the div but no link, such as one without machines, lists none.
			if (adresses.indexOf("</div")!=-1 && adresses.indexOf("_blank\">")!=-1) {
				int start = 0;
				int end = adresses.indexOf("_blank\">");
				// Parsing starts at the first link text. Each item keeps only the text after the
				// "&mdash;" entity, or the whole text when the entity is absent.
				adresses = adresses.substring(end, adresses.length());
				while (adresses.indexOf("<a ")!=-1) {
					start = adresses.indexOf("_blank\">") + "_blank\">".length();
					end = adresses.indexOf("</a>");
					String adres = adresses.substring(start, end);
					v.addElement(adres.indexOf("&mdash;") == -1 ? adres : adres.substring(adres.indexOf("&mdash;")+"&mdash;".length(),adres.length()));
					adresses = adresses.substring(end + "</a>".length(), adresses.length());
				}
			}
		} else {
			try {
				HttpConnection c = (HttpConnection) Connector.open(adress);
				c.setRequestMethod(HttpConnection.GET);
				int responce = c.getResponseCode();
				if (responce == HttpConnection.HTTP_OK) {
					// ответ получен создаем буффер
					InputStream istr = c.openInputStream();
					ByteArrayOutputStream bstr = new ByteArrayOutputStream();
					final int length = 1024;
					byte[] bb = new byte[length];
					int rc = 0;
					// чтение
					do {
						rc = istr.read(bb, 0, length);
						if (rc != -1) {
							bstr.write(bb, 0, rc);
						}
					} while (rc != -1);
					bb = bstr.toByteArray();
					istr.close();
					c.close();
					String adresses = new String(bb, "UTF-8");
					Location.setRecord(city + "-" + bank, adresses);
					if (adresses.indexOf("</div") != -1 && adresses.indexOf("_blank\">") != -1) {
						int start = 0;
						int end = adresses.indexOf("_blank\">");
						adresses = adresses.substring(end, adresses.length());
						while (adresses.indexOf("<a ") != -1) {
							start = adresses.indexOf("_blank\">") + "_blank\">".length();
							end = adresses.indexOf("</a>");
							String adres = adresses.substring(start, end);
							v.addElement(adres.indexOf("&mdash;") == -1 ? adres : adres.substring(adres.indexOf("&mdash;") + "&mdash;".length(), adres.length()));
							adresses = adresses.substring(end + "</a>".length(), adresses.length());
						}
					}
				}
			} catch (Exception e) {
				v.addElement(e.toString());
			}
		}
		return v;
	}
	
	/**
	 * Replaces every occurrence of oldString. Padding spaces are added and removed again so that
	 * str and line are never empty while slicing. For example, replace("a-b", "-", "+") gives
	 * "a+b". An empty oldString never advances, so the loop never ends.
	 */
	public static String replace(String line, String oldString,
            String newString) {
        String str=" ";
        // пробелы по краям добавляются и затем отсекаются
        line+=" ";
        for (int i = line.indexOf(oldString); i > -1; i = line.indexOf(oldString)) {
            str+=line.substring(0,i)+newString;
            line=line.substring(i+oldString.length());
        }
        str+=line;
        return str.substring(1,str.length()-1);
	}


}
