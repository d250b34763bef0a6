/*
 * The activation hosts (host[:port]): k loads the activation_hosts resource, p chooses the first
 * host only or all in order, and s gives the hosts to try.
 */
package local.test.fiftyone.webview;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

final class d {
    private static List<String> hosts = List.of();

    private static boolean firstOnly;

    private d() {
    }

    static void k(Context context) {
        hosts = Arrays.asList(context.getResources().getStringArray(R.array.activation_hosts));
    }

    static void p(boolean first) {
        firstOnly = first;
    }

    static Iterable<String> s() {
        return firstOnly && !hosts.isEmpty() ? hosts.subList(0, 1) : hosts;
    }
}
