/*
 * At app startup, copies the bundled faceidmodel.bin from assets into the model folder, so
 * detection calls find it without calling initModel, and logs whether the copy succeeded.
 */
package mu.megvii.live;

import android.app.Application;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import mu.megvii.live.util.ModelFileUtil;

/**
 * 在插件处理模型文件
 * 不需要开发者在处理
 */
public class MegLiveAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        //资源文件放在assets目录下
        Log.e("MegLiveAppProxy", "模型保存结果：" + ModelFileUtil.save(application.getApplicationContext(),"faceidmodel.bin"));
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
