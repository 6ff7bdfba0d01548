import javax.microedition.lcdui.Image;

/**
 * 
 * Klasse fuer die Daten eines Frames der Sequenz
 */
public class Frame {
	/**
	 * Hier ist der Pfad und der Name des Bildes, der spaeter erstellt wird.
	 */

	public String imagePath;

	public Image image;

	public String text;

	public int delay; // in ms

	/**
	 * When set and image is null, drawFrame loads imagePath.
	 */
	boolean loadOnDemand;
}
