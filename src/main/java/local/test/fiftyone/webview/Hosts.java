/*
 * The activation hosts (host[:port]): load reads the activation_hosts resource, firstOnly chooses
 * the first host only or all in order, and toTry gives the hosts to try.
 */
package local.test.fiftyone.webview;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

final class Hosts {
    private static List<String> hosts = List.of();

    private static boolean firstOnly;

    private Hosts() {
    }

    static void load(Context context) {
        hosts = Arrays.asList(context.getResources().getStringArray(R.array.activation_hosts));
    }

    static void firstOnly(boolean first) {
        firstOnly = first;
    }

    static Iterable<String> toTry() {
        return firstOnly && !hosts.isEmpty() ? hosts.subList(0, 1) : hosts;
    }
}
