/*
 * Shows the user's saved ("collected") messages, lets them be filtered by category and keyword,
 * and forwards or deletes them. The collect list is fetched from the server into dataSource, and
 * every filter pass copies from dataSource into the adapter, so the server list is never modified
 * locally. Forwarding turns each saved item into a chat message, downloading any media to local
 * storage first. Those messages are sent on coroutines tied to job, and job is cancelled in
 * onDestroy. The items to act on come from the adapter's multi-select list when one exists,
 * otherwise from oneList, which holds the single long-pressed item.
 */
package com.selrivia.coral.collect

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.galdalor.common.UrlParams
import com.luck.picture.lib.utils.DensityUtil
import com.selrivia.coral.R
import com.selrivia.coral.collect.adapter.CollectAdapter
import com.selrivia.coral.collect.bean.AudioMessage
import com.selrivia.coral.collect.bean.BaoMessage
import com.selrivia.coral.collect.bean.BaseMessage
import com.selrivia.coral.collect.bean.FileMessage
import com.selrivia.coral.collect.bean.ImageMessage
import com.selrivia.coral.collect.bean.MultipleMessage
import com.selrivia.coral.collect.bean.TextMessage
import com.selrivia.coral.collect.bean.VideoMessage
import com.selrivia.coral.utils.FileDownloader
import com.selrivia.phone.tuicore.TUIConfig
import com.selrivia.phone.tuicore.UserBean
import com.selrivia.phone.tuicore.component.TitleBarLayout
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout
import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuichat.bean.message.FileMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.selrivia.phone.tuikit.tuichat.component.popmenu.ChatPopMenu
import com.selrivia.phone.tuikit.tuichat.config.TUIChatConfigs
import com.selrivia.phone.tuikit.tuichat.util.ChatMessageBuilder
import com.tencent.cos.xml.utils.DigestUtils
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine

/**
 * Also serves as a coroutine scope whose context is the IO dispatcher plus job.
 */
class CollectActivity : AppCompatActivity(), CoroutineScope {

    /**
     * A value of 1 picks the "my collect" title; any other value, including the default 0 when the
     * extra is missing, picks the generic title.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * The numbering does not follow the tab order: the picture tab is 2 and the tab after "all" is
     * 1. search() relies on exactly these numbers.
     */
    private var selectType = 0 // 0 = tv_collect_all, 1 = tv_collect_rec, 2 = tv_collect_pic, 3 = tv_collect_doc, 4 = tv_collect_audio
    private lateinit var mTitleBar: TitleBarLayout
    private val rcyCollect by lazy { findViewById<RecyclerView>(R.id.rcy_collect) }
    private val tagContactSearch by lazy { findViewById<EditText>(R.id.tag_contact_search) }
    private val fileDownloader by lazy { FileDownloader() }

    /**
     * When this is non-empty, tapping an item sends it straight away, and a finished send closes
     * the activity instead of reloading the list.
     */
    internal val contactId by lazy { intent.getStringExtra("contactId") }

    private val mPopupMenu by lazy { ChatPopMenu(this@CollectActivity) }

    /**
     * In adapter.selectBean, null means multi-select is off and a list, even an empty one, means
     * it is on. Several handlers below branch on that.
     */
    internal lateinit var adapter: CollectAdapter

    /**
     * Holds the full list from the last successful load; search() filters a copy of it, so
     * clearing the search never needs this list rebuilt.
     */
    private val dataSource = mutableListOf<BaseMessage>()

    /**
     * The target for the popup-menu actions. It is replaced on each long press and read by
     * sendMessage when no multi-select list exists.
     */
    internal var oneList = mutableListOf<BaseMessage>()

    /**
     * Sends the ids to the server as one JSON array string, for example ["a","b"]. The list is
     * cleared and reloaded only when the response parses and has code 200.
     */
    private fun deleteCollect(str: List<String>) {
        UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/collectPrune").addParams("token", UserBean.getInstance().token).addParams("id", JSONArray(str).toString())
                .build().execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        ToastUtil.toastShortMessage("删除失败")
                    }

