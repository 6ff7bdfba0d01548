/*
 * Plays a comic as a MIDlet: at startup it reads the frame count and a chunk offset from the first
 * resource file, then a background thread loads each frame image from the numbered /datN.met
 * resources, draws it into a 101x80 off-screen buffer and repaints the canvas. Each chunk read is
 * XOR-decoded with its first byte and checked against a 16-bit sum in its next two bytes; a
 * mismatch calls destroyApp. setState switches states and builds a ComicCanvas from the packed
 * stateTable entries; state 11 runs the player and state 12 exits. Key events from the canvas page
 * through caption lines, and the player waits for each frame's lines to be paged past before it
 * shows the next frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Comic  extends MIDlet implements CommandListener, Runnable{

	private Graphics bufferGraphics = null;
	
	
	public Canvas canvas;

	private Image screens[];

	// **************************************************************************
	// Initialisierung
	// **************************************************************************

	int extraFrames = 0;

	/**
	 * Number of frames run plays, read big-endian from the payload of chunk 0.
	 */
	int frameCount = 0;

	/**
	 * Chunk count per data file, indexed by file number; -1 means not read yet, and loadChunkCount
	 * fills it on first use.
	 */
	int chunkCounts[] = new int[40];

	int currentFrame;

	public Comic() {
		state = -1;

		for (int i = 0; i < chunkCounts.length; i++)
			chunkCounts[i] = -1;

		// If the index can't be read, the MIDlet ends at once.
		try {
			loadIndex();
		} 
		catch (Exception e) {
			destroyApp(true);
		}

	}
	
	/**
	 * Methode waehrend des Programmstarts
	 */
	protected void startApp() {

			setState(11);
	}

	/**
	 * Methode beim temporaeren Verlassen - Pause
	 */
	protected void pauseApp() {
		// Pausing ends the application instead of suspending it, so no playback state is kept for
		// a resume.
		destroyApp(true);
	}

	/**
	 * Methode beim Beenden des Programms
	 * 
	 * @param flag
	 *            bool
	 */
	protected void destroyApp(boolean flag) {

		notifyDestroyed();
	}

	/**
	 * Behandeln eines Kommandoevent -- interface CommandListener
	 * 
	 * @param c
	 *            MIDP command
	 * @param displayable
	 *            Displayable
	 */
	public void commandAction(Command c, Displayable displayable) {

		// The low 14 bits of the priority carry the command code.
		handleCommand(c.getPriority() & 0x3fff, c.getCommandType() == Command.BACK);

	}

	/**
	 * Zustand wechseln
	 */
	int state;

	/**
	 * exitState runs before the new number is stored so that it acts on the old state; it also
	 * clears activeCode and activeFlags, which findCanvas sets again when an entry matches.
	 */
	public void setState(int i) {
		exitState();
		state = i;
		applyState();
	}

	// **************************************************************************
	// Datenstaendig
	// **************************************************************************

	/**
	 * Tabelle aller Zustaende des Programms
	 */
	private int stateTable[] = { 0x04E200B0, 0x040A, 0, 0x100B, 0, 0x100C }; // 0
																				// 1
																				// 2
																				// 3
																				// 4
																				// 5

	public Vector frames;

	public int unusedCount;

	private Frame current;

	public int selectedIndex;

	public int mode;

	private int reserved1;

	private int reserved2;

	/**
	 * aufrufen des canvas, fuer den aktuellen Zustand
	 */

	private Displayable findCanvas(int i) {
		ComicCanvas canvas = null;
		// Every pair is scanned, so the last match wins; only codes whose low 4 bits are 0 build a
		// canvas, and a state with no entry yields null.
		for (int stateIdx = 0; stateIdx < stateTable.length; stateIdx += 2) {
			int code = stateTable[stateIdx];
			int stateFlags = stateTable[stateIdx + 1];
			if (i == (stateFlags & 0x3ff))
				switch (code & 0xf) {
				case 0:
					canvas = new ComicCanvas(this, code >>> 14, ((stateFlags & 0x3c00) | (code >> 4 & 0x3ff)));
					activeCode = code;
					activeFlags = stateFlags;
					break;

				}
		}

		return canvas;
	}

	private int activeCode;

	private int activeFlags;

	private void applyState() {
		Displayable d = findCanvas(state);
		switch (state) {
		/** Start */
		case 11:

			createBuffer();
			canvas = (Canvas) d;
			
			// createBuffer must run first because the thread draws into the buffer; run plays only
			// if state is still 11 when it starts.
			new Thread(this).start();
			/** Ende Start */

		}
		// State 12 gets a canvas built but never shown; entering it ends the application.
		if (state != 12 && d != null)
			Display.getDisplay(this).setCurrent(d);
		if (state == 12)
			destroyApp(true);
	}

	private void exitState() {
		switch (state) {
		case 11:
			releaseResources();
		}

		state = -1;
		activeFlags = 0;
		activeCode = 0;
	}

	public void handleCommand(int i, boolean flag) {
		// Only codes with bit 0x400 change state, to the number in their low 10 bits; for example
		// 0x40B leads to state 11. ComicCanvas sets this bit when its timer fires.
		if ((i & 0x400) != 0) {
			setState(i & 0x3ff);
			return;
		}

	}

	private Image buffer;

	private void createBuffer() {
		// 101x80 matches the fills in drawFrame and drawText; the player thread draws here and
		// paintScreen copies the buffer to the canvas.
		buffer = Image.createImage(101, 80);
	}

	private void releaseResources() {
	}

	public void onShow() {
	}

	
	private void drawFrame() {
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, 101, 80);
		// loadFrame always sets imagePath, so its frames take the drawing branch; an image that
		// failed to decode is left null, and the empty catch leaves the black fill on screen.
		if (current.imagePath != null) {
			try {
				if (current.image == null) {
					if (current.loadOnDemand) {
						current.image = Image.createImage(current.imagePath);
						bufferGraphics.drawImage(current.image, 0, 0, Graphics.TOP | Graphics.LEFT);
					} else {
						bufferGraphics.drawImage(current.image, 0, 0, Graphics.TOP | Graphics.LEFT);
					}

				} else {
					bufferGraphics.drawImage(current.image, 0, 0, Graphics.TOP | Graphics.LEFT);
				}

			} catch (Exception e) {

			}
		} else {
			destroyApp(true);
		}
		// This compares references; run stores the literal "" for frames without text, so those
		// frames skip drawText here.
		if (current.text != "") {
			drawText();
		}

	}

	private Vector lines;

	private boolean textActive;

	private String currentText;

	private int lineIndex;

	/**
	 * Greedy word wrap for the 101 px width: end moves from space to space and currentLine grows
	 * while s[start..end) fits; on overflow the line up to the last space is stored and the next
	 * line starts at that space. It also resets lineIndex and sets textActive so drawText pages
	 * from the first line.
	 */
	private void splitText(String s) {
		Font font = Font.getDefaultFont();
		currentText = s;
		
		lines = new Vector();
		lineIndex = 0;
		textActive = true;

		int newStart = 0;
		String currentLine = "";
		String rest = "";
		int start = 0;
		int end = 0;
		boolean newLine = false;

		if (font.stringWidth(s) >= 101) {
			while (true) {
				if (font.stringWidth(s.substring(start, end)) >= 101) {

					// A single word wider than the buffer becomes a line of its own.
					if (newStart == start) {
						currentLine = s.substring(start, end);
						newStart = end;
					}
				}
				
				else {
					currentLine = s.substring(start, end);
					
					if(end != s.length()){
						
						newStart = end;
						// Searching from newStart + 1 skips the space at newStart itself, so each
						// step adds one word.
						end = s.indexOf(' ', newStart + 1);
						
						// No space is left, so the piece runs to the end of the text and newLine
						// marks the last pass.
						if(end == -1) {
							end = s.length();
							newLine = true;
						}
					}
					
					if(newLine == false) continue;
					else { 


						// Last pass: the tail joins the current line if it fits, else the current
						// line is stored and the tail becomes a line of its own.
						if (font.stringWidth(s.substring(start, end)) < 101) {
							currentLine = s.substring(start, end);


						} else {

							lines.addElement(currentLine);

							currentLine = s.substring(newStart, end);
						} 
					} 
				}
				
				lines.addElement(currentLine);
				// The next line starts at newStart, the space where the stored line stopped.
				start = newStart;
				
				if (newLine) break;
			}
			} else

		
		lines.addElement(s);

	}

	private void drawText() {
		if (current.text != "") {
			bufferGraphics.setColor(0);
			// Only the 16 px strip at the bottom is cleared, so the image above stays.
			bufferGraphics.fillRect(0, 64, 101, 16);
		}

		bufferGraphics.setColor(0x888888);

		if (textActive) {
			// A key may raise lineIndex after advanceText's check, so it is read once and checked.
			int index = lineIndex;
			String line = index < lines.size() ? (String) lines.elementAt(index) : null;
			if (line != null) {
				bufferGraphics.drawString(line, 50, 67, Graphics.HCENTER
						| Graphics.TOP);
			}
			
		
		}
		canvas.repaint();
		canvas.serviceRepaints();

		// Clearing keyHeld after each redraw lets handleKey count one more line, so keys between
		// two redraws advance at most one line.
		keyHeld = false;
	}

	private void advanceText() {
		// Once lineIndex passes the last line the caption is done, which ends waitForText.
		if (lineIndex >= lines.size())
			textActive = false;
		drawText();
	}

	private void waitForText() {
		// Polls every 50 ms; only handleKey raising lineIndex ends the wait, so playback stops
		// until the user pages on.
		while (textActive) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			advanceText();
		}

	}

	public void onAnimate() {
	}

	public void run() {

		bufferGraphics = buffer.getGraphics();

		if (state == 11) {

			currentText = null;
			lines = null;
			lineIndex = 0;
			textActive = false;

			currentFrame = 0;

			
			while (true) {
				if (!(currentFrame < frameCount))
					break;
				
				
				current = null;

				try {
					current = loadFrame(currentFrame);
					
				} 
				catch (Exception e) {
					
					destroyApp(true);
				}

				// loadFrame never sets text, so its frames get "", which splitText turns into one
				// empty line that still needs a key to pass.
				if (current.text == null)
					current.text = "";
				if (current.text != null) {

					// splitText runs after this wait, so it waits for the previous frame's lines;
					// the frame drawn below stays until its own lines are paged past at the top of
					// the next pass.
					waitForText();
					splitText(current.text);

				}

				drawFrame();
				canvas.repaint();
				canvas.serviceRepaints();

				long t = System.currentTimeMillis();
				// Counts the frame's delay down in 50 ms steps, showing key-advanced lines on each
				// step; loadFrame leaves delay 0, so for its frames the loop does not run.
				for (long delay = current.delay
						- (System.currentTimeMillis() - t); delay > 0L; delay -= 50L) {
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
					}
					if (current.text != null) {
						advanceText();
					}
				}

				currentFrame++;
			}

			// Waits for the last frame's lines before state 12 ends the application.
			waitForText();

			setState(12);

		}
		bufferGraphics = null;
	}

	private boolean keyHeld = false;

	public void onKeyPressed(int i) {
	}

	public void handleKey(int j) {
		switch (state) {

		case 11:

			// Key -12 ends the application; any other key advances one line unless a key was
			// already counted since the last redraw.
			switch (j) {
			case -12:

				destroyApp(true);
				return;
			

			}
			if (!keyHeld) {
				++lineIndex;

			}

			keyHeld = true;

			return;

		case 12:

			destroyApp(true);
			
			break;
		}

	}

	public void paintScreen(Graphics g) {
		
		switch (state) {
		case 10:
			g.drawImage(screens[0], 0, 0, 0);
			break;

		case 11:
			// States 11 and 12 both copy the shared off-screen buffer.
			g.drawImage(buffer, 0, 0, 0);
			break;

		case 12:
			g.drawImage(buffer, 0, 0, 0);
			break;

		}

	}

	/**
	 * Adds bytes from off to the end as unsigned values ((b + 256) % 256 turns -1 into 255) and
	 * keeps the low 16 bits, the form stored in bytes 1 and 2 of each chunk.
	 */
	private long checksum(byte[] buffer, int off) {

		long checksum = 0;
		for (int i = 0; i < buffer.length - off; i++) {
			checksum += (buffer[i + off] + 256) % 256;
		}

		return checksum % 65536;

	}

	/**
	 * Walks backward over length bytes from start; the compound assignment keeps only the key's
	 * low 8 bits.
	 */
	private void xorDecode(byte[] buffer, int start, int length, int password) {
		while (length > 0) {
			length--;
			buffer[length + start] ^= password;
		}
	}

	/**
	 * The header is a table of big-endian 4-byte offsets whose first entry is also the header
	 * size, so dividing it by 4 gives the entry count. Example: a first word of 12 gives offsets
	 * {12, p1, p2} and 2 chunks, [12, p1) and [p1, p2).
	 */
	public void loadIndex() throws Exception {
		int firstPos = 0;
		InputStream file = null;
		String filename = "/dat0.met";
		byte buffer[] = null;
		file = this.getClass().getResourceAsStream(filename);
		buffer = new byte[4];
		file.read(buffer, 0, 4);
		firstPos = firstPos | ((buffer[0] + 256) % 256) << 24;
		firstPos = firstPos | ((buffer[1] + 256) % 256) << 16;
		firstPos = firstPos | ((buffer[2] + 256) % 256) << 8;
		firstPos = firstPos | ((buffer[3] + 256) % 256);
		firstPos = firstPos / 4;
		chunkCounts[0] = firstPos - 1;
		int positions[] = new int[firstPos + 1];
		positions[0] = firstPos * 4;
		int i;
		for (i = 1; i < firstPos; i++) {
			file.read(buffer, 0, 4);
			positions[i] = ((buffer[0] + 256) % 256) << 24 | ((buffer[1] + 256) % 256) << 16 | 
						   ((buffer[2] + 256) % 256) << 8 | ((buffer[3] + 256) % 256);
		}

		// Chunks 0 and 1 directly follow the header, so they are read in order; byte 0 is the XOR
		// key, bytes 1 and 2 the checksum low byte first, bytes 3 to 6 a big-endian count.
		for (i = 0; i < 2; i++) {
			int chunkSize = positions[i + 1] - positions[i];
			buffer = new byte[chunkSize];
			file.read(buffer, 0, chunkSize);
			xorDecode(buffer, 3, buffer.length - 3, (buffer[0] + 256) % 256);
			long s = checksum(buffer, 3);
			long l1 = ((buffer[1] + 256) % 256) | (((buffer[2] + 256) % 256) << 8);

			if (s != l1) {

				destroyApp(true);
				file.close();

				return;
			}
			if (i == 0)
				frameCount = (((buffer[3] + 256) % 256) << 24)
						| (((buffer[4] + 256) % 256) << 16)
						| (((buffer[5] + 256) % 256) << 8)
						| ((buffer[6] + 256) % 256);
			if (i == 1)
				extraFrames = (((buffer[3] + 256) % 256) << 24)
						| (((buffer[4] + 256) % 256) << 16)
						| (((buffer[5] + 256) % 256) << 8)
						| ((buffer[6] + 256) % 256);

		}

		file.close();

	}

	public Frame loadFrame(int i) throws Exception {
		int chunkStart = 0;
		int chunkId = 0;
		boolean found = false;

		int j = i;
		// Frames follow 2 + extraFrames leading chunks. With counts {5, 10}, extraFrames 1 and i 4,
		// the global index is 7, which maps to dat1 at local index 2.
		j += 2 + extraFrames;

		// Loads each file's chunk count on first use and stops at the file whose running total
		// passes the global index; j then holds the index within that file.
		for (int k = 0; k < frameCount + 2 + extraFrames; k++) {
			if (chunkCounts[k] == -1)
				loadChunkCount(k);
			if (k > 0)
				j -= chunkCounts[k - 1];
			chunkStart += chunkCounts[k];
			if (i + 2 + extraFrames < chunkStart) {
				chunkId = k;
				found = true;
				break;
			}
		}

		if (found) {
			InputStream file = null;
			String filename = "/dat" + chunkId + ".met";
			byte buffer[] = null;
			file = this.getClass().getResourceAsStream(filename);
			buffer = new byte[4];
			file.read(buffer, 0, 4);
			int firstPos = 0;
			firstPos = firstPos | ((buffer[0] + 256) % 256) << 24;
			firstPos = firstPos | ((buffer[1] + 256) % 256) << 16;
			firstPos = firstPos | ((buffer[2] + 256) % 256) << 8;
			firstPos = firstPos | ((buffer[3] + 256) % 256);
			firstPos = firstPos / 4;
			int positions[] = new int[firstPos + 1];
			positions[0] = firstPos * 4;
			int idx = 1;

			for (; idx < firstPos; idx++) {
				file.read(buffer, 0, 4);
				positions[idx] = ((buffer[0] + 256) % 256) << 24 
							       | ((buffer[1] + 256) % 256) << 16
								   | ((buffer[2] + 256) % 256) << 8
								   | ((buffer[3] + 256) % 256);
			}

			int chunkEnd = positions[j + 1];
			int chunkBegin = positions[j];

			int cs = chunkEnd - chunkBegin;
			buffer = new byte[cs];
			DataInputStream in = new DataInputStream(file);
			// After the header the stream stands at positions[0], so the skip is measured from
			// there.
			in.skipBytes(chunkBegin - positions[0]);
			in.readFully(buffer, 0, cs);
			file.close();
			xorDecode(buffer, 3, buffer.length - 3, (buffer[0] + 256) % 256);
			long s = checksum(buffer, 3);
			long l1 = ((buffer[1] + 256) % 256)
					| (((buffer[2] + 256) % 256) << 8);

			if (s != l1) {

				destroyApp(true);

				// destroyApp has already been called, and null goes back to run.
				return null;
			}

			Frame f = new Frame();
			Image img = null;
			try {
				// The payload after the 3-byte prefix is image data; if it fails to decode, image
				// stays null.
				img = Image.createImage(buffer, 3, buffer.length - 3);
			} catch (Exception e) {

			}
			f.imagePath = "keine";
			f.image = img;

			return f;
		}
		return null;

	}

	/**
	 * Reads only the header word of file i: the entry count minus one is its chunk count.
	 */
	public void loadChunkCount(int i) throws Exception {
		InputStream file = null;
		int dataLength = 0;
		String filename = "/dat" + i + ".met";

		byte buffer[] = null;

		file = this.getClass().getResourceAsStream(filename);
		buffer = new byte[4];
		file.read(buffer, 0, 4);

		dataLength = dataLength | ((buffer[0] + 256) % 256) << 24;
		dataLength = dataLength | ((buffer[1] + 256) % 256) << 16;
		dataLength = dataLength | ((buffer[2] + 256) % 256) << 8;
		dataLength = dataLength | ((buffer[3] + 256) % 256);
		dataLength = dataLength / 4;

		chunkCounts[i] = dataLength - 1;

		file.close();

	}

}
