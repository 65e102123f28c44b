/*
 * Stand-in for the device vendor's SDK class com.common.sdk.lcd.SimpleSubLcd, which
 * com.common.apiutil.lcd.SimpleSubLcd loads by reflection from the package com.common.service; a
 * plain simulated customer display, not the vendor's code. Its public methods are exactly the
 * ones (names and parameter types) the wrapper looks up.
 */
package com.common.sdk.lcd;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.service.StandInDevice;

import java.io.File;

/**
 * A 320 x 240 sub-LCD. What it shows is recorded in StandInDevice.lcdShown(). The int results are
 * 0 for success and -1 for failure (showing before init() or after release(), or showing null).
 */
public class SimpleSubLcd {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    private boolean ready;

    public SimpleSubLcd(Context context) {
    }

    public int init() {
        ready = true;
        return 0;
    }

    public void release() {
        ready = false;
    }

    public int show(String text) {
        if (!ready || text == null) {
            return -1;
        }
        StandInDevice.lcdShow(text);
        return 0;
    }

    public int show(Bitmap bitmap) {
        return show(bitmap, 0, 0);
    }

    /** Shows {@code bitmap} with its top-left corner at (x, y); -1 if that is off the screen. */
    public int show(Bitmap bitmap, int x, int y) {
        if (!ready || bitmap == null || x < 0 || y < 0 || x >= WIDTH || y >= HEIGHT) {
            return -1;
        }
        StandInDevice.lcdShow(bitmap);
        return 0;
    }

    public int getScreenHeight() {
        return HEIGHT;
    }

    public int getScreenWidth() {
        return WIDTH;
    }

    public String getVersion() {
        return StandInDevice.VERSION;
    }

    /** Firmware update from the file {@code filePath}: 0 if the file is there, -1 if not. */
    public int update(String filePath) {
        return filePath != null && new File(filePath).isFile() ? 0 : -1;
    }
}
