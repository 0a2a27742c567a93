import javax.microedition.lcdui.Image;

/**
 * The images of one loaded sheet; the callers use images[0].
 */
public class ImageSet {

	/**
	 * Only one image is ever stored here; BitStream.freeImages sets the entries to null.
	 */
	public Image[] images;
}
