package mu.megvii.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mu.megvii.live.util.ModelFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Runs the hook and the module as the uni-app host joins them, on the liveness SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MegLiveModuleTest {
    /**
     * The same two permissions, in the same order, that the module is expected to request;
     * parkedCallsReplayOnlyOnTheirOwnGrant compares the request against this array element by
     * element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private Application application;
    private Activity activity;
    private MegLiveModule module;
    /**
     * Every callback payload, in arrival order, so a test can check both how many callbacks came
     * and what each one held.
     */
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * The cast means each payload must be a JSONObject, or the test fails with a
     * ClassCastException.
     */
    private final UniJSCallback callback = data -> results.add((JSONObject) data);

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
        // Runs the app-start hook before any module call; startCopiesTheModel relies on this to
        // find the model already copied.
        new MegLiveAppProxy().onCreate(application);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new MegLiveModule();
        // Set by hand as the host would do; permission requests then land on this Activity, which
        // is where the permission test reads them back.
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private void grant() {
        // Marks both permissions as granted in the shadow application, so the module runs calls at
        // once instead of parking them for a permission answer.
        shadowOf(application).grantPermissions(PERMISSIONS);
    }

    private File model() {
        return new File(ModelFileUtil.getModelPath(application, "faceidmodel.bin"));
    }

    @Test
    public void startCopiesTheModel() throws Exception {
        byte[] asset = application.getAssets().open("faceidmodel.bin").readAllBytes();
        // The copy must match the asset byte for byte, not just exist.
        assertArrayEquals(asset, Files.readAllBytes(model().toPath()));
    }

    @Test
    public void initModelCopiesOnlyAssetsIntoTheModelFolder() {
        // Removes the copy made at start, so the next line proves that initModel itself writes the
        // file.
        assertTrue(model().delete());
        // An empty name is expected to fall back to the default model, since the default path is
        // what is checked next.
        assertTrue(module.initModel(""));
        assertTrue(model().isFile());
        assertFalse(module.initModel("missing.bin"));
        // A name that climbs out of the model folder must fail, and the next line checks that
        // nothing was written one level above that folder.
        assertFalse(module.initModel("../x"));
        assertFalse(new File(model().getParentFile().getParentFile(), "x").exists());
    }

    @Test
    public void versionBuildInfoLogAndVerticalType() {
        grant();
        MegLiveManager sdk = MegLiveManager.getInstance();
        assertEquals(sdk.getVersion(), module.getVersion());
        assertEquals(sdk.getBuildInfo(), module.getBuildInfo());
        module.setVerticalDetectionType(3);
        module.preAndStartDetect(JSON.parseObject("{token:'t'}"), callback);
        assertEquals(3, JSON.parseObject(results.get(0).getString("data")).getIntValue("verticalDetectionType"));
        assertEquals(sdk.getSdkLog(), module.getSdkLog());
        assertTrue(module.getSdkLog().contains("setVerticalDetectionType 3"));
    }

    @Test
    public void preDetectNeedsAToken() {
        grant();
        String log = module.getSdkLog();
        module.preDetect(new JSONObject(), callback);
        assertEquals(-1, results.get(0).getIntValue("errorCode"));
        assertEquals(log, module.getSdkLog());

        module.preDetect(JSON.parseObject("{token:'abc',extParams:{k:'v'}}"), callback);
        assertEquals(1000, results.get(1).getIntValue("errorCode"));
        assertEquals("abc", results.get(1).getString("token"));
        // With no language or host given, the call reaches the SDK with zh and the default host
        // filled in.
        assertTrue(module.getSdkLog().contains("token=abc language=zh host=https://api.megvii.com"));
        assertTrue(module.getSdkLog().contains("extParams={k=v}"));

        module.preDetect(JSON.parseObject("{token:'abc',host:'h',modelName:'m.bin'}"), callback);
        assertTrue(module.getSdkLog().contains("host=h modelPath=" + ModelFileUtil.getModelPath(application, "m.bin")));
    }

    @Test
    public void startDetectContinuesOnePreDetect() {
        grant();
        module.preDetect(JSON.parseObject("{token:'abc'}"), callback);
        // Consumes the session that the successful preDetect stored, so the token comes back both
        // in the callback and in the data JSON.
        module.startDetect(callback);
        assertEquals(1000, results.get(1).getIntValue("errorCode"));
        assertEquals("abc", results.get(1).getString("token"));
        assertEquals("abc", JSON.parseObject(results.get(1).getString("data")).getString("token"));

        module.startDetect(callback);
        assertNotEquals(1000, results.get(2).getIntValue("errorCode"));
        assertNull(results.get(2).get("data"));
    }

    @Test
    public void preAndStartDetectCallsBackOnce() {
        grant();
        module.preAndStartDetect(JSON.parseObject("{token:'abc',host:'h',modelName:'faceidmodel.bin'}"), callback);
        // The combined call gives one callback only, not one for preDetect plus one for detection.
        assertEquals(1, results.size());
        assertEquals(1000, results.get(0).getIntValue("errorCode"));
        assertEquals("h", JSON.parseObject(results.get(0).getString("data")).getString("host"));

        // m.bin is missing, so preDetect fails, and the single callback carries no data key, which
        // shows detection was not started.
        module.preAndStartDetect(JSON.parseObject("{token:'abc',modelName:'m.bin'}"), callback);
        assertEquals(2, results.size());
        assertNotEquals(1000, results.get(1).getIntValue("errorCode"));
        assertFalse(results.get(1).containsKey("data"));
    }

    @Test
    public void parkedCallsReplayOnlyOnTheirOwnGrant() {
        // Without grant(), the call is parked and a permission request with code 10000 goes to the
        // Activity.
        module.preDetect(JSON.parseObject("{token:'abc'}"), callback);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        module.preAndStartDetect(JSON.parseObject("{token:'xyz'}"), callback);
        // A second parked call gets its own request code, 10001.
        assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(results.isEmpty());

        // 0 means granted and -1 denied; any denied entry leaves its call parked, and no callback
        // comes.
        module.onRequestPermissionsResult(10000, PERMISSIONS, new int[]{0, -1});
        module.onRequestPermissionsResult(10001, PERMISSIONS, new int[]{-1, 0});
        assertTrue(results.isEmpty());

        grant();
        // The earlier denial did not discard the parked call: answering 10000 with all granted
        // replays only the preDetect for abc.
        module.onRequestPermissionsResult(10000, PERMISSIONS, new int[]{0, 0});
        assertEquals(1, results.size());
        assertEquals("abc", results.get(0).getString("token"));
        module.onRequestPermissionsResult(10001, PERMISSIONS, new int[]{0, 0});
        assertEquals(2, results.size());
        assertEquals("xyz", JSON.parseObject(results.get(1).getString("data")).getString("token"));
    }
}
