/*
 * Turns keyboard height reports from KeyboardHeightPopup into page events for a custom input
 * field. The constructor registers this object as the popup's listener and shows it, after which
 * onKeyboardHeightChanged drives everything. A non-zero height promotes the pending edit text and
 * id to the active ones, shows inputLayout, and sends a height change and a show event. A zero
 * height sends the active field's cursor and text in a height change and a complete event, then
 * hides inputLayout. An id of -1 means no field, and events are sent only when the relevant id
 * differs from it.
 */
package com.syvonix.lib.applet.page.input

import android.app.Activity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.keyboard.DefaultImageProvider
import com.syvonix.lib.applet.keyboard.InputListener
import com.syvonix.lib.applet.keyboard.KeyboardHeightPopup
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class InputPanel (private val activity: Activity,
                  private val page: DefaultImageProvider,
                  private val inputLayout: FrameLayout) : InputListener {

    private val keyboardHelper = KeyboardHeightPopup(activity)
    private val window: Window by lazy { activity.window }
    private val gSon: Gson by lazy { Gson() }
    private var inputEditText: EditText = EditText(activity)
    private var pendingEditText: EditText = EditText(activity)
    /**
     * Id of the active field. While it is -1, zero heights send nothing.
     */
    private var inputId:Long = -1L
    /**
     * Id of the field waiting for the keyboard; it is copied into inputId on the next non-zero
     * height.
     */
    private var pendingInputId:Long = -1L
    init {
        keyboardHelper.setListener(this)
        keyboardHelper.show()
    }


    override fun onKeyboardHeightChanged(height: Int, keyboardInputContainerHeight: Int) {
        // A zero height is treated as the keyboard closing.
        if (height == 0) {

            if (inputId != -1L){
                // Cursor and text are read once and shared by both events, so both report the same
                // state.
                val cursorIndex = inputEditText.selectionStart
                val value = inputEditText.text?.toString() ?: "";
                //小程序触发键盘高度变化
                val heightChangeParams = JSONObject()
                try {
                    heightChangeParams.put("inputId", inputId)
                    heightChangeParams.put("height", height)
                    heightChangeParams.put("cursor", cursorIndex)
                    heightChangeParams.put("value", value)
                }catch (e:JSONException){
                    e.printStackTrace()
                }
                val heightChangeParamsJson = heightChangeParams.toString()
                FinAppTrace.d(TAG, "onKeyboardHeightChanged custom_event_onkeyboardheightchange : $heightChangeParamsJson")

                // The height change is sent before the layout is hidden and before the complete
                // event. inputId is not reset afterwards, so another zero height sends both events
                // again.
                page.sendEvent("custom_event_onkeyboardheightchange", heightChangeParamsJson)


                //隐藏输入布局
                inputLayout.visibility = View.GONE

                //小程序触发键盘完成
                val inputCompleteParams = JSONObject()
                try {
                    inputCompleteParams.put("inputId", inputId)
                    inputCompleteParams.put("height", height)
                    inputCompleteParams.put("cursor", cursorIndex)
                    inputCompleteParams.put("value", value)
                }catch (e:JSONException){
                    e.printStackTrace()
                }
                val inputCompleteParamsJson = inputCompleteParams.toString()
                FinAppTrace.d(TAG, "onKeyboardHeightChanged custom_event_onKeyboardComplete : $inputCompleteParamsJson")
                page.sendEvent("custom_event_onKeyboardComplete", inputCompleteParamsJson)
            }
        } else {

            if (pendingInputId != -1L){
                // Reads from the pending field, because it becomes the active one a few lines
                // below.
                val cursorIndex = pendingEditText.selectionStart
                val value = pendingEditText.text?.toString() ?: ""
                //小程序触发键盘高度变化
                val heightChangeParams = JSONObject()
                try {
                    heightChangeParams.put("inputId", pendingInputId)
                    heightChangeParams.put("height", height)
                    heightChangeParams.put("cursor", cursorIndex)
                    heightChangeParams.put("value", value)
                }catch (e:JSONException){
                    e.printStackTrace()
                }
                val heightChangeParamsJson = heightChangeParams.toString()
                FinAppTrace.d(TAG, "onKeyboardHeightChanged custom_event_onkeyboardheightchange : $heightChangeParamsJson")
                page.sendEvent("custom_event_onkeyboardheightchange", heightChangeParamsJson)

                //显示输入布局
                inputLayout.visibility = View.VISIBLE


                // Promotion happens after the height change but before the show event. For
                // example, with pendingInputId 7 and inputId -1, the height event carries 7,
                // inputId then becomes 7, and the show event carries 7 and the height.
                inputEditText = pendingEditText
                inputId = pendingInputId

                //小程序触发键盘展示事件
                val showParams = JSONObject()
                // The show event carries only the id and height, with no cursor or value.
                try {
                    showParams.put("inputId", inputId)
                    showParams.put("height", height)
                }catch (e:JSONException){
                    e.printStackTrace()
                }
                val showParamsJson = showParams.toString()
                FinAppTrace.d(TAG, "onKeyboardHeightChanged custom_event_onKeyboardShow : $showParamsJson")

                page.sendEvent("custom_event_onKeyboardShow", showParamsJson)

            }


        }
    }

    /**
     * Shows the popup again; init has already shown it once.
     */
    fun show(){
        keyboardHelper.show()
    }

    companion object {
        private const val TAG = "Input"
    }

}
