/**
 * An opened data archive: its raw bytes, set to null by the caller once read.
 */
public class Archive {

	/**
	 * The whole file as read; readEntry copies from offset 0.
	 */
	public byte[] data;
}
