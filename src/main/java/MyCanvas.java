/*
 * Runs a slideshow of numbered PNG images with animated transitions and a small control bar, all
 * driven by one background thread. keyPressed only sets flags. run() consumes them through
 * kbInput, which changes the play, stop or step state and the cursor, then advances progress from
 * 0 to 100 with a redraw after each step. draw() composes the current transition into an
 * off-screen buffer under the canvas lock, and paint() copies that buffer centred on the screen.
 * Loading a frame moves img2 into img1, loads the following image into img2 and picks a random
 * transition.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyCanvas extends FullCanvas implements Runnable {
	/**
	 * Size of every image. The buffer and all transition geometry use these values, not the screen
	 * size.
	 */
	protected static final int imgW = 176;
	protected static final int imgH = 208;
	/**
	 * Images are named 1.png to count.png, and frame numbers wrap within 1..count.
	 */
	protected static final int count = 5;
	/**
	 * Each pause lasts dt ms and each step adds dp to progress, so a transition takes 25 steps (0
	 * to 100 by 4).
	 */
	protected static final long dt = 24;
	protected static final long ctrlShowTimeout = 3000; //3 sec
	protected static final long playShowTimeout = 4000; //4 sec

	protected static final int dp = 4;

	/**
	 * ctrlImg holds the normal bar in its top row and the highlighted bar ctrlH pixels lower, so
	 * drawing the image at y-ctrlH shows the highlighted row.
	 */
	protected static final int ctrlW = 63;
	protected static final int ctrlH = 15;
	protected static final int ctrlX = 1;
	protected static final int ctrlY = 1;
	protected static final int ctrlBtnX = 1;
	protected static final int ctrlBtnY = 1;
	protected static final int ctrlBtnW = 12;
	protected static final int ctrlBtnH = 12;
	/**
	 * Highest cursor index. kbInput maps buttons 0..4 to prev, play, stop, next and exit.
	 */
	protected static final int ctrlBtnLim = 4;

	protected static final int exitW = 101;
	protected static final int exitH = 59;
	protected static final int exitX = 37;
	protected static final int exitY = 74;
	protected static final int exitBtnX = 64;
	protected static final int exitBtnY = 44;
	protected static final int exitBtnW = 31;
	protected static final int exitBtnH = 9;

	protected static final int MODE_STOP = 3;
	protected static final int MODE_NEXT = 4;
	protected static final int MODE_PREV = 0;

	/**
	 * Equals Graphics.TOP | Graphics.LEFT (16 | 4), used as the anchor for every drawImage call.
	 */
	protected static final int TOPLEFT = 20;

	protected int curPos;
	/**
	 * Number of the image currently held in img2.
	 */
	protected int framePos;
	/**
	 * 0 shows only img1, 100 shows only img2, and values in between draw a transition.
	 */
	protected int progress;
	protected int pw;
	protected int ph;
	protected boolean isPlay = false;
	protected boolean isStop = true;
	protected boolean isExit = false;
	protected boolean isExitOk = false;
	protected int mode;
	protected Random rnd;
	protected boolean isMoveLeft = false;
	protected boolean isMoveRight = false;
	protected boolean isFire = false;
	/**
	 * Forces the first forward step to reload img1 from its file instead of reusing img2.
	 */
	protected boolean isFirst = true;
	protected boolean isCtrlShow = true;
	protected long ctrlShowTime;
	protected long playShowTime;
	protected Thread thread;
	protected Object threadLock;
	protected Graphics bufGraphics;
	protected Image buf;
	protected Image ctrlImg;
	protected Image exitImg;
	protected Image img1;
	protected Image img2;
	protected int parts;
	protected int direction;
	protected int type;
	protected Main main;
	/**
	 * Set by redraw and cleared by paint, so a new frame is not drawn while a paint is still
	 * pending.
	 */
	protected boolean isPaint;
	protected boolean isFirstDraw;
	protected int w;
	protected int h;
	protected int cx;
	protected int cy;
	/**
	 * Screen offset that centres the image-sized buffer. cx and cy are the origin inside the
	 * buffer.
	 */
	protected int cx2;
	protected int cy2;
	protected int scrW;
	protected int scrH;


	/**
	 * Returns null when the resource is missing or fails to load, so callers get null instead of
	 * an exception.
	 */
	protected Image loadImage(String name) {
		Image img;
		try {
			img = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			img = null;
		}
		return img;
	}
	protected Image loadImage(int num) {
		return loadImage(String.valueOf(num));
	}
	/**
	 * Resetting progress to 0 starts a new transition. For a random draw of 10, type is 10%3=1,
	 * direction is 10%8+1=3 and parts is 10%5+2=2.
	 */
	protected void initFrame() {
		progress = 0;
		type = Math.abs(rnd.nextInt()) % 3;
		direction = Math.abs(rnd.nextInt()) % 8 + 1;
		parts = Math.abs(rnd.nextInt()) % 5 + 2;
	}
	/**
	 * Example with framePos at count (5): img1 is reloaded from 5.png, framePos wraps to 1 and
	 * img2 becomes 1.png.
	 */
	protected void loadNextFrame() {
		if (img2==null || framePos==count || isFirst) {
			img1 = loadImage(framePos);
			isFirst = false;
		} else {
			img1 = img2;
		}
		framePos++;
		if (framePos>count) framePos=1;
		img2 = loadImage(framePos);
		initFrame();
	}
	/**
	 * Mirrors loadNextFrame going backwards. At framePos 1, img1 is reloaded from 1.png and img2
	 * becomes count.png.
	 */
	protected void loadPrevFrame() {
		if (img2==null || framePos==1) {
			img1 = loadImage(framePos);
		} else {
			img1 = img2;
		}
		framePos--;
		if (framePos<1) framePos=count;
		img2 = loadImage(framePos);
		initFrame();
	}
	public MyCanvas(Main main) {
		this.main = main;
		w = imgW;
		h = imgH;
		cx = 0;
		cy = 0;
		scrW = getWidth();
		scrH = getHeight();
		// On a 240x320 screen this gives cx2=32 and cy2=56.
		if (scrW>imgW) cx2 = (scrW-w)/2; else cx2 = 0;
		if (scrH>imgH) cy2 = (scrH-h)/2; else cy2 = 0;

		rnd = new Random(System.currentTimeMillis());
		threadLock = new Object();
		buf = Image.createImage(w, h);
		bufGraphics = buf.getGraphics();

		ctrlImg = loadImage("ctrl");
		exitImg = loadImage("exit");

		curPos = 1;
		framePos = 1;
		mode = MODE_STOP;
		isStop = true;
		// progress is forced to 100 below, so drawFix shows image 1 alone and no transition runs
		// until a key starts one.
		img1 = loadImage(2);
		img2 = loadImage(1);
		initFrame();
		progress = 100;
		ctrlShowTime = System.currentTimeMillis();
		isFirstDraw = true;
		isPaint = false;
	}
	public void start() {
		thread = new Thread(this);
		thread.start();
	}
	public void sleepThread() {
		synchronized (threadLock) {
			try {
				// Works as a dt-millisecond pause, and an interrupt just ends the wait early.
				threadLock.wait(dt);
			} catch (InterruptedException ie) {}
		}
	}
	/**
	 * Consumes the key flags set by keyPressed. Left and right move the cursor with wraparound
	 * between 0 and 4, and fire triggers the button under the cursor. Returns false when run()
	 * must leave its inner loop (a step, the start of play, or exit) and true otherwise.
	 */
	public boolean kbInput() {
		if (isMoveLeft) {
			isMoveLeft = false;
			if (curPos > 0) {
			curPos--;
			} else {
			curPos = ctrlBtnLim;
			}
		}
		if (isMoveRight) {
			isMoveRight = false; if (curPos<ctrlBtnLim) curPos++; else curPos = 0;
		}
		if (isFire) {
			isFire = false;
			if (curPos==3) {
				isPlay = false;
				isStop = false;
				mode = MODE_NEXT; return false;
			} else
			if (curPos==1) {
				// playShowTime is moved back by the full timeout, so run() loads the next frame
				// almost at once instead of waiting 4 s.
				if (!isPlay) {isPlay=true;isStop=false;playShowTime=System.currentTimeMillis()-playShowTimeout;return false;}
				else {isPlay=false;isStop=true;return true;}
			} else
			if (curPos==0) {
				isPlay = false;
				isStop = false;
				mode = MODE_PREV; return false;
			} else
			if (curPos==2) {
				if (!isStop) {isPlay=false;isStop=true;return true;}
				else {isPlay=true;isStop=false;playShowTime=System.currentTimeMillis()-playShowTimeout;return false;}
			} else
			if (curPos==4) {
				isPlay = false;
				isStop = false;
				isExit = true;
				mode = MODE_STOP;
				return false;
			}
		}
		return true;
	}
	/**
	 * The outer loop turns the flags into a mode and loads a frame for next or prev, then the
	 * inner loop animates or waits.
	 */
	public void run() {
		long t;
		while (true) {
			if (isPlay) mode = MODE_NEXT;
			if (isStop) mode = MODE_STOP;
			if (mode == MODE_NEXT) {
				if (!isPlay) // single step
				loadNextFrame();
				else { // auto play on
					// During auto-play a frame loads only after playShowTimeout; until then
					// progress stays 100 and the inner loop is skipped.
					t = System.currentTimeMillis()-playShowTime;
					if (t>0 && t>playShowTimeout) {
						playShowTime = System.currentTimeMillis();
						loadNextFrame();
					}
				}
			}
			if (mode == MODE_PREV) loadPrevFrame();
			// In MODE_STOP this loop keeps polling, hides the bar after ctrlShowTimeout and
			// redraws, until kbInput reports a change.
			while (progress<100 || mode==MODE_STOP) {
				if (isCtrlShow) {
					t = System.currentTimeMillis()-ctrlShowTime;
					if (t>0 && t>ctrlShowTimeout) {
						isCtrlShow = false;
					}
				}
				// A false result means a new mode was set, so redraw, then go back to the outer
				// loop or end the thread on exit.
				if (!kbInput()) {
					redraw();
					if (isExit) return;
					break;
				}
				redraw();
				sleepThread();
				if (mode==MODE_STOP) continue;
				if (progress<100) progress+=dp;
				// Clamps the overshoot (e.g. 96+4) to 100, then either continues auto-play or
				// falls back to stopped after a single step.
				if (progress>=100) {
					progress = 100;
					redraw();
					if (isPlay) {
						mode = MODE_NEXT;
						continue;
					} else {
						mode = MODE_STOP;
						isPlay=false;
						isStop=true;
					}
				}
			}
			// Between auto-play frames, keep polling keys and redrawing.
			if (progress>=100) {
				kbInput();
				redraw();
				if (isExit) return;
				sleepThread();
			}
		}//while
	}
	/**
	 * The two ends need no compositing. Returns false for any value in between, so draw() picks a
	 * transition.
	 */
	protected boolean drawFix(Graphics g) {
		if (progress==0) {g.drawImage(img1,cx,cy,TOPLEFT);return true;}
		if (progress==100) {g.drawImage(img2,cx,cy,TOPLEFT);return true;}
		return false;
	}
	/**
	 * Directions 1 to 4 slide img1 away over a fixed img2, and 5 to 8 slide img2 in over img1.
	 * Direction 5 at progress 50 gives xo=88, so img2's left half covers the right side.
	 */
	protected void drawSlide(Graphics g) {
		int xo = 0, yo = 0;
		switch (direction) {
			case 1: xo=pw; yo=0; break;
			case 2: xo=0; yo=ph; break;
			case 3: xo=-pw; yo=0; break;
			case 4: xo=0; yo=-ph; break;
			case 5: xo=imgW-pw; yo=0; break;
			case 6: xo=0; yo=imgH-ph; break;
			case 7: xo=-(imgW-pw); yo=0; break;
			case 8: xo=0; yo=-(imgH-ph); break;
		}

		if (direction>4) {
			g.drawImage(img1,cx,cy,TOPLEFT);
			g.setClip(cx,cy,imgW,imgH);
			g.drawImage(img2,cx+xo,cy+yo,TOPLEFT);
		} else {
			g.drawImage(img2,cx,cy,TOPLEFT);
			g.setClip(cx,cy,imgW,imgH);
			g.drawImage(img1,cx+xo,cy+yo,TOPLEFT);
		}
	}
	/**
	 * Splits the image into parts strips, rounded up in size, and moves alternate strips in
	 * opposite directions. For parts=3, h=208/3=69 rounded up to 70, giving strips at y 0, 70 and
	 * 140.
	 */
	protected void drawMultiSlide(Graphics g) {
		int x, y, w, h, nw, nh;
		y = cy;
		h = imgH/parts;
		if (imgH % parts > 0) {
			h++;
		}
		nw = pw;
		w = imgW - nw;

		// Cases 0 and 1 use horizontal strips, 2 and 3 vertical ones. Cases 0 and 2 move img1
		// away, while 1 and 3 bring img2 in.
		switch (direction%4) {
		case 0:
			g.drawImage(img2, cx, cy, TOPLEFT);
			for (int j=0; j<parts; j++) {
				if(j%2 != 0) {
					g.setClip(cx+nw, y, imgW-nw, h);
					g.drawImage(img1, cx+nw, cy, TOPLEFT);
				} else {
					g.setClip(cx, y, imgW-nw, h);
					g.drawImage(img1,  cx-nw, cy, TOPLEFT);
				}
				y += h;
			}
		break;
//=========================================================

		case 1:
			y = cy;
			h = imgH/parts;
			if (imgH % parts > 0) {
				h++;
			}
			// Offset shrinks as progress grows, so the img2 strips close in from both sides.
			nw = imgW-pw;
			w = imgW - nw;

			g.drawImage(img1, cx, cy, TOPLEFT);
			for (int j=0; j<parts; j++) {
				if(j%2 != 0) {
					g.setClip(cx+nw, y, imgW-nw, h);
					g.drawImage(img2, cx+nw, cy, TOPLEFT);
				} else {
					g.setClip(cx, y, imgW-nw, h);
					g.drawImage(img2, cx-nw, cy, TOPLEFT);
				}
				y += h;
			}
		break;
//=========================================================

		case 2:
			x = cx;
			w = imgW/parts;
			if (imgW % parts > 0) {
				w++;
			}
			nh = ph;
			h = imgH - nh;

			g.drawImage(img2, cx, cy, TOPLEFT);
			for (int j=0; j<parts; j++) {
				if(j%2 != 0) {
					g.setClip(x, cy+nh, w, imgH-nh);
					g.drawImage(img1, cx, cy+nh, TOPLEFT);
				} else {
					g.setClip(x, cy, w, imgH-nh);
					g.drawImage(img1, cx, cy-nh, TOPLEFT);
				}
				x += w;
			}
		break;
//=========================================================

		case 3:
			x = cx;
			w = imgW/parts;
			if (imgW % parts > 0) {
				w++;
			}
			// Vertical counterpart of case 1, with columns closing in from the top and bottom.
			nh = imgH-ph;
			h  = imgH-nh;

			g.drawImage(img1, cx, cy, TOPLEFT);
			for (int j=0; j<parts; j++) {
				if(j%2 != 0) {
					g.setClip(x, cy+nh, w, imgH-nh);
					g.drawImage(img2, cx, cy+nh, TOPLEFT);
				} else {
					g.setClip(x, cy, w, imgH-nh);
					g.drawImage(img2, cx, cy-nh, TOPLEFT);
				}
				x += w;
			}
		break;
		default: break;
		}
	}
	/**
	 * A centred rectangle rather than a blend. At progress 50 the window is 88x104 at (44,52):
	 * even directions show img2 in it over img1, and odd directions show a shrinking img1 window
	 * over img2.
	 */
	protected void drawFade(Graphics g) {
		if (direction %2==0) {
			g.drawImage(img1,cx,cy,TOPLEFT);
			g.setClip(cx+(imgW-pw)/2,cy+(imgH-ph)/2,imgW-(imgW-pw),imgH-(imgH-ph));
			g.drawImage(img2,cx,cy,TOPLEFT);
		} else {
			g.drawImage(img2,cx,cy,TOPLEFT);
			g.setClip(cx+pw/2,cy+ph/2,imgW-pw,imgH-ph);
			g.drawImage(img1,cx,cy,TOPLEFT);
		}
	}
	public void drawCtrl(Graphics g) {
		boolean needDrawCurPos = true;
		// Each active state's button is redrawn one pixel down and right inside its clip,
		// highlighted if the cursor is on it. Button i's clip starts at x =
		// cx+ctrlX+1+ctrlBtnX+ctrlBtnW*i, e.g. 27 for stop.
		g.setClip(cx+ctrlX,cy+ctrlY,ctrlW,ctrlH);
		g.drawImage(ctrlImg,cx+ctrlX,cy+ctrlY,TOPLEFT);

		if (isPlay) {
			g.setClip(cx+ctrlX+1+ctrlBtnX+ctrlBtnW,cy+ctrlY+1+ctrlBtnY,ctrlBtnW,ctrlBtnH);
			if (curPos==1) {
				g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY-ctrlH+ctrlBtnY,TOPLEFT);
				needDrawCurPos = false;
			} else g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY+ctrlBtnY,TOPLEFT);
		}
		if (isStop) {
			g.setClip(cx+ctrlX+1+ctrlBtnX+ctrlBtnW*2,cy+ctrlY+1+ctrlBtnY,ctrlBtnW,ctrlBtnH);
			if (curPos==2) {
				g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY-ctrlH+ctrlBtnY,TOPLEFT);
				needDrawCurPos = false;
			} else g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY+ctrlBtnY,TOPLEFT);
		}

		if (!isPlay && !isStop) {
			if (mode==MODE_NEXT) {
				g.setClip(cx+ctrlX+1+ctrlBtnX+ctrlBtnW*3,cy+ctrlY+1+ctrlBtnY,ctrlBtnW,ctrlBtnH);
				if (curPos==3) {
					g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY-ctrlH+ctrlBtnY,TOPLEFT);
					needDrawCurPos = false;
				} else g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY+ctrlBtnY,TOPLEFT);
			} else if (mode==MODE_PREV) {
				g.setClip(cx+ctrlX+1+ctrlBtnX,cy+ctrlY+1+ctrlBtnY,ctrlBtnW,ctrlBtnH);
				if (curPos==0) {
					g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY-ctrlH+ctrlBtnY,TOPLEFT);
					needDrawCurPos = false;
				} else g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY+ctrlBtnY,TOPLEFT);
			}
		}

		if (isExit) {
			g.setClip(cx+ctrlX+1+ctrlBtnX+ctrlBtnW*4,cy+ctrlY+1+ctrlBtnY,ctrlBtnW,ctrlBtnH);
			if (curPos==4) {
				g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY-ctrlH+ctrlBtnY,TOPLEFT);
				needDrawCurPos = false;
			} else g.drawImage(ctrlImg,cx+ctrlX+ctrlBtnX,cy+ctrlY+ctrlBtnY,TOPLEFT);
		}
		// Only when no state button already showed the cursor highlighted.
		if (needDrawCurPos) {
			g.setClip(cx+ctrlX+1+ctrlBtnX+ctrlBtnW*curPos,cy+ctrlY+ctrlBtnY,ctrlBtnW,ctrlBtnH);
			g.drawImage(ctrlImg,cx+ctrlX,cy+ctrlY-ctrlH,TOPLEFT);
		}
	}
	public void drawExit(Graphics g) {
		g.setClip(cx+exitX,cy+exitY,exitW,exitH);
		g.drawImage(exitImg,cx+exitX,cy+exitY,TOPLEFT);
		// After confirming, the button area is redrawn one pixel down and right to look pressed.
		if (isExitOk) {
			g.setClip(cx+exitX+exitBtnX+1,cy+exitY+exitBtnY+1,exitBtnW,exitBtnH);
			g.drawImage(exitImg,cx+exitX+1,cy+exitY+1,TOPLEFT);
		}
	}
	public void paint(Graphics g) {
		firstDraw(g);
		synchronized (this) {
			// The lock stops draw() from changing the buffer during the copy.
			g.drawImage(buf, cx2, cy2, TOPLEFT);
		}

		isFirstDraw = false;
		isPaint = false;

	}
	/**
	 * Blacks out the whole screen, covering the borders around the centred buffer.
	 */
	protected void firstDraw(Graphics g) {
		if (isFirstDraw) {
			g.setClip(0,0,scrW,scrH);
			g.setColor(0,0,0);
			g.fillRect(0,0, scrW, scrH);
		}
	}
	public void draw() {
		synchronized (this) {
			firstDraw(bufGraphics);
			// For progress 40 this gives pw=70 and ph=83.
			pw = imgW * progress / 100;
			ph = imgH * progress / 100;
			// The transition routines narrow the clip, so each frame starts again from the full
			// image area.
			bufGraphics.setClip(cx,cy,imgW,imgH);
			if (!drawFix(bufGraphics)) {
			switch (type) {
				case 0: drawSlide(bufGraphics); break;
				case 1: drawMultiSlide(bufGraphics); break;
				default: drawFade(bufGraphics); break;
			}
			}
			if (isCtrlShow) drawCtrl(bufGraphics);
			if (isExit) drawExit(bufGraphics);
		}
	}
	public void redraw() {
		if (!isPaint) {
		isPaint = true;
		draw();
		repaint();
		// serviceRepaints waits for paint to run, so the thread draws no faster than the screen
		// updates.
		serviceRepaints();
		}
	}
	protected void hideNotify() {
		// Going to the background forces the stopped state unless exiting, and the screen is
		// cleared to black on return.
		if (!isExit && !isStop) {
		isPlay = false;
		isStop = true;
		}
		isFirstDraw = true;
	}
	protected void showNotify() {
		// Shows the controls again for another ctrlShowTimeout.
		ctrlShowTime = System.currentTimeMillis();
		isCtrlShow = true;
		isFirstDraw = true;
	}
	public void keyPressed(int key) {
		// While the exit dialog is shown, any key confirms and exits.
		if (isExit) { isExitOk = true; redraw(); main.exit(); return; }
		int ga = getGameAction(key);
		// Navigation keys restart the bar timeout and reseed the random generator. If the bar was
		// hidden, the first press only shows it.
		if (ga==Canvas.LEFT || key==Canvas.KEY_NUM4 || ga==Canvas.RIGHT || key==Canvas.KEY_NUM6 || ga==Canvas.FIRE || key==Canvas.KEY_NUM5) {
			ctrlShowTime = System.currentTimeMillis();
			rnd.setSeed(ctrlShowTime);
			if (!isCtrlShow) {isCtrlShow = true; return;}
		}
		if (ga==Canvas.LEFT || key==Canvas.KEY_NUM4) {
			isMoveLeft = true;
		}
		if (ga==Canvas.RIGHT || key==Canvas.KEY_NUM6) {
			isMoveRight = true;
		}
		if (ga==Canvas.FIRE || key==Canvas.KEY_NUM5) {
			isFire = true;
		}
	}
}
