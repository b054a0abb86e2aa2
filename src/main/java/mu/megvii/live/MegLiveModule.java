/*
 * Exposes the face liveness SDK to uni-app JavaScript: version and log getters, model copying, and
 * detection calls that turn SDK callbacks into JSON objects with errorCode, errorMessage and
 * token. Detection runs in two steps, preDetect and then startDetect, and preAndStartDetect chains
 * them when the first step returns 1000. When camera or storage permission is missing, the call's
 * arguments are stored in fields and a permission request is made. onRequestPermissionsResult then
 * replays the call once every permission is granted, and the request code picks which call to
 * replay.
 */
package mu.megvii.live;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

import mu.megvii.live.util.ModelFileUtil;

/**
 * uni-app 原生插件模块
 */
public class MegLiveModule extends UniModule {

    //权限申请，保存申请时候的参数和回调
    private JSONObject paramsTemp;
    /**
     * Saved by preDetect while permission is pending and read back under request code 10000. A
     * second call made before the result arrives replaces the first, so only the latest call is
     * replayed.
     */
    private UniJSCallback callbackTemp;
    private JSONObject preAndStartParamsTemp;
    /**
     * Same role for preAndStartDetect, paired with request code 10001 and kept apart so the two
     * pending calls do not overwrite each other.
     */
    private UniJSCallback preAndStartCallbackTemp;

    /**
     * 版本
     */
    @UniJSMethod(uiThread = false)
    public String getVersion() {
        return MegLiveManager.getInstance().getVersion();
    }

    /**
     * buildInfo
     */
    @UniJSMethod(uiThread = false)
    public String getBuildInfo() {
        return MegLiveManager.getInstance().getBuildInfo();
    }

    /**
     * 获取 Log
     */
    @UniJSMethod(uiThread = false)
    public String getSdkLog() {
        return MegLiveManager.getInstance().getSdkLog();
    }


    /**
     * 设置竖屏检测的类型
     */
    @UniJSMethod(uiThread = false)
    public void setVerticalDetectionType(int verticalDetectionType) {
        // Passed straight to the SDK; the value is not checked here.
        MegLiveManager.getInstance().setVerticalDetectionType(verticalDetectionType);
    }

    /**
     * 初始化模型文件
     * assets文件夹下，为空时使用 faceidmodel.bin
     */
    @UniJSMethod(uiThread = false)
    public boolean initModel(String modelName) {
        // TextUtils.isEmpty covers both null and an empty string, so either falls back to the same
        // default file the app proxy copies at startup; the copy runs again and overwrites the
        // existing file.
        if (TextUtils.isEmpty(modelName)) {
            modelName = "faceidmodel.bin";
        }
        return ModelFileUtil.save(mUniSDKInstance.getContext(), modelName);
    }

