/*
 * Runs a slider-puzzle check before an SMS verification code is sent. It fetches a background
 * image and a puzzle piece for the phone number passed in the intent. While the user drags, the
 * piece follows the finger. When the finger lifts, the piece's relative position and the picture
 * id are sent to request the code. dispatchTouchEvent tracks the finger in posx and the seek bar
 * listener applies it, so both share that state. On success the task id is returned as the
 * activity result. On failure the seek bar is reset and a fresh picture is loaded.
 */
package com.syvonix.finochatapp.modules.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast

import com.bumptech.glide.Glide
import com.syvonix.finochat.model.account.SliderResponse
import com.syvonix.finochat.model.account.SmsCodeResponse
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochatapp.R
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.adapter.rxjava2.HttpException

class SendVerificationCodeActivity : BaseActivity() {
    private var mBigJigsawPuzzle: ImageView? = null
    private var mSmallJigsawPuzzle: ImageView? = null
    private var mSeekBar: SeekBar? = null
    /**
     * Left edge for the piece in screen pixels, rewritten on every touch event and applied by
     * onProgressChanged.
     */
    private var posx: Int = 0
    private var initialPosx: Float = 0.toFloat()
    /**
     * nowProgress is updated by the seek bar and lastProgress is snapshotted on ACTION_DOWN, so
     * comparing them on ACTION_UP tells whether this gesture moved the slider.
     */
    private var nowProgress: Int = 0
    private var lastProgress: Int = 0
    /**
     * Id of the picture now shown; it is replaced on each successful load and sent with the answer
     * so the server checks the matching puzzle.
     */
    private var pictureId = ""

    private fun initView() {
        mBigJigsawPuzzle = findViewById(R.id.jigsaw_puzzle_big)
        mSmallJigsawPuzzle = findViewById(R.id.jigsaw_puzzle_small)
        initialPosx = mSmallJigsawPuzzle!!.x

        mSeekBar = findViewById(R.id.the_seekBar)
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                nowProgress = progress
                // The piece is placed from the finger position, not from progress; the progress
                // value only signals that movement happened.
                mSmallJigsawPuzzle!!.x = posx.toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        loadPicture()
    }

    private fun loadPicture() {
        // Each call fetches a new picture; any failure, whatever its cause, shows the "too
        // frequent" message.
        RetrofitUtil.apiService().getSliderResources(intent.getStringExtra("phoneNum"), "login")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SliderResponse> { sliderResponse ->
                    val baseUrl = AppUtils.getApiURL(this)
                    val bigPictureUrl = baseUrl + sliderResponse.bg
                    val smallPictureUrl = baseUrl + sliderResponse.puzzle
                    pictureId = sliderResponse.id

                    if (mBigJigsawPuzzle != null && mSmallJigsawPuzzle != null) {
                        Glide.with(this).load(bigPictureUrl).into(mBigJigsawPuzzle!!)
                        Glide.with(this).load(smallPictureUrl).into(mSmallJigsawPuzzle!!)
                    }
                }, Consumer<Throwable> {
                    Toast.makeText(this, R.string.requests_too_frequent,
                            Toast.LENGTH_SHORT).show()
                })

    }

    /**
     * Sees every touch on the screen before the views do, so posx tracks the finger wherever it
     * is.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            // For example, rawX 400 with a piece 100 px wide gives posx 300.
            posx = ev.rawX.toInt() - mSmallJigsawPuzzle!!.width
            if (ev.action == MotionEvent.ACTION_UP) {
                // A tap that does not move the slider sends nothing. For example, posx 300 with a
                // 800 px image and a 100 px piece gives x = 300 / 700 ≈ 0.43.
                if (lastProgress != nowProgress) {

                    // Puzzle position as a fraction of the free horizontal track
                    val x = posx / (mBigJigsawPuzzle!!.width.toFloat() - mSmallJigsawPuzzle!!.width.toFloat())
                    val type = intent.getStringExtra("type")
                    // Only these two types send a request; any other value, including a missing
                    // extra, reloads the picture and reports failure.
                    if (type in arrayOf("validate", "login")) {
                        RetrofitUtil.apiService().getVerificationCode(type, intent.getStringExtra("phoneNum"),
                                pictureId, x)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer<SmsCodeResponse> { smsCodeResponse ->
                                    if (smsCodeResponse.expireMS == 60000) {
                                        // Success is recognized only when expireMS is exactly
                                        // 60000; any other value takes the reset branch.
                                        val result = Intent()
                                        result.putExtra("sms_taskId", smsCodeResponse.taskId)
                                        setResult(Activity.RESULT_OK, result)
                                        // finish() does not end this callback, so the toast and
                                        // the preference write below still run.
                                        finish()
                                        Toast.makeText(this, R.string.verification_code_sent_successfully,
                                                Toast.LENGTH_SHORT).show()
                                        // Records when the code was sent; commit() writes
                                        // synchronously on the main thread.
                                        val sp = getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                                        sp.edit()
                                                .putLong("last_sendVerificationCode", System.currentTimeMillis())
                                                .commit()
                                    } else {
                                        // Setting progress to 0 fires onProgressChanged when
                                        // progress changes, which moves the piece to x = 10.
                                        posx = 10
                                        mSeekBar?.progress = 0
                                        // A new picture also replaces pictureId, so the failed
                                        // puzzle is not answered again.
                                        loadPicture()
                                        Toast.makeText(this, R.string.verification_code_sent_failed,
                                                Toast.LENGTH_SHORT).show()
                                    }
                                }, Consumer<Throwable> { throwable ->
                                    try {
                                        // Non-HTTP errors such as network failures fail this cast
                                        // and fall to the generic message in the catch.
                                        val retrofitException = throwable as HttpException
                                        val response = retrofitException.response()
                                        val errorBody: ResponseBody? = response?.errorBody()
                                        val errorString: String? = if (response == null || errorBody == null) {
                                            null
                                        } else {
                                            errorBody.string()
                                        }
                                        val gson = Gson()
                                        // A null errorString makes fromJson return null, and
                                        // assigning that to the non-null Map type throws, so the
                                        // catch handles it.
                                        val errorMap: Map<String, Any?> = gson.fromJson(errorString,
                                                HashMap<String, Any?>().javaClass)
                                        // Shows the server's "error" field directly.
                                        Toast.makeText(this, errorMap["error"].toString(), Toast.LENGTH_SHORT).show()
                                    } catch (ex: Exception) {
                                        Toast.makeText(this, R.string.verification_code_sent_failed,
                                                Toast.LENGTH_SHORT).show()
                                    }
                                    // This reset runs after both the parsed-error and failure
                                    // paths.
                                    posx = 10
                                    mSeekBar?.progress = 0
                                    loadPicture()
                                })
                    } else {
                        loadPicture()
                        Toast.makeText(this, R.string.verification_code_sent_failed,
                                Toast.LENGTH_SHORT).show()
                    }
                }
            } else if (ev.action == MotionEvent.ACTION_DOWN) {
                // Snapshot taken at the start of each gesture.
                lastProgress = nowProgress
            }
        }
        // The event is always passed on, so the seek bar still receives the drag.
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initView, whose findViewById calls need this layout.
        setContentView(R.layout.verification_code)
        initView()
    }

}
