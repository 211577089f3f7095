/*
 * Turns chat messages into "collect" records and posts each one to the server.
 * startUploadFileAndSavaCollect runs on the IO dispatcher and calls initFile, which builds one
 * JSONObject per supported message. For image, audio and video messages, initFile copies the media
 * through uploadImg. uploadImg fetches temporary COS credentials from the server, then setUpload
 * copies the remote URL into a COS object and returns its access URL. Each IM SDK and COS callback
 * is turned into a suspending call with suspendCoroutine, so messages and uploads are handled one
 * after another in input order.
 */
package com.selrivia.phone.tuikit.tuichat.util

import com.galdalor.common.UrlParams
import com.galdalor.common.utils.MySessionCredentialProvider
import com.selrivia.phone.tuicore.UserBean
import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuichat.TUIChatService
import com.selrivia.phone.tuikit.tuichat.bean.message.FileMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.ImageMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.MergeMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.SoundMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.TextMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.VideoMessageBean
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.transfer.COSXMLUploadTask
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.cos.xml.utils.DigestUtils
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.qcloud.core.auth.QCloudCredentialProvider
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Collects the given messages in the background. A batch of one gets a success or failure toast
 * from its own HTTP callback. A larger batch gets one success toast after the loop, whatever each
 * request later returns.
 */
