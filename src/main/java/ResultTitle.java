/*
 * Draws the header strip of a result screen and, on the view whose id matches the global
 * "view.result-all", lets the user page through numbered results. currentResult and lastGroup are
 * static, so every instance shares one position, and init resets it to 1 whenever the global
 * "result.group" changes. Left/right D-pad keys or a tap in the left or right half of the strip
 * step the index with wrap-around. Each step clears and reloads the result file through
 * MIDletEntry, then re-activates this view through App. In paging mode the title reads
 * "index/total" and blinking scroll arrows flank it; otherwise it shows the global
 * "result.header".
 */
import android.view.KeyEvent;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.design.DesignView;

import javax.microedition.lcdui.Graphics;

public class ResultTitle implements IView{
    
    
    /**
     * One-based index of the result being shown, shared across instances; init and the paging
     * methods keep it between 1 and the group's item count.
     */
    static int currentResult = 1;
    /**
     * Result group seen on the last init; an empty value means no group has been recorded yet.
     */
    static String lastGroup = "";
    
    
    IView textView = null;
    
    
    /**
     * True only on the view matching "view.result-all"; both paging methods and the arrow drawing
     * check it first.
     */
    boolean scroll;
    int thisView;
    
    int x, y, w, h;

    
    public void close(boolean deactivateTopGroup) {
        
    }

    
    public void frame() {
        if(textView != null) {
            textView.frame();
        }
    }

    
    public void init(int viewId, int fromViewId, Node param, boolean activateTopgroup) {
        String rg = App.getGlobalValue("result.group", "");
        // With no group recorded, only a non-empty group resets the index, so an empty group keeps
        // it as it is.
        if(lastGroup.length() == 0) {
            if(rg.length() > 0) {
                currentResult = 1;
                lastGroup = rg;
            }
        } else {
            // Any change of group, including a change to the empty group, starts again at result
            // 1.
            if(lastGroup.compareTo(rg) != 0) {
                currentResult = 1;
                lastGroup = rg;
            }
        }
        scroll = false;
        // In paging mode the result file is loaded before the title is built, so the counter and
        // content agree.
        if(viewId == App.getGlobalValueInt("view.result-all")) {
            scroll = true;
            updateResult();
        }
        thisView = viewId;
        updateTitle();
    }

    
    public void initPosition(int xpos, int ypos, int width, int height) {
        x = xpos;
        y = ypos;
        w = width;
        h = height;
    }

    
    public void keyPressed(int keyCode, int extKeyCode) {
        // Compares extKeyCode with Android D-pad codes; keyCode is ignored.
        if(extKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            doLeft();
        }
        if(extKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            doRight();
        }
    }

    
    public void keyReleased(int keyCode, int extKeyCode) {
    }

    
    public void move(int xpos, int ypos) {
    }

    
    public void paint(Graphics g) {
        if(textView != null) {
            textView.paint(g);
        }
        // Drawing the arrows only while App reports the flash state makes them blink.
        if(scroll && App.isFlashed()) {
            App.drawLeftScroll(g, x, h / 2, Graphics.BOTTOM | Graphics.LEFT);
            App.drawRightScroll(g, w, h / 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    
    public void pause() {
        
    }

    
    public void pointerDragged(int xpos, int ypos) {
    }

    
    public void pointerPressed(int xpos, int ypos) {
        // Taps count only inside the strip's height h; a tap below it does nothing.
        if(ypos < h) {
            // The strip is split at w >> 1: for w = 240, a tap at x = 130 goes forward and a tap
            // at x = 100 goes back.
            if(xpos > (w >> 1)) {
                doRight();
                App.makePointerEffect();
            } else {
                doLeft();
                App.makePointerEffect();
            }
        }
    }

    
    public void pointerReleased(int xpos, int ypos) {
    }

    
    public void resume() {
    }
    
    
    private void doLeft() {
        if(scroll) {
            String rg = App.getGlobalValue("result.group", "");
            // The item count key is prefixed by the group: group "g" reads "g.result.items", and
            // an empty group reads plain "result.items".
            if(rg.length() > 0) {
                rg += ".";
            }
            int max = App.getGlobalValueInt(rg + "result.items");
            currentResult--;
            // Stepping back from 1 wraps to the last item: with 5 items, 1 becomes 0 and then 5.
            if(currentResult <= 0) {
                currentResult = max;
            }
            updateResult();
            App.activateView(thisView);
        }
    }
    
    
    private void doRight() {
        if(scroll) {
            String rg = App.getGlobalValue("result.group", "");
            if(rg.length() > 0) {
                rg += ".";
            }
            int max = App.getGlobalValueInt(rg + "result.items");
            currentResult++;
            // Stepping past the count wraps to 1: with 5 items, 5 becomes 6 and then 1.
            if(currentResult > max) {
                currentResult = 1;
            }
            updateResult();
            App.activateView(thisView);
        }
    }
    
    
    private void updateResult() {
        // The previous result is cleared before the file for the new index is loaded.
        MIDletEntry.clearResult();
        MIDletEntry.loadResultFile(currentResult);
    }
    
    
    private void updateTitle() {       
        String s = App.getGlobalValue("result.header");
        if(scroll) {
            String rg = App.getGlobalValue("result.group", "");
            if(rg.length() > 0) {
                rg += ".";
            }
            // Builds the counter text, such as "3/7" for the third of seven items, from the same
            // group-prefixed count key that the paging methods use.
            s = currentResult + "/" + App.getGlobalValue(rg + "result.items");
        }
        // The text box sits between the two scroll icons: with w = 240 and an icon size of 16, it
        // starts at x = 16 and is 208 wide, with a height from "sz-header-h".
        textView = DesignView.createTextDesign(s, App.getScrollIconSize(), 0, w - (App.getScrollIconSize() << 1), App.getGlobalValueInt("sz-header-h"), true, false, "header", App.getGlobalValueInt("color.font-header"), "center", "center");
    }
    
}
