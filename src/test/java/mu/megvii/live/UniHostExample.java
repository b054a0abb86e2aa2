/*
 * Acts as the uni-app host in a Robolectric run: runs the app-start hook, binds a MegLiveModule to
 * an Activity, then replays a calls file one line at a time. A line is either a JS call, the
 * method name followed by an optional JSON array of arguments, or grant or deny, which answers the
 * Activity's last permission request. Calls are found by reflection among the module's
 * @UniJSMethod methods, and callbacks and non-void returns are printed to standard output.
 */
package mu.megvii.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the uni-app host's part: runs the hook at app start, attaches the module to an Activity,
 * then takes each line of the calls file (-Dcalls) as a JS call, "method [json args]", or as the
 * Activity's answer to the last permission request, "grant" or "deny", and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so log lines appear between the
        // printed calls.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        new MegLiveAppProxy().onCreate(application);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MegLiveModule module = new MegLiveModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        UniJSCallback callback = data -> System.out.println("  callback " + JSON.toJSONString(data));

        // The file comes from the calls system property, with example/calls.txt as the default.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // Splits at the first space only, so the JSON arguments may contain spaces, as in
            // preDetect [{token:'a b'}].
            String[] call = line.trim().split(" ", 2);
            System.out.println("> " + line);
            if (call[0].equals("grant") || call[0].equals("deny")) {
                PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // A new int array is all zeros, which is PERMISSION_GRANTED, so a grant keeps it
                // as is and only a deny fills it.
                int[] results = new int[request.requestedPermissions.length];
                if (call[0].equals("grant")) {
                    // Also grants in the shadow application, so the module's own permission check
                    // passes when it replays the parked call.
                    shadowOf(application).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            // getMethods lists only public methods, including inherited ones, and the first one
            // with this name and the annotation is used.
            Method method = Arrays.stream(MegLiveModule.class.getMethods())
                    .filter(m -> m.getName().equals(call[0]) && m.isAnnotationPresent(UniJSMethod.class))
                    .findFirst().orElse(null);
            if (method == null) {
                System.out.println("  unknown");
                continue;
            }
            JSONArray args = JSON.parseArray(call.length > 1 ? call[1] : "[]");
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Arguments are taken by parameter position, so the index counts callback slots
                // too; for preDetect(JSONObject, UniJSCallback), args[0] is the options object.
                values[i] = types[i] == UniJSCallback.class ? callback : args.getObject(i, types[i]);
            }
            Object result = method.invoke(module, values);
            // Only non-void methods such as getVersion print a return value; results of the other
            // calls arrive through the callback.
            if (method.getReturnType() != void.class) {
                System.out.println("  returns " + result);
            }
        }
    }
}
