/*
 * Declares the device layer that the game runtime calls. It covers translating key codes and
 * reporting key presses, releases and repeats, and opening connections by URL. It creates images
 * from a size, a stream, bytes or an RGB array, switches and flushes the current screen, and
 * applies a Properties configuration. It also restores the volume and passes on show and hide
 * notifications. MIDPDevice implements it, and there configure must come first because it builds
 * the screen, the key table and the graphics that the other methods read.
 */
package com.ea.android.eadroid.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import unnamed.Command;
import unnamed.Displayable;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.ImageSource;
import unnamed.ResourceHandle;

public interface DeviceApi {
    public int getKeyCode(int keyCode);

    /**
     * MIDPDevice picks the connection class from the URL's scheme and passes timeout and read only
     * to the classes that take them.
     */
    public ResourceHandle openConnection(String url, int timeout, boolean read)
            throws IOException;

    public Image createImage(int width, int height, boolean hasAlpha, int color);

    public Image toDisplayImage(Image transImage);

    public Image createImageFromStream(InputStream in) throws IOException;

    public Image createImageFromBytes(byte[] data, int offset, int length);

    public Image createImageFromRgb(int[] rgb, int width, int height,
            boolean hasAlpha);

    public void flushDisplay();

    public void notifyKeyPressed(int keyCode, int gameAction);

    public void addEventListener(Command command);

    public void setCurrentScreen(Displayable displayable);

    public void configure(Properties props);

    public String getKeyName(int keyCode);

    public void restoreVolume();

    public void notifyKeyReleased(int keyNum, int gameAction);

    public ImageSource getScreen();

    public int getGameActionCode(int keyCode);

    public void notifyKeyRepeated(int keyNum, int gameAction);

    /**
     * In MIDPDevice these return the static screen size set by configure.
     */
    public int getWidth2();

    public void keyDown(int keyCode);

    public int getHeight2();

    public void keyUp(int keyCode);

    public void pointerPressed(int type);

    public boolean isTouchScreen();

    public boolean isKeyRepeatEnabled();

    public Graphics getGraphics();

    public Displayable getCurrentScreen();

    public void notifyShow();

    public void notifyHide();
}