fun startUploadFileAndSavaCollect(msgs: List<TUIMessageBean>) {
    GlobalScope.launch(Dispatchers.IO) {
        try {
            // Any exception here aborts the whole batch before anything is posted. This covers a
            // missing audio or video URL, a failed credential fetch, or a cast that does not match
            // msgType.
            val files = initFile(msgs)
            // Each record is sent as a separate addCollect request, with the record's own "type"
            // field copied into the type parameter.
            files.forEach { file ->
                UrlParams.postNormalHttpUtils()
                    .url(UrlParams.BaseUrl + "user/app/addCollect")
                    .addParams("type", file.optInt("type").toString())
                    .addParams("content", file.toString())
                    .addParams("token", UserBean.getInstance().token)
                    .build()
                    .execute(object : StringCallback() {
                        override fun onError(call: Call, e: Exception, id: Int) {
                            if (msgs.size == 1) {
                                ToastUtil.toastShortMessage("收藏失败")
                            }
                        }

                        override fun onResponse(response: String, id: Int) {
                            if (msgs.size == 1) {
                                ToastUtil.toastShortMessage("收藏成功")
                            }
                        }
                    })
            }
            // If every message was an unsupported type, files is empty and no success toast is
            // shown; only the per-message "unsupported" toasts appear.
            if (msgs.size > 1 && files.isNotEmpty()) {
                ToastUtil.toastShortMessage("收藏成功")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.toastShortMessage("收藏失败")
        }
    }
}

/**
 * Returns one record per supported message, in input order. Unsupported types are skipped, so the
 * list can be shorter than msgs, and an empty msgs gives an empty list. Message types map to
 * server types as 1→1, 10→6, 3→3, 4→5, 5→4, 6→2.
 */
suspend fun initFile(msgs: List<TUIMessageBean>): List<JSONObject> {
    val collection = mutableListOf<JSONObject>()
    for (item in msgs) {
        val file = JSONObject()
        val type: Int
        // Each branch casts item to the bean class for that msgType. A mismatched pair throws
        // ClassCastException, which the caller's catch turns into a failure toast.
        if (item.msgType == 1) {
            file.put("text", (item as TextMessageBean).text)
            type = 1
        } else if (item.msgType == 10) {
            item as MergeMessageBean
            // A merged message keeps only its abstract lines and title; the inner messages are not
            // uploaded.
            file.put("msgList", JSONArray(item.abstractList))
            file.put("title", item.title)
            type = 6
        } else if (item.msgType == 3) {
            // 图片
            item as ImageMessageBean
            // Only the first entry of imageList is used. With no entry or no URL, the record has
            // type 3 but no imgUrl. If uploadImg returns null, org.json's put with a null value
            // removes the key.
            val imageItem = item.v2TIMMessage.imageElem.imageList.firstOrNull()
            imageItem?.url?.let {
                file.put("imgUrl", uploadImg(it))
            }
            type = 3
        } else if (item.msgType == 4) {
            item as SoundMessageBean
            file.put("duration", item.duration)
            // An SDK error resumes with null rather than an exception, and the elvis operator
            // below turns that null into an exception that aborts the whole batch.
            val audioUrl = suspendCoroutine<String?> { continuation ->
                item.v2TIMMessage.soundElem.getUrl(object : V2TIMValueCallback<String> {
                    override fun onSuccess(audioUrl: String?) {
                        continuation.resume(audioUrl)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(null)
                    }
                })
            } ?: throw Exception("未找到音频地址，无法收藏")
            // The audio is copied into COS, so the stored URL is the COS access URL, not the IM
            // one.
            file.put("audioUrl", uploadImg(audioUrl))
            type = 5
        } else if (item.msgType == 5) {
            item as VideoMessageBean
            file.put("width", item.imgWidth)
            file.put("height", item.imgHeight)
            file.put("duration", item.duration)
            // Both the snapshot URL and the video URL must resolve; either one missing throws and
            // aborts the batch.
            val snapshotUrl = suspendCoroutine<String?> { continuation ->
                item.v2TIMMessage.videoElem.getSnapshotUrl(object : V2TIMValueCallback<String> {
                    override fun onSuccess(snapshotUrl: String?) {
                        continuation.resume(snapshotUrl)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(null)
                    }
                })
            } ?: throw Exception("未找到视频快照，无法收藏")
            val videoUrl = suspendCoroutine<String?> { continuation ->
                item.v2TIMMessage.videoElem.getVideoUrl(object : V2TIMValueCallback<String> {
                    override fun onSuccess(videoUrl: String?) {
                        continuation.resume(videoUrl)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(null)
                    }

                })
            } ?: throw Exception("未找到视频地址，无法收藏")
            // Each uploadImg call fetches a fresh set of credentials, so a video costs two
            // credential requests and two uploads.
            file.put("imgPath", uploadImg(snapshotUrl))
            file.put("videoUrl", uploadImg(videoUrl))
            type = 4
        } else if (item.msgType == 6) {
            item as FileMessageBean
            file.put("fileName", item.fileName)
            file.put("fileSize", item.fileSize)
            // Unlike audio and video, a file message is not copied to COS. Its IM URL is stored
            // directly, and a failed lookup just leaves fileUrl out instead of throwing.
            val fileUrl = suspendCoroutine<String?> { continuation ->
                item.v2TIMMessage.fileElem.getUrl(object : V2TIMValueCallback<String> {
                    override fun onSuccess(fileUrl: String?) {
                        continuation.resume(fileUrl)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(null)
                    }

                })
            }
            if (fileUrl != null) {
                file.put("fileUrl", fileUrl)
            }
            type = 2
        } else {
            ToastUtil.toastShortMessage("暂时不支持收藏该消息类型")
            continue
        }
        file.put("msgID", item.v2TIMMessage.msgID)
        file.put("type", type)
        if (item.isGroup) {
            // For group messages, the record is labelled with the group name. If the lookup fails
            // or returns an empty list, it falls back to the sender's display name.
            val info = suspendCoroutine<V2TIMGroupInfoResult?> { continuation ->
                V2TIMManager.getGroupManager().getGroupsInfo(
                    listOf(item.groupId),
                    object : V2TIMValueCallback<List<V2TIMGroupInfoResult>?> {
                        override fun onSuccess(p0: List<V2TIMGroupInfoResult>?) {
                            continuation.resume(p0?.firstOrNull())
                        }

                        override fun onError(p0: Int, p1: String?) {
                            continuation.resume(null)
                        }

                    })
            }

            if (info != null) {
                file.put("name", info.groupInfo.groupName)
            } else {
                file.put("name", item.userDisplayName)
            }
        } else {
            file.put("name", item.userDisplayName)
        }
        // Stores the time of collecting in whole seconds, not the message's send time.
        file.put("time", System.currentTimeMillis() / 1000)
        file.put("userId", item.userId)
        file.put("headerUrl", item.faceUrl)
        collection.add(file)
    }

    return collection
}

private suspend fun msgUpload(msg: FileMessageBean) {

}

/**
 * Uses the blocking execute(), so it must run off the main thread; here it runs inside the IO
 * coroutine. The returned value is the COS access URL, or null if the COS upload failed.
 */
private suspend fun uploadImg(uploadUrl: String): String? {
    val params = HashMap<String, String>()
    val token = UserBean.getInstance().token
    params["token"] = token
    val responseBody = UrlParams.getNormalHttpUtils()
        .url(UrlParams.BaseUrl + "common/index/getCosSign")
        .params(params)
        .build()
        .execute()
        .body()
    if (responseBody != null) {
        val responseData = responseBody.string()
        if (responseData != null) {
            val json = JSONObject(responseData)
            val status = json.optString("status")
            val data = json.optJSONObject("data")
            // A missing data or credentials object makes the !! throw a NullPointerException,
            // which reaches the caller's catch.
            val credentials = data!!.optJSONObject("credentials")
            val tmpSecretId = credentials!!.optString("tmpSecretId")
            val tmpSecretKey = credentials.optString("tmpSecretKey")
            val sessionToken = credentials.optString("sessionToken")
            // expiredTime and startTime are read from the data object, one level above the secret
            // values in credentials.
            val expiredTime = data.optLong("expiredTime")
            val startTime = data.optLong("startTime")
            val cred =
                MySessionCredentialProvider(tmpSecretId, tmpSecretKey, sessionToken, expiredTime, startTime)
            val url = setUpload(cred, uploadUrl)
            return url
        }
    }
    // Reached when the response has no body, so the caller sees a failure instead of a null URL.
    throw Exception("无法上传文件")
}

/**
 * Builds a new CosXmlService and TransferManager on every call, with the region fixed to
 * ap-guangzhou. The coroutine resumes only when the result listener fires.
 */
private suspend fun setUpload(myCredentialProvider: QCloudCredentialProvider, uploadUrl: String): String? =
    suspendCoroutine { continuation ->
        val serviceConfig: CosXmlServiceConfig = CosXmlServiceConfig.Builder()
            .setRegion("ap-guangzhou")
            .isHttps(true)
            .builder()
        val cosXmlService =
            CosXmlService(TUIChatService.getAppContext(), serviceConfig, myCredentialProvider)

        val transferConfig: TransferConfig = TransferConfig.Builder().build()

        //初始化 TransferManager
        val transferManager =
            TransferManager((cosXmlService as CosXmlSimpleService), transferConfig)

        val bucket = "YOUR_COS_BUCKET"
        // The object key is org_id, then "/collect/", then the SHA-1 of the source URL. For org_id
        // "42" this gives "42/collect/<sha1 hex>", so collecting the same source URL again in the
        // same org writes to the same key.
        val cosPath = UserBean.getInstance().org_id + "/collect/" + DigestUtils.getSha1(uploadUrl)

        val resultListener: CosXmlResultListener = object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, result: CosXmlResult) {
                // The cast assumes the result comes from a COSXMLUploadTask, which holds for the
                // transferManager.upload task below.
                val res = result as COSXMLUploadTask.COSXMLUploadTaskResult
                val accessUrl = res.accessUrl
                continuation.resume(accessUrl)
            }

            override fun onFail(
                request: CosXmlRequest, exception: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                // Client and service failures both resume with null, so the caller gets no reason
                // for the failure.
                continuation.resume(null)
            }
        }

        // The source is passed as a URL, so COS pulls the media from its existing remote address
        // and no local file is needed.
        val cosxmlTask = transferManager.upload(bucket, cosPath, URL(uploadUrl), null)
        cosxmlTask.setCosXmlProgressListener { complete, target ->
        }
        // The result listener is attached after the task is created; it is the only path that
        // resumes the suspended coroutine.
        cosxmlTask.setCosXmlResultListener(resultListener)
    }
