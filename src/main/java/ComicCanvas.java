/*
 * Canvas for one state, in a mode set by flag bit 0x1000: in key mode it passes key repeats and
 * releases to Comic.handleKey; otherwise its thread waits delay ms and then switches Comic to the
 * state in its low 10 bits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ComicCanvas extends Canvas implements Runnable {

	private Comic comic;

	private int delay;

	private int flags;

	public ComicCanvas(Comic comic, int delay, int flags) {
		this.comic = comic;
		this.delay = delay;
		this.flags = flags;
		(new Thread(this)).start();
	}

	protected void paint(Graphics g) {
		comic.paintScreen(g);
	}

	protected void keyPressed(int i) {
		if ((flags & 0x1000) != 0)
			comic.onKeyPressed(i);
	}

	protected void keyRepeated(int i) {
		if ((flags & 0x1000) != 0)
			comic.handleKey(i);
	}

	protected void keyReleased(int i) {
		if ((flags & 0x1000) != 0)
			comic.handleKey(i);
		else {
			// A key release sets the next state to 11 and wakes the waiting thread early.
			flags = 11;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public void run() {
		if ((flags & 0x1000) != 0) {
			
			comic.onAnimate();
		} else {
			synchronized (this) {
				try {
					wait(delay);
				} catch (Exception e) {
				}
			}
			comic.handleCommand(flags | 0x400, false);
		}
	}
}
