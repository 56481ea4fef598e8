/*
 * Base row type; PinnerHeaderAdapter groups rows by the first character of title_py.
 */
package im.tower.android.select;

abstract public class PinnerItem {
	public String title_py;
}
