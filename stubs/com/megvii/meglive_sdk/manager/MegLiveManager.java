// Stand-in for the liveness SDK, which no registry serves: no camera and no remote service; it
// answers from what it is given. Only what this plugin calls.
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MegLiveManager {
    private static final int SUCCESS = 1000;
    private static final int EMPTY_TOKEN = 2001;
    private static final int NO_MODEL = 2002;
    private static final int NO_PRE_DETECT = 2003;

    private static final MegLiveManager INSTANCE = new MegLiveManager();

    private final StringBuilder log = new StringBuilder();
    private int verticalDetectionType;
    /**
     * What the last successful preDetect was given; used up by the next startDetect.
     */
    private Map<String, Object> session;

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "stand-in 1.0";
    }

    public String getBuildInfo() {
        return "stand-in liveness SDK, no camera or network";
    }

    public String getSdkLog() {
        return log.toString();
    }

    public void setVerticalDetectionType(int verticalDetectionType) {
        this.verticalDetectionType = verticalDetectionType;
        log.append("setVerticalDetectionType ").append(verticalDetectionType).append('\n');
    }

    public void preDetect(Context context, String bizToken, String language, String host, String modelPath,
                          HashMap<String, Object> extParams, PreCallback callback) {
        callback.onPreStart();
        int code = SUCCESS;
        String message = "preDetect finished";
        if (TextUtils.isEmpty(bizToken)) {
            code = EMPTY_TOKEN;
            message = "empty bizToken";
        } else if (!new File(modelPath).isFile()) {
            code = NO_MODEL;
            message = "no model file at " + modelPath;
        } else {
            session = new HashMap<>();
            session.put("token", bizToken);
            session.put("language", language);
            session.put("host", host);
            session.put("extParams", extParams);
        }
        log.append("preDetect token=").append(bizToken).append(" language=").append(language)
                .append(" host=").append(host).append(" modelPath=").append(modelPath)
                .append(" extParams=").append(extParams).append(" -> ").append(code).append('\n');
        callback.onPreFinish(bizToken, code, message);
    }

    /**
     * Runs no detection here, unlike the SDK's camera check: it reports code 1000 with the last
     * successful preDetect's token, language, host, extParams and verticalDetectionType as JSON
     * data, then clears them, so a second call without a new preDetect gets 2003.
     */
    public void startDetect(DetectCallback callback) {
        if (session == null) {
            log.append("startDetect -> ").append(NO_PRE_DETECT).append('\n');
            callback.onDetectFinish(null, NO_PRE_DETECT, "preDetect must succeed first", null);
            return;
        }
        session.put("verticalDetectionType", verticalDetectionType);
        String bizToken = (String) session.get("token");
        String data = new JSONObject(session).toString();
        session = null;
        log.append("startDetect token=").append(bizToken).append(" -> ").append(SUCCESS).append('\n');
        callback.onDetectFinish(bizToken, SUCCESS, "detection finished", data);
    }
}
