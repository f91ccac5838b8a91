// Stand-in for the crash-reporting kit's initialiser (not served by any reachable registry): it only
// records the kits that it was given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Object> kits;

    public static void with(Context context, Object... kits) { Fabric.kits = Arrays.asList(kits); }
}