                    override fun onResponse(response: String?, id: Int) {
                        // A body that is not JSON makes runCatching fall back to false, so it is
                        // handled like a failure code instead of throwing.
                        if (response == null || !runCatching { JSONObject(response).optInt("code") == 200 }.getOrDefault(false)) {
                            ToastUtil.toastShortMessage("删除失败")
                            return
                        }
                        ToastUtil.toastShortMessage("删除成功")
                        // Turns multi-select off and hides the action bar before reloading, so the
                        // list no longer points at the removed entries.
                        adapter.selectBean = null
                        findViewById<View>(R.id.forward_layout).visibility = View.GONE
                        loadData()
                    }
                })
    }


    private val loadingDialog by lazy { LoadingDialog(this@CollectActivity) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)
        initTabLayout()
        init()
    }

    /**
     * The isShowing checks make both helpers safe to call more than once, for example when both a
     * failed download and the catch in sendMessage dismiss the dialog.
     */
    private fun showLoading() {
        if (!loadingDialog.isShowing) {
            loadingDialog.show()
        }
    }

    internal fun dismissLoading() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    private fun initTabLayout() {
        mTitleBar = findViewById(R.id.group_apply_title_bar)
        mTitleBar.setOnLeftClickListener { finish() }
        if (type == 1) {
            mTitleBar.setTitle(resources.getString(R.string.my_collect), ITitleBarLayout.Position.MIDDLE)
        } else {
            mTitleBar.setTitle(resources.getString(R.string.collect), ITitleBarLayout.Position.MIDDLE)
        }
        mTitleBar.rightIcon.visibility = View.GONE
    }


     /**
      * Builds a sendable chat message for each supported saved type. Media items are first
      * downloaded to a path named by the SHA-1 of their URL, so the same URL always maps to the
      * same local file. It returns null after a failed download, after dismissing the loading
      * dialog on the main thread, and also for any unsupported type.
      */
     internal suspend fun convertMessage(msg: BaseMessage): TUIMessageBean? {
        when (msg) {
            is ImageMessage -> {
                val path = "${TUIConfig.getImageDownloadDir()}${DigestUtils.getSha1(msg.imgUrl)}"
                try {
                    fileDownloader.downloadFile(msg.imgUrl, path)
                } catch (e: Exception) {
                    ToastUtil.toastShortMessage("文件下载失败")
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                    }
                    return null
                }
                // The same local path is passed both as the Uri and as the file path.
                return ChatMessageBuilder.buildImageMessage(Uri.parse(path), path)
            }
            is TextMessage -> {
                return ChatMessageBuilder.buildTextMessage(msg.text)
            }
            is FileMessage -> {
                val path = "${TUIConfig.getFileDownloadDir()}${DigestUtils.getSha1(msg.fileUrl)}"
                try {
                    fileDownloader.downloadFile(msg.fileUrl, path)
                } catch (e: Exception) {
                    ToastUtil.toastShortMessage("文件下载失败")
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                    }
                    return null
                }
                val message = V2TIMManager.getMessageManager().createFileMessage(path, msg.fileName)
                // Read receipts follow the chat config, the same as for messages built through
                // ChatMessageBuilder.
                message.isNeedReadReceipt = TUIChatConfigs.getConfigs().generalConfig.isShowRead
                // The bean is filled from the raw IM message and then given the local path, so it
                // points at the downloaded file.
                val messageBean = FileMessageBean()
                messageBean.setCommonAttribute(message)
                messageBean.onProcessMessage(message)
                messageBean.dataPath = path
                return messageBean
            }
            is AudioMessage -> {
                val path = "${TUIConfig.getRecordDownloadDir()}${DigestUtils.getSha1(msg.audioUrl)}"
                try {
                    fileDownloader.downloadFile(msg.audioUrl, path)
                } catch (e: Exception) {
                    ToastUtil.toastShortMessage("文件下载失败")
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                    }
                    return null
                }
                // The stored duration is read as seconds and passed in milliseconds; "12" becomes
                // 12000, and text that is not a number becomes 0.
                return ChatMessageBuilder.buildAudioMessage(path, (msg.duration.toIntOrNull() ?: 0) * 1000)
            }
            is VideoMessage -> {
                val path = "${TUIConfig.getVideoDownloadDir()}${DigestUtils.getSha1(msg.videoUrl)}"
                // The cover image gets its own path in the image folder. If either of the two
                // downloads fails, the whole item is dropped.
                val imgPath = "${TUIConfig.getImageDownloadDir()}${DigestUtils.getSha1(msg.imgPath)}"
                try {
                    fileDownloader.downloadFile(msg.videoUrl, path)
                    fileDownloader.downloadFile(msg.imgPath, imgPath)
                } catch (e: Exception) {
                    ToastUtil.toastShortMessage("文件下载失败")
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                    }
                    return null
                }
                // A missing or unparseable width or height becomes 0, and a missing or unparseable
                // duration becomes 3000.
                return ChatMessageBuilder.buildVideoMessage(imgPath, path, msg.width?.toIntOrNull() ?: 0, msg.height?.toIntOrNull() ?: 0, msg.duration?.toLongOrNull() ?: 3000L)
            }
            is MultipleMessage -> {
               // Suspends until the continuation handed to ConvertMessageCallback is resumed after
               // the IM lookup by msgID. The value it is resumed with becomes the result.
               return suspendCoroutine { c ->
                   V2TIMManager.getMessageManager().findMessages(listOf(msg.msgID), ConvertMessageCallback(c))
               }
            }
        }
        return null
    }

    /**
     * All items are converted one after another first, and any that return null are left out.
     * Then, for each chosen conversation, its messages are sent in parallel, and the next
     * conversation starts only after all of them finish.
     */
    private suspend fun sendMessage(conversations: HashMap<String, Boolean>) = coroutineScope {
        try {
            // The multi-select list takes priority whenever it exists, even if it is empty;
            // oneList is used only when multi-select is off.
            val list = adapter.selectBean ?: oneList
            val messages = mutableListOf<TUIMessageBean>()
            list.forEach {
                convertMessage(it)?.let { it1 -> messages.add(it1) }
            }
            conversations.forEach { item ->
                messages.map {
                    async {
                        sendMessageTo(it, item)
                    }
                }.awaitAll()
            }
            ToastUtil.toastShortMessage("发送成功")
            // UI cleanup goes through runOnUiThread because this coroutine runs off the main
            // thread.
            runOnUiThread {
                dismissLoading()
                if (contactId.isNullOrEmpty()) {
                    adapter.selectBean = null
                    oneList.clear()
                    findViewById<View>(R.id.forward_layout).visibility = View.GONE
                    loadData()
                } else {
                    finish()
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that job.cancel() in onDestroy actually stops the send
            // instead of being shown as a failure.
            if (e is CancellationException) throw e
            e.printStackTrace()
            ToastUtil.toastShortMessage("发送失败")
            runOnUiThread { dismissLoading() }
        }
    }

    /**
     * The conversation picker answers with request code 101 and result code 101. Its result holds
     * a map keyed by conversation, plus optional extra text typed by the user.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            if (resultCode == 101) {
                var conversations: HashMap<String, Boolean> = data!!.getSerializableExtra("forward_select_conversation_key") as HashMap<String, Boolean>
                if (conversations.isEmpty()) {
                    return
                }
                // Extra text is added as one more TextMessage to whichever list sendMessage will
                // read. In multi-select mode with two items picked and the note "hi", three
                // messages are sent to every conversation.
                data.getStringExtra("forward_select_conversation_text")?.takeIf { it.isNotEmpty() }?.let { content ->
                    if (adapter.selectBean == null) {
                        oneList.add(TextMessage().apply { text = content })
                    } else {
                        adapter.selectBean?.add(TextMessage().apply { text = content })
                    }
                }
                showLoading()
                // Passing job as the context makes the send a child of job, so closing the
                // activity cancels it. Without a dispatcher in that context it runs on the default
                // pool.
                GlobalScope.launch(job) {
                    sendMessage(conversations)
                }

            }
        }
    }

    /**
     * Reloads on every resume so that changes made on other screens show up.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * Fetches the list with type fixed to "0" and rebuilds dataSource. Finally it selects the
     * "all" tab, which also applies whatever text is in the search box.
     */
    private fun loadData() {
        UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/collectList").addParams("type", "0").addParams("token", UserBean.getInstance().token)
                .build().execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        ToastUtil.toastShortMessage("数据加载失败")
                        // Feeds the sample list through the normal success path, so the screen
                        // shows those entries after a failed request.
                        onResponse(JSONObject().put("code", 200).put("data", JSONArray(json)).toString(), 1)
                    }

                    override fun onResponse(response: String?, id: Int) {
                        if (response == null) {
                            ToastUtil.toastShortMessage("数据加载失败")
                            return
                        }
                        val obj = JSONObject(response)
                        if (obj.optInt("code") == 200) {
                            // dataSource is cleared only once a code-200 reply arrives, so a
                            // failed or error reply leaves the earlier list in place.
                            val array = obj.getJSONArray("data")
                            dataSource.clear()
                            val count = array.length()
                            for (i in 0 until count) {
                                try {
                                    // Each entry's content field is itself a JSON string, so it is
                                    // parsed a second time into the concrete message type. The
                                    // server id is copied onto the item because deletion uses it.
                                    val baoMessage = GsonUtils.fromJson(array[i].toString(), BaoMessage::class.java)
                                    BaseMessage.toMessage(JSONObject(baoMessage.content))?.apply {
                                        this.id = baoMessage.id
                                    }?.also { dataSource.add(it) } ?: Log.i("fuck", "init: ${array.getJSONObject(i)}")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            selectType(R.id.tv_collect_all)
                        }


                    }

                })
    }

    private fun init() {
        rcyCollect.layoutManager = LinearLayoutManager(this@CollectActivity)
        adapter = CollectAdapter(ArrayList<BaseMessage>())
        rcyCollect.adapter = adapter

        tagContactSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // A non-blank query filters the current category locally; clearing the box goes back
            // to the server with a fresh load.
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null && !TextUtils.isEmpty(p0.toString().trim())) {
                    search(selectType, p0.toString().trim())
                } else {
                    loadData()
                }
            }
        })
        if (!contactId.isNullOrEmpty()) {
            // This callback is set only when opening for a contact; onSuccessMessage receives the
            // tapped item and this activity.
            adapter.callBack = (object : V2TIMValueCallback<BaseMessage> {
                override fun onSuccess(p0: BaseMessage) {
                    showLoading()
                    GlobalScope.launch(job) {
                        p0.onSuccessMessage(this@CollectActivity)
                    }
                }

                override fun onError(p0: Int, p1: String?) {
                }
            })
        }
        findViewById<TextView>(R.id.tv_collect_all).setOnClickListener {
            selectType(it.id)
        }
        findViewById<TextView>(R.id.tv_collect_pic).setOnClickListener {
            selectType(it.id)
        }
        findViewById<TextView>(R.id.tv_collect_rec).setOnClickListener {
            selectType(it.id)
        }
        findViewById<TextView>(R.id.tv_collect_doc).setOnClickListener {
            selectType(it.id)
        }
        findViewById<TextView>(R.id.tv_collect_audio).setOnClickListener {
            selectType(it.id)
        }
        findViewById<LinearLayout>(R.id.forward_one_by_one_button).setOnClickListener {
            // Both bottom-bar buttons check the multi-select list, so they do nothing while it is
            // empty or multi-select is off.
            if (adapter.selectBean.isNullOrEmpty()) {
                ToastUtil.toastShortMessage("请选中需要转发的消息")
                return@setOnClickListener
            }
            showLoading()
            GlobalScope.launch(job) {
                sendOneByOne(this@CollectActivity)
            }
        }
        findViewById<LinearLayout>(R.id.delete_button).setOnClickListener {
            if (adapter.selectBean.isNullOrEmpty()) {
                ToastUtil.toastShortMessage("请选中需要删除的消息")
                return@setOnClickListener
            }
            adapter.selectBean?.map { it.id }?.let { it1 -> deleteCollect(it1) }
        }

        // Long press is ignored while multi-select is on. Returning false there leaves the event
        // unconsumed.
        adapter.setOnItemLongClickListener { adapter1, view, i ->
            if (adapter.selectBean != null) {
                return@setOnItemLongClickListener false
            }
            mPopupMenu.hide()
            mPopupMenu.setShowFaces(false)
            mPopupMenu.setChatPopMenuActionList(listOf(forwardAction, deleteAction, selectAction))
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Replaces rather than appends, so the popup actions always act on exactly the pressed
            // item.
            oneList = mutableListOf(adapter1.getItem(i) as BaseMessage)
            // The popup is placed 140dp above the top of the pressed view's position on screen.
            mPopupMenu.show(view, location[1] - DensityUtil.dip2px(this@CollectActivity, 140f))

            return@setOnItemLongClickListener true
        }
    }

    private val forwardAction by lazy {
        ChatPopMenu.ChatPopMenuAction().apply {
            actionName = getString(R.string.forward_button)
            actionIcon = R.drawable.pop_menu_forward
            setActionClickListener {
                if (oneList.isEmpty()) {
                    ToastUtil.toastShortMessage("请选中需要转发的消息")
                } else {
                    showLoading()
                    GlobalScope.launch(job) { forwardMessages(this@CollectActivity) }
                }
            }
        }
    }


    private val selectAction by lazy {
        ChatPopMenu.ChatPopMenuAction().apply {
            actionName = getString(R.string.titlebar_mutiselect)
            actionIcon = R.drawable.pop_menu_multi_select
            setActionClickListener {
                // An empty list turns multi-select on, which also blocks further long-press menus
                // until it is reset to null.
                adapter.selectBean = mutableListOf()
                findViewById<View>(R.id.forward_layout).visibility = View.VISIBLE
            }
        }
    }

    private val deleteAction by lazy {
        ChatPopMenu.ChatPopMenuAction().apply {
            actionName = getString(R.string.delete_action)
            actionIcon = R.drawable.pop_menu_delete
            setActionClickListener {
                // Deletes only the long-pressed item; on success the reload leaves oneList
                // pointing at an item that is no longer listed.
                deleteCollect(oneList.map { it.id })
            }
        }
    }

    /**
     * Created on first use and cancelled in onDestroy. Every coroutine launched with it as context
     * is cancelled along with it.
     */
    private val job: CompletableJob by lazy { Job() }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Filters by category first and then by keyword. A keyword matches the item name or, depending
     * on type, the text, the file name, or whatever MultipleMessage.search reports. An empty key
     * matches every item, because contains("") is always true. Example: the picture tab gives i =
     * 2, so only items of type 3 or 4 are kept before the keyword check.
     */
    private fun search(i: Int = 0, searchKey: String) {
        val list = mutableListOf<BaseMessage>()
        dataSource.forEach {
            val condition = when (i) {
                0 -> {
                    true
                }
                1 -> {
                    it.type == 1
                }
                2 -> {
                    it.type == 3 || it.type == 4
                }
                3 -> {
                    it.type == 2
                }
                4 -> {
                    it.type == 5
                }
                else -> false
            }
            if (condition) {
                list.add(it)
            }
        }
        val resultList = list.filter {
            it.name.contains(searchKey) || when (it) {
                is TextMessage -> it.text.contains(searchKey)
                is FileMessage -> it.fileName.contains(searchKey)
                is MultipleMessage -> it.search(searchKey)
                else -> false
            }
        }
        adapter.setList(resultList)
    }

    /**
     * Highlights the tapped tab by resetting all five tabs to blue and then greying the chosen
     * one. It maps the view id to the category index and re-runs the search with the current box
     * text.
     */
    private fun selectType(i: Int) {
        findViewById<TextView>(R.id.tv_collect_all).setTextColor(resources.getColor(R.color.font_blue))
        findViewById<TextView>(R.id.tv_collect_pic).setTextColor(resources.getColor(R.color.font_blue))
        findViewById<TextView>(R.id.tv_collect_rec).setTextColor(resources.getColor(R.color.font_blue))
        findViewById<TextView>(R.id.tv_collect_doc).setTextColor(resources.getColor(R.color.font_blue))
        findViewById<TextView>(R.id.tv_collect_audio).setTextColor(resources.getColor(R.color.font_blue))
        findViewById<TextView>(i).setTextColor(resources.getColor(R.color.Grey_700))
        // An unknown id keeps the previous category rather than resetting it.
        selectType = when (i) {
            R.id.tv_collect_all -> {
                0
            }
            R.id.tv_collect_pic -> {
                2
            }
            R.id.tv_collect_rec -> {
                1
            }
            R.id.tv_collect_doc -> {
                3
            }
            R.id.tv_collect_audio -> {
                4
            }
            else -> selectType
        }
        search(selectType, tagContactSearch.text.toString())
    }

    // Sample list shown when the collect list request fails
    private val json by lazy {
            "[{\"name\":\"网页\",\"otherUid\":null,\"content\":\"{\\\"url\\\":\\\"https://course.example/p/course/column/p_5f04f5f6e4b06d49b8ff7847\\\",\\\"title\\\":\\\"解读黑料门组织，早该深挖造谣\\\",\\\"content\\\":\\\"党员落马瓦解派系\\\",\\\"imageUrl\\\":{\\\"path\\\":\\\"https://images.example/consult/20210525103345_NMPRJ.png\\\"}}\",\"isGroup\":null,\"publicTime\":null,\"msgID\":\"v1625720103\",\"others\":null,\"type\":5,\"id\":\"2E60CA5202FB4638B181879069BF8DA1\",\"publicId\":null},{\"name\":\"网页\",\"otherUid\":null,\"content\":\"{\\\"url\\\":\\\"https://course.example/p/course/column/p_5f04f5f6e4b06d49b8ff7847\\\",\\\"title\\\":\\\"中央一号文件，为何两次点“宿舍”\\\",\\\"content\\\":\\\"2个字吹响集结号\\\",\\\"imageUrl\\\":{\\\"path\\\":\\\"https://images.example/consult/20210525103022_TJTLG.jpg\\\"}}\",\"isGroup\":null,\"publicTime\":null,\"msgID\":\"v1625720100\",\"others\":null,\"type\":5,\"id\":\"83E6CDFB2DB4401F84D046E71A2D1172\",\"publicId\":null},{\"name\":\"网页\",\"otherUid\":null,\"content\":\"{\\\"url\\\":\\\"https://course.example/p/course/column/p_5f04f5f6e4b06d49b8ff7847\\\",\\\"title\\\":\\\"让所有老赖无处遁形！从9月1日起，所有影子股东无限连带责任？！\\\",\\\"content\\\":\\\"最高法《影子股东规定》6大影响\\\",\\\"imageUrl\\\":{\\\"path\\\":\\\"https://images.example/consult/20210525102913_CSAWF.jpg\\\"}}\",\"isGroup\":null,\"publicTime\":null,\"msgID\":\"v1625720098\",\"others\":null,\"type\":5,\"id\":\"728BFF15523549BEA99C6504FA23EE40\",\"publicId\":null},{\"name\":\"网页\",\"otherUid\":null,\"content\":\"{\\\"url\\\":\\\"https://video.example/f0.mp4\\\",\\\"title\\\":\\\"0TJ988放大缩放7.mp4\\\",\\\"content\\\":\\\"6MB\\\",\\\"imageUrl\\\":{\\\"path\\\":\\\"/File/Video/0TJ988-FD-AF4F97B7E5D5_20210620215234.jpg\\\"}}\",\"isGroup\":null,\"publicTime\":null,\"msgID\":\"v1625719801\",\"others\":null,\"type\":2,\"id\":\"A514C5D35C244DA2AED034CE119C8523\",\"publicId\":null}]"
    }

}
