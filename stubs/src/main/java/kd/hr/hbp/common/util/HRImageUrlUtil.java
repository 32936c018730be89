// Stand-in for the platform's image URL utility: turns a stored image path into a full URL.
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {

    /** The image server's base address used by the stand-in. */
    public static final String IMAGE_SERVER = "http://localhost/images/";

    /** Blank stays ""; an absolute http(s) URL is kept; a stored path is put under the image server. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_SERVER + (path.startsWith("/") ? path.substring(1) : path);
    }
}
