/*
 * Holds one editor toolbar menu entry as filled by MenuApi.fromJson. It chooses the text a button
 * shows, and turns a code that starts with a form feed into a single character parsed from hex
 * digits.
 */
package im.tower.android.simditor;

import android.text.TextUtils;

/*
 * 对应js的Menu
 **/
public class Menu {
	private static final String TAG = "Menu";

	public Menu() {
	}

	public String name;
	public String type;
	public boolean enabled = true;
	public boolean selected = false;
	public String code;
	public String label;
	public String font;
	public String icon;

	/**
	 * Falls back in the order code, label, icon, name, skipping null or empty values.
	 */
	public String getDisplayInfo() {
		if (!TextUtils.isEmpty(code)) {
			return code;
		} else if (!TextUtils.isEmpty(label)) {
			return label;
		} else if (!TextUtils.isEmpty(icon)) {
			return icon;
		}
		return name;
	}

	/**
	 * Copies only the two state flags; the text fields keep their earlier values.
	 */
	public void update(Menu menu) {
		enabled = menu.enabled;
		selected = menu.selected;
	}

	public String getFontAwesomeCode() {
		// Needs a non-null code. Every form feed becomes 'f' and the string is read as hex, with
		// non-hex characters adding nothing. Example: form feed plus "00c" gives "f00c", so
		// 15*4096+12 = 61452, returned as that one char; the char arithmetic wraps past 65535.
		if (code.startsWith("\f")) {
			String info = code.replace('\f', 'f');
			char data = 0;
			char c = ' ';
			for (int i = 0; i < info.length(); i++) {
				data = (char) (data * 16);
				c = info.charAt(i);
				if (c >= 'a' && c <= 'f') {
					data = (char) (c - 'a' + 10 + data);
				} else if (c >= 'A' && c <= 'F') {
					data = (char) (c - 'A' + 10 + data);
				} else if (c >= '0' && c <= '9') {
					data = (char) (c - '0' + data);
				}
			}
			return String.valueOf(data);
		}
		return code;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name:");
		sb.append(name);
		sb.append("\ntype:");
		sb.append(type);
		sb.append("\nenabled:");
		sb.append(enabled);
		sb.append("\nselected:");
		sb.append(selected);
		sb.append("\ncode:");
		sb.append(code);
		sb.append("\nlabel:");
		sb.append(label);
		sb.append("\nfont:");
		sb.append(font);
		sb.append("\nicon:");
		sb.append(icon);
		return sb.toString();
	}
}
