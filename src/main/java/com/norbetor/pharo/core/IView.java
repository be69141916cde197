/*
 * Declares the calls App makes on each component of a view: initPosition before init, frame and
 * paint on every frame, keys and touches, pause and resume around the loop, and close at a view
 * change.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * A component of a view: App places it, hands it frames, paint calls, keys and touches, and
 * closes it when the view changes.
 */
public interface IView {
	void init(int viewId, int prevViewId, Node config, boolean isTopLevel);

	void initPosition(int x, int y, int width, int height);

	void move(int x, int y);

	void paint(Graphics g);

	void frame();

	void keyPressed(int key, int action);

	void keyReleased(int key, int action);

	void pointerPressed(int x, int y);

	void pointerDragged(int x, int y);

	void pointerReleased(int x, int y);

	void pause();

	void resume();

	void close(boolean isTopLevel);
}
