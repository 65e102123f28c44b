/*
 * Describes one image request; getKey joins sizes, path and item flag, so one path at two sizes is
 * cached twice.
 */
package gr.dorbeno.sfa.utils.caching.images;

public class ImageInfo {
    public String imagePath;
    public int imageWidth;
    public int imageHeight;
    public boolean itemImage;

    public String getKey() {
        return "_" + imageWidth + "_" + imageHeight + "_" + imagePath + "_" + itemImage;
    }

    public static String getNoImageKey() {
        return "_no_image_found_";
    }
}
