/*
 * Bean for voice messages whose audio URL, uuid and length come from the JSON payload.
 * onThProcessMessage looks for the audio in the record download directory under a file name taken
 * from the uuid, and starts an asynchronous download through DownImg when the file is absent.
 * dataPath is set only once the file is found or a download completes. downloadSound does the same
 * fetch but reports progress and result to a SoundDownloadCallback. cosDownFile fetches through
 * the COS SDK instead and also sets dataPath on success.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.blankj.utilcode.util.LogUtils;
import com.galdalor.common.UrlParams;
import com.selrivia.phone.tuicore.TUIConfig;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.TUIChatService;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.SoundReplyQuoteBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectResult;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSoundElem;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class ThSoundMessageBean extends THBaseMessageBean {
    private V2TIMSoundElem soundElem;
    public int duration = 0;
    /**
     * Null until the file is found locally, a download succeeds or setDataPath is called; readers
     * must handle null while a download is still in flight.
     */
    public String dataPath;
    @Override
    public void onThProcessMessage(V2TIMMessage v2TIMMessage) {
        soundElem = v2TIMMessage.getSoundElem();
        // DownImg and downloadSound write to this same directory and file name, so the existence
        // check matches a finished download.
        String path = TUIConfig.getRecordDownloadDir() + getLocalFileName();
        if (!new File(path).exists()) {
            // Starts the fetch and returns at once; dataPath is assigned later in the callback,
            // not here.
            DownImg(path, mTimMessage.payload.remoteAudioUrl);
        }else{
            dataPath = path;
        }
        // The extra, and so the display string, is the audio_extra resource text and not the audio
        // data.
        setExtra(TUIChatService.getAppContext().getString(R.string.audio_extra));
    }

    private void DownImg(final String path,String url) {
        // URLs not starting with "http" are ignored, which leaves dataPath null.
        if(!url.startsWith("http")){
            return;
        }
        Map<String,String> params=new HashMap();
        // Adding the current time as a query parameter makes every request URL distinct.
        params.put("time",String.valueOf(System.currentTimeMillis()));
        ((GetBuilder) UrlParams.getNormalHttpUtils().url(url)).params(params)
                .build()
                .execute(new FileCallBack(TUIConfig.getRecordDownloadDir(), getLocalFileName()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Deletes any partial file so the next onThProcessMessage fetches again
                        // instead of treating the file as complete.
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        // Only success sets the path; failures report nothing to the caller.
                        dataPath = path;
                        LogUtils.d("cosDownFile", "getObjectResult:" + dataPath.toString());
                    }
                });
    }

    /**
     * 下载Cos文件
     */
    public void cosDownFile(QCloudCredentialProvider qCloudCredentialProvider, final  String savePathLocal, String url) {
        // COS 所在地域的简称，例如广州地区是 ap-guangzhou
        String region = "ap-guangzhou";

        // 创建 CosXmlServiceConfig 对象，根据需要修改默认的配置参数
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .isHttps(true) // 使用 HTTPS 请求, 默认为 HTTP 请求
                .builder();
        // Keeps everything after ".com", slash included: if ".com/" starts at index 10, the key
        // starts at index 14 with "/". Without ".com/", indexOf gives -1 and the key starts at
        // index 3.
        String cosPath = url.substring(url.indexOf(".com/") + 4);

        // cos_path 示例： /exampleobject 或者 /exampledir/exampleobject
        // save_path_local 示例：/storage/emulated/0/Android/data/com.qcloud.cos.demo/cache/exampleobject
        // 此处的 bucket 格式应为 bucketname-appid，比如 examplebucket-1250000000

        // 创建 CosXmlService 对象
        CosXmlService cosXmlService = new CosXmlService(TUIChatService.getAppContext(), serviceConfig, qCloudCredentialProvider);

        // The object is saved to savePathLocal, which does not have to be the record download path
        // used elsewhere in this class.
        final GetObjectRequest getObjectRequest = new GetObjectRequest(
                "examplebucket-1250000000",
                cosPath, // cosPath，对象在存储桶中的位置，即键
                savePathLocal);
        getObjectRequest.setProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long progress, long max) {
                LogUtils.d("cosDownFile", "progress:" + progress + " max: " + max);
            }
        });

        cosXmlService.getObjectAsync(getObjectRequest, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                GetObjectResult getObjectResult = (GetObjectResult) result;
                LogUtils.d("cosDownFile", "getObjectResult:" + getObjectResult.toString());
                // dataPath moves to savePathLocal only on success, replacing any earlier path.
                dataPath = savePathLocal;
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // Prints the client exception when present, otherwise the service exception;
                // dataPath is left unchanged.
                if (clientException != null) {
                    clientException.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
            }
        });
    }

    /**
     * Same shape as ThFileMessageBean.FileDownloadCallback; downloadSound is what calls it.
     */
    public interface SoundDownloadCallback {
        void onError(int code, String desc);

        void onSuccess();

        /**
         * @param currentSize: 当前大小
         * @param totalSize:   总大小
         */
        void onProgress(long currentSize, long totalSize);
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }
    /**
     * Stored on the SDK message as local custom data; does nothing while no SDK message is
     * attached.
     */
    public void setCustomInt(int value) {
        if (getV2TIMMessage() != null) {
            getV2TIMMessage().setLocalCustomInt(value);
        }
    }

    /**
     * Returns 0 when no SDK message is attached.
     */
    public int getCustomInt() {
        if (getV2TIMMessage() != null) {
            return getV2TIMMessage().getLocalCustomInt();
        }
        return 0;
    }

    public void setSoundElem(V2TIMSoundElem elem) {
        soundElem = elem;
    }

    public String getUUID() {
        String uuid="";
        if (mTimMessage != null) {
            uuid= mTimMessage.payload.uuid;
        }
        return uuid;
    }

    private String getLocalFileName() {
        String uuid = getUUID();
        if (uuid == null) {
            return null;
        }
        // Keeps only the last segment of the uuid, so "x/y.m4a" gives "y.m4a"; "." and ".." map to
        // empty so the name cannot refer to the directory or its parent.
        String name = new File(uuid).getName();
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    public int getDuration() {
        if (mTimMessage != null) {
            // payload.second is parsed as an int; a null or non-numeric value throws
            // NumberFormatException.
            return Integer.parseInt(mTimMessage.payload.second);
        }
        return 0;
    }

    public void downloadSound(String filePath, ThSoundMessageBean.SoundDownloadCallback callback) {
        //下载音频
        String url = mTimMessage.payload.remoteAudioUrl;

        // onThProcessMessage checks this same path, so a file fetched here is found on the next
        // parse.
        String path = TUIConfig.getRecordDownloadDir() + getLocalFileName();

        // When the file already exists nothing is fetched and the callback is never called, so
        // callers waiting on onSuccess must handle that case.
        if (!new File(path).exists()) {
            Map<String,String> params=new HashMap();
            params.put("time",String.valueOf(System.currentTimeMillis()));

            OkHttpUtils.get()
                    .url(url)
                    .params(params)
                    .build()
                    .execute(new FileCallBack(TUIConfig.getRecordDownloadDir(), getLocalFileName()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Removes the partial file before reporting, so a retry starts with no
                            // file in place.
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                            if (callback != null) {
                                // The request id is passed as the error code.
                                callback.onError(id, e.getMessage());
                            }
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            // dataPath is set before success is reported.
                            dataPath = path;
                            if (callback != null) {
                                callback.onSuccess();
                                LogUtils.d("FileCallBack", "onResponse :: " + response.getName());
                            }
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            if (callback != null) {
                                // Converts the fraction to bytes, so 0.5 of 20000 gives 10000.
                                long currentSize = Math.round(progress*total);
                                callback.onProgress(currentSize, total);
                                LogUtils.d("FileCallBack", currentSize+" :: " + total);

                            }
                        }
                    });
        }
    }
    @Override
    public String onGetDisplayString() {
        return getExtra();
    }
    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        // 引用消息场景将Bean指定给UI展示
        return SoundReplyQuoteBean.class;
    }
}
