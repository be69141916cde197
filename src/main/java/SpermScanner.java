/*
 * Runs a frame-driven animation cycle that moves an integer level, smell, through wait, hint,
 * build-up, alert and build-down phases, then starts over. frame advances the phase whenever
 * countDown reaches zero, and recalcSmell changes the level according to the current phase. paint
 * draws a horizontal scan line whose position is static and shared; each time the line wraps past
 * the bottom, the instance registered in s_activeScanner picks a new image from the current level.
 * The area above the line is redrawn with that image, so each sweep uncovers the new picture over
 * the old one. A meter clipped to a width that grows with the level, plus an alert image during
 * the alert phase, are drawn on top.
 */
import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpermScanner implements IView {
    
    static final int PHASE_INIT = 0;
    static final int PHASE_WAIT = 1;
    static final int PHASE_HINT = 2;
    static final int PHASE_BUILDUP = 3;
    static final int PHASE_SMELLALERT = 4;
    static final int PHASE_BUILDDOWN = 5;
    
    /**
     * Phase durations are counted in frame calls, not in time units.
     */
    static final int TIME_BUILDUP = 80;
    static final int TIME_WAIT = 80;
    static final int TIME_HINT = 20;
    static final int TIME_BUILDDOWN = 80;
    static final int TIME_RANDOMWAIT = 80;
    static final int TIME_SMELLALERT = 60;
    
    /**
     * Upper bound of smell; reaching it ends build-up early and picks the flashing meter during
     * the alert.
     */
    static final int MAX_SMELL = 100;
 
    
    /**
     * Counts frames, decremented once per frame; the hint phase sets it to 6 and init and close
     * reset it to 0.
     */
    public static int framesHideMenu = 0;
    
    // variables
    int phase;
    int smell;
    /**
     * Frames left in the current phase; frame decrements it and changes phase once it is at or
     * below zero.
     */
    int countDown;
    
    Image imgSmell;
    int xSmell, ySmell;
    
    Image imgAlert;
    
    Image imgTop;
    Image imgMeter;
    
    int x, y, w, h;
    String imageSet = "a";
    
    // scanner notified when the scan line completes a pass
    static SpermScanner s_activeScanner = null;
    
    // scan line position, shared by all instances
    private static int yscan=0;
    private static int SCAN_SPEED=-1;

    
    public void close(boolean deactivateTopGroup) {
        // Unregistering stops the static scan line from calling back into a closed view.
        s_activeScanner = null;
        framesHideMenu  = 0;
    }


    public void frame() {
        // Phase -1 is set by the first paint after init and at the end of build-down; because
        // phaseInit leaves countDown at 0, the same frame then moves on to the wait phase.
        if(phase == PHASE_INIT-1) {
            phaseInit();
        }
        // count down menu hiding
        if(framesHideMenu > 0) {
            framesHideMenu--;
        }
        recalcSmell();
        // Phase -2 (set by init until the first paint) matches no branch here, so only countDown
        // is consumed.
        if(countDown <= 0) {
            if(phase == PHASE_INIT) {
                phaseWait();
            } else if(phase == PHASE_WAIT) {
                phaseHint();
            } else if(phase == PHASE_HINT) {
                phaseBuildup();
            } else if(phase == PHASE_BUILDUP) {
                phaseAlert();
            } else if(phase == PHASE_SMELLALERT) {
                phaseBuildDown();
            } else if(phase == PHASE_BUILDDOWN) {
                // Moving to -1 instead of PHASE_INIT makes the next frame reset smell and
                // countDown through phaseInit.
                phase = PHASE_INIT-1;
            }
        } else {
            countDown--;
        }
    }    

    void recalcSmell() {
        if(phase == PHASE_WAIT || phase == PHASE_HINT) {
            // During wait and hint the level jitters at a low value offset by 2, without building
            // up.
            smell = App.getRandom(12) + 2;
        }
        if(phase == PHASE_BUILDUP) {
            // Build-up adds App.getRandom(10) minus 3 each frame, so the level drifts while
            // staying clamped at 0 from below.
            smell += App.getRandom(10)-3;
            if(smell < 0) {
                smell = 0;
            }
            // Zeroing countDown cuts build-up short, so the alert begins on the next frame with
            // smell exactly MAX_SMELL.
            if(smell >= MAX_SMELL) {
                smell = MAX_SMELL;
                countDown = 0;
            }
        }
        if(phase == PHASE_BUILDDOWN) {
            // Build-down subtracts the same kind of offset that build-up adds, moving the level
            // back toward 0.
            smell -= App.getRandom(10)-3;
            // The cap at MAX_SMELL - 2 keeps the meter from using the flashing alert display.
            if(smell >= MAX_SMELL - 2) {
                smell = MAX_SMELL - 2;
            }
            // Reaching 0 ends build-down early and restarts the cycle.
            if(smell <= 0) {
                smell = 0;
                countDown = 0;
            }
        }
    }
    
    void phaseInit() {
        phase = PHASE_INIT;
        smell = 0;
        countDown = 0;
    }
    
    void phaseWait() {
        phase = PHASE_WAIT;
        smell = 0;
        // The wait lasts TIME_RANDOMWAIT frames plus a random extra based on TIME_WAIT, so hints
        // do not come at a fixed rhythm.
        countDown = TIME_RANDOMWAIT + App.getRandom(TIME_WAIT);
    }
    
    void phaseHint() {
        phase = PHASE_HINT;
        countDown = TIME_HINT;
        // The display vibrates for 100 ms as the hint begins.
        Display.getDisplay(App.theApp).vibrate(100);
        framesHideMenu = 6;
    }

    void phaseBuildup() {
        System.out.println("BUILDUP");
        phase = PHASE_BUILDUP;
        countDown = TIME_BUILDUP;
    }
    
    void phaseAlert() {        
        System.out.println("ALERT: " + smell);
        phase = PHASE_SMELLALERT;
        countDown = TIME_SMELLALERT;
        
        int randomAlert = 1;
        if(smell == MAX_SMELL) {
            randomAlert = App.getRandom(5) + 3;
            if(randomAlert <= 3) {
                randomAlert = 4;
            }
        } else {
            randomAlert = App.getRandom(4);
            if(randomAlert<=0) {
                randomAlert = 1;
            }
        }
        // If the alert image fails to load it stays null, and paintAlert then draws nothing.
        try {
            imgAlert = Image.createImage("/alert.png");
        } catch (IOException ex) {
            imgAlert = null;
        }
    }
    
    void phaseBuildDown() {
        System.out.println("BUILDDOWN");
        // Dropping the image ends the alert overlay for the whole build-down.
        imgAlert = null;
        phase = PHASE_BUILDDOWN;
        countDown = TIME_BUILDDOWN;
    }

    
    /* graphics */    
    public void initPosition(int xpos, int ypos, int width, int height) {
        x = xpos;
        y = ypos;
        w = width;
        h = height;
    }

    public void init(int thisViewId, int previousViewId, Node parameter, boolean isFirstView) {
        imgTop = App.loadImage("/hudtop.png");
        imgMeter = App.loadImage("/meter.png");
        
        imgAlert = null;
        s_activeScanner = this;
        
        // first paint clears the screen, then the first frame starts the cycle
        phase = PHASE_INIT-2;
        // The menu-hiding counter starts at zero for each activation.
        framesHideMenu = 0;        
    }

    public void move(int xpos, int ypos) {
    }

    public void paint(Graphics g) {
       
        // Only the first paint after init clears the whole display, then hands phase -1 to frame.
        if(phase == PHASE_INIT-2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT); 
            phase = PHASE_INIT-1;
        }
        
        // Clipping to the rows above the scan line limits the clear and the smell image to the
        // part already swept; rows below keep whatever the previous sweep left there.
        g.setClip(0,0,App.DISPLAYWIDTH, getScanPosition());
        
        g.setColor(0x000000);
        g.fillRect(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
        
        if(imgSmell != null) {
            g.drawImage(imgSmell, xSmell, ySmell, Graphics.HCENTER | Graphics.VCENTER);
        }
        	
        // The clip is restored before the line, HUD top and meter are drawn, so they cover the
        // full screen.
        g.setClip(0,0,App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
        
        drawScanner(g);
        
        g.drawImage(imgTop, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // don't paint the smell bar if low smell
        if(smell > 2 && (smell < MAX_SMELL || phase != PHASE_SMELLALERT || App.isFlashed())) {
            // The meter width equals smell in pixels, doubled on displays 240 or more wide, and
            // centred: smell 40 at width 240 gives wclip 80 and xclip 80.
            int wclip = smell;
            int xclip = App.DISPLAYWIDTH >> 1;
            if(App.DISPLAYWIDTH >= 240) {
                wclip *= 2;
            }
            xclip -= wclip >> 1;
            g.setClip(xclip, 0, wclip, App.DISPLAYHEIGHT);
            g.drawImage(imgMeter, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0,0,App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
        }
        
        // put up alert and clear subkey row
        paintAlert(g);
        
        g.setColor(0x000000);
        // The soft-key row at the bottom is filled black after everything else, covering any image
        // or meter pixels there.
        g.fillRect( 0, App.DISPLAYHEIGHT-App.SKHEIGHT, App.DISPLAYWIDTH, App.SKHEIGHT+1 );        
    }    
    
    public void paintAlert(Graphics g) {
        if(imgAlert != null) {
            // The alert is centred horizontally on the display and vertically on App.VIEWHEIGHT.
            g.drawImage(imgAlert, App.DISPLAYWIDTH >> 1, App.VIEWHEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    

    
    /* input */
    public void keyPressed(int keyCode, int extKeyCode) {
        
    }

    public void keyReleased(int keyCode, int extKeyCode) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void pointerDragged(int xpos, int ypos) {
    }

    public void pointerPressed(int xpos, int ypos) {
    }

    public void pointerReleased(int xpos, int ypos) {
    }

    
    
    
    // API to other classes
    public void screenScanDone() {
        imgSmell = null;
        // The image index is the level in tens: smell 37 loads "/smell_3a.png" with imageSet "a",
        // and any level below 10 leaves no image.
        int smellIndex = smell / 10;
        if(smellIndex > 0) {
            try {
                imgSmell = Image.createImage("/smell_" + smellIndex + imageSet + ".png");
                xSmell = App.DISPLAYWIDTH >> 1;
                ySmell = App.DISPLAYHEIGHT >> 1;
                // The centre is nudged by up to a fifth of the display in each direction on both
                // axes, so the image lands in a slightly different place each sweep.
                xSmell += App.getRandom(App.DISPLAYWIDTH / 5);
                xSmell -= App.getRandom(App.DISPLAYWIDTH / 5);
                ySmell += App.getRandom(App.DISPLAYHEIGHT / 5);
                ySmell -= App.getRandom(App.DISPLAYHEIGHT / 5);
            } catch(Exception e) {
                imgSmell = null;
            }
        }
    }
    
    public static int getScanPosition() {
       return yscan;
    }
    
    public static void drawScanner(Graphics g) {
       
        if(SCAN_SPEED==-1) {
          // The speed is set lazily on the first draw: a 320-pixel-tall display gives 22 pixels
          // per call.
          SCAN_SPEED = App.DISPLAYHEIGHT / 14; // default
        }
        
       
       // blue
       g.setColor(0,0,255);
       g.drawLine(0, yscan, App.DISPLAYWIDTH, yscan);
       // medium blue
       g.setColor(0,0,196);
       g.drawLine(0, yscan-1, App.DISPLAYWIDTH, yscan-1);
       // dark blue
       g.setColor(0,0,96);
       g.drawLine(0, yscan-2, App.DISPLAYWIDTH, yscan-2);
       
       // The line advances once per drawScanner call, so sweep speed follows the paint rate rather
       // than frame.
       yscan += SCAN_SPEED;
       
       // The line wraps only after passing the soft-key row, then notifies the registered scanner
       // to choose the next image.
       if( yscan > App.DISPLAYHEIGHT + App.SKHEIGHT) {
           yscan = 0;
           if(s_activeScanner != null) {
              s_activeScanner.screenScanDone();
           }
       }
    }

}
