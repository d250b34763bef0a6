/*
 * The installation id submit takes as the default localId; nothing sets it, so submit makes a UUID.
 */
package local.test.fiftyone.webview;

final class InstallSource {
    static String id;

    private InstallSource() {
    }
}
