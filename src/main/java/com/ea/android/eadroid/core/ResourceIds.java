/*
 * Holds raw resource ids as constants for the screen-size property files and a video resource. The
 * names match those findDeviceResource picks, and the values rise by one in alphabetical name
 * order.
 */
package com.ea.android.eadroid.core;

/**
 * Raw resource ids of the virtual device property files
 */
public final class ResourceIds {

  public static final int device = 2130968576;

  public static final int device1024x600_wsvga = 2130968577;

  public static final int device1280x800_wxga = 2130968578;

  public static final int device320x240_qvga = 2130968579;

  public static final int device400x240_wqvga = 2130968580;

  public static final int device480x320_hvga = 2130968581;

  public static final int device640x360_nhd = 2130968582;

  public static final int device640x480_vga = 2130968583;

  public static final int device800x480_wvga = 2130968584;

  public static final int device800x600_svga = 2130968585;

  public static final int device854x480_fwvga = 2130968586;

  public static final int device960x540_qhd9 = 2130968587;

  public static final int device960x640_qhd10 = 2130968588;

  public static final int video = 2130968589;
}
