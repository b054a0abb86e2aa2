/*
 * Copies a model file from the app's assets into a model folder under app-specific external
 * storage and gives the SDK the matching path. save and getModelPath build the same location, so a
 * name copied by save resolves to an existing file.
 */
package mu.megvii.live.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ModelFileUtil {
    private static final String MODEL_PATH = "model";

    public static boolean save(Context context, String modelName) {
        FileOutputStream out = null;
        InputStream fis = null;
        // getModelPath uses the same getExternalFilesDir("megvii") base. The model subfolder is
        // created on first use, and save fails if it cannot be created.
        File file = new File(context.getExternalFilesDir("megvii"), MODEL_PATH);
        // 先在存储卡里创建一个存储模型的目录
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return false;
            }
        }
        File outFile = new File(file, modelName);
        // Names that resolve outside the folder, such as "../x", are rejected before any file is
        // opened.
        if (!isInsideDir(file, outFile)) {
            return false;
        }
        boolean isCopySuccess = false;

        try {
            byte[] data = new byte[1024];
            // 把assets下的模型文件复制出来
            out = new FileOutputStream(outFile);
            fis = context.getAssets().open(modelName);
            // 把流读出来
            while (true) {
                int read = fis.read(data);
                if (read == -1) {
                    // Success is set only when the end of the stream is reached; any exception
                    // while opening or copying leaves it false.
                    isCopySuccess = true;
                    break;
                }
                // 文件写入
                out.write(data, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关流
            try {
                if (out != null) {
                    out.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return isCopySuccess;
    }

    /**
     * The separator is appended so that a sibling such as "model2/x" fails the prefix test against
     * "model/".
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //获取模型地址
    public static String getModelPath(Context context, String modelName) {
        return context.getExternalFilesDir("megvii") + "/" + MODEL_PATH + "/" + modelName;
    }
}