    /**
     * 预检测
     */
    @UniJSMethod(uiThread = false)
    public void preDetect(JSONObject params, UniJSCallback callback) {
        // Both permissions must already be granted; if either is missing, the else branch asks for
        // both and defers the whole call.
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //token 为必传参数
            String token = params.getString("token");
            // A missing or empty token ends the call with errorCode -1 before the SDK is touched;
            // no other field is required.
            if (TextUtils.isEmpty(token)) {
                //调用uni-app中的方法，需先构建json
                JSONObject data = new JSONObject();
                //错误码
                data.put("errorCode", -1);
                //错误原因说明
                data.put("errorMessage", "missing required parameters token");
                callback.invoke(data);//指定回传方法
                return;
            }

            String language = "zh";//默认中文
            // Each option falls back to its default only when the key is absent. A key present
            // with a null value passes null on, e.g. {"token":"t","language":null} gives language
            // null.
            if (params.containsKey("language")) {
                language = params.getString("language");
            }
            String host = "https://api.megvii.com";
            if (params.containsKey("host")) {
                host = params.getString("host");
            }
            String modelName = "faceidmodel.bin";
            if (params.containsKey("modelName")) {
                modelName = params.getString("modelName");
            }

            // By default the same file name the app proxy copies at startup, so this path exists
            // once that copy has succeeded; another modelName is one that initModel copied.
            String modelPath = ModelFileUtil.getModelPath(mUniSDKInstance.getContext(), modelName);
            // Entries of the optional extParams object are copied into a fresh map, so an absent
            // key sends an empty map rather than null.
            HashMap<String, Object> extParams = new HashMap<>();//默认为空
            if (params.containsKey("extParams")) {
                extParams.putAll(params.getJSONObject("extParams"));
            }

            // Results come back through onPreFinish, which forwards the SDK's code, message and
            // bizToken whether or not the step succeeded; JavaScript decides whether to call
            // startDetect next.
            MegLiveManager.getInstance().preDetect(mUniSDKInstance.getContext(), token, language, host, modelPath, extParams,
                    new PreCallback() {
                        @Override
                        public void onPreStart() {
                            //可以画一个Loading
                        }

                        @Override
                        public void onPreFinish(String bizToken, int errorCode, String message) {
                            //调用uni-app中的方法，需先构建json
                            JSONObject data = new JSONObject();
                            //错误码
                            data.put("errorCode", errorCode);
                            //错误原因说明
                            data.put("errorMessage", message);
                            //返回唯一标识，关联一次会话
                            data.put("token", bizToken);
                            callback.invoke(data);//指定回传方法
                        }
                    });

        } else {
            // The arguments are stored instead of failing the call. Nothing goes back to
            // JavaScript until permission is granted and onRequestPermissionsResult calls
            // preDetect again, which repeats the permission check.
            this.paramsTemp = params;
            this.callbackTemp = callback;
            //申请权限
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 10000);
        }
    }

    /**
     * 开始检测
     */
    @UniJSMethod(uiThread = false)
    public void startDetect(UniJSCallback callback) {
        //预检测成功后调用
        MegLiveManager.getInstance().startDetect((megLiveResult, errorCode, message,data) -> {
            //调用uni-app中的方法，需先构建json
            JSONObject resultData = new JSONObject();
            //错误码
            resultData.put("errorCode", errorCode);
            //错误原因说明
            resultData.put("errorMessage", message);
            //返回唯一标识，关联一次会话
            resultData.put("token", megLiveResult);
            //返回检测数据
            resultData.put("data", data);
            // The result carries the SDK's data field on top of the three fields preDetect
            // returns, and it is sent whatever the errorCode.
            callback.invoke(resultData);//指定回传方法
        });
    }

    /**
     * Same token check, defaults and permission deferral as preDetect, but a successful first step
     * starts detection without another call from JavaScript.
     */
    @UniJSMethod(uiThread = false)
    public void preAndStartDetect(JSONObject params, UniJSCallback callback) {
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //token 为必传参数
            String token = params.getString("token");
            if (TextUtils.isEmpty(token)) {
                //调用uni-app中的方法，需先构建json
                JSONObject data = new JSONObject();
                //错误码
                data.put("errorCode", -1);
                //错误原因说明
                data.put("errorMessage", "missing required parameters token");
                callback.invoke(data);//指定回传方法
                return;
            }

            String language = "zh";//默认中文
            if (params.containsKey("language")) {
                language = params.getString("language");
            }
            String host = "https://api.megvii.com";
            if (params.containsKey("host")) {
                host = params.getString("host");
            }
            String modelName = "faceidmodel.bin";
            if (params.containsKey("modelName")) {
                modelName = params.getString("modelName");
            }

            String modelPath = ModelFileUtil.getModelPath(mUniSDKInstance.getContext(), modelName);
            HashMap<String, Object> extParams = new HashMap<>();//默认为空
            if (params.containsKey("extParams")) {
                extParams.putAll(params.getJSONObject("extParams"));
            }

            MegLiveManager.getInstance().preDetect(mUniSDKInstance.getContext(), token, language, host, modelPath, extParams,
                    new PreCallback() {
                        @Override
                        public void onPreStart() {
                            //可以画一个Loading
                        }

                        @Override
                        public void onPreFinish(String bizToken, int errorCode, String message) {
                            // Only code 1000 goes on. The same callback is handed to startDetect,
                            // so JavaScript receives either this failure object without data or
                            // the full detection result, never both.
                            if (errorCode == 1000) {
                                //预检测成功，开始检测
                                startDetect(callback);
                            } else {
                                //调用uni-app中的方法，需先构建json
                                JSONObject data = new JSONObject();
                                //错误码
                                data.put("errorCode", errorCode);
                                //错误原因说明
                                data.put("errorMessage", message);
                                //返回唯一标识，关联一次会话
                                data.put("token", bizToken);
                                callback.invoke(data);//指定回传方法
                            }
                        }
                    });

        } else {
            // Stored in separate fields under request code 10001, so a pending preDetect call is
            // not overwritten.
            this.preAndStartParamsTemp = params;
            this.preAndStartCallbackTemp = callback;
            //申请权限
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 10001);
        }
    }


    /**
     * 权限判断，全部授予后重新执行保存的调用
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any permission is denied, the method returns at once, so the stored call is not
        // replayed and its callback receives nothing. When all are granted, the stored arguments
        // go back into the original method.
        if (requestCode == 10000) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            preDetect(paramsTemp, callbackTemp);
        }
        // Request code 10001 replays preAndStartDetect in the same way.
        if (requestCode == 10001) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            preAndStartDetect(preAndStartParamsTemp, preAndStartCallbackTemp);
        }
    }
}
