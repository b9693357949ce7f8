// Replacement for the treasury base library's attachment helper.
package kd.tmc.fbp.common.helper;

public class TmcAttachmentHelper {

    /**
     * The stored path is already the file's address here.
     */
    public static String getRealPath(String path) {
        return path;
    }
}
