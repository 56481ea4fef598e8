/*
 * One PinnerHeaderAdapter row: its type, an index whose meaning depends on that type, and its
 * header letter stored as a string.
 */
package im.tower.android.select;

public class PinnerHeaderAdapterItem {

	public int type;// TYPE_ITEM or TYPE_SECTION
	public int position;
	public String header;

	public PinnerHeaderAdapterItem(int type, int position, char header) {
		super();
		this.type = type;
		this.position = position;
		this.header = String.valueOf(header);
	}
}
