/*
 * Shows one portrait card, for either a customer or an advisor, inside a frame that holds both
 * card layouts at once. Both layouts are inflated when the view is built. setData then hides one
 * card and fills the other from the matching Portrait subclass. It also makes the whole view
 * clickable with a throttle: a customer click opens a web page, and an advisor click navigates
 * through ARouter. The type field picks the branch, so it must match the object's real subclass or
 * the cast throws.
 */
package com.syvonix.finochatmessage.chat.ui.portraitview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.portraitview.bean.AdvisorPortrait
import com.syvonix.finochatmessage.chat.ui.portraitview.bean.CustomerPortrait
import com.syvonix.finochatmessage.chat.ui.portraitview.bean.PORTRAIT_TYPE_CUSTOMER
import com.syvonix.finochatmessage.chat.ui.portraitview.bean.Portrait

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

class PortraitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        // Both children stay in the frame for the view's whole life, so setData only switches
        // their visibility and never inflates again.
        View.inflate(getContext(), R.layout.view_advisor_portrait, this)
        View.inflate(getContext(), R.layout.view_customer_portrait, this)
    }

    fun setData(portrait: Portrait): PortraitView {
        // Any type other than the customer constant takes the advisor branch.
        if (portrait.type == PORTRAIT_TYPE_CUSTOMER) {
            findViewById<RelativeLayout>(R.id.rlCustomer).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlAdvisor).visibility = View.GONE
            val customerPortrait = portrait as CustomerPortrait
            findViewById<TextView>(R.id.tvCustomerCode).text =
                resources.getString(R.string.customer_code, customerPortrait.code)
            // A null risk rating leaves the label as it was, and an empty one hides it; for
            // example, "" sets it to GONE.
            customerPortrait.riskRating?.let { riskRating ->
                findViewById<TextView>(R.id.tvRiskRating).visibility =
                    if (riskRating.isNotEmpty()) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.tvRiskRating).text = customerPortrait.riskRating
            }
            // A null rightOne list leaves the tags view with whatever data it already had.
            customerPortrait.rightOne?.let {
                findViewById<PortraitTagsView>(R.id.portraitTagsView).setData(it)
            }
            findViewById<TextView>(R.id.tvTotalAssets).text = customerPortrait.totalAssets
            findViewById<TextView>(R.id.tvMarketValue).text = customerPortrait.marketValue
            findViewById<TextView>(R.id.tvProfitAndLos).text = customerPortrait.profitAndLos
            findViewById<TextView>(R.id.tvMonthlyCommissionRate).text = customerPortrait.monthlyCommissionRate

            // throttleFirst lets the first click through and drops the rest for two seconds;
            // clicks at 0 s, 1 s and 2.5 s open the page twice.
            RxView.clicks(this).throttleFirst(2L, TimeUnit.SECONDS).subscribe {
                // The URL joins the API base, the current session's user id, the customer code,
                // the name and the user id. The non-null assertion throws if there is no current
                // session.
                WebViewActivity.start(
                    context,
                    "${ServiceFactory.getInstance().options.apiURL}/h5/customer/#/${ServiceFactory.getInstance()
                        .sessionManager.currentSession!!.myUserId}/detail/${customerPortrait.code}?name=${customerPortrait.userName}&cusFcid=${customerPortrait.userId}",
                    "我的客户"
                )
            }
        } else {
            findViewById<RelativeLayout>(R.id.rlCustomer).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlAdvisor).visibility = View.VISIBLE
            val advisorPortrait = portrait as AdvisorPortrait
            findViewById<TextView>(R.id.tvBusinessDepartment).text =
                resources.getString(R.string.business_department, advisorPortrait.businessDepartment)
            findViewById<TextView>(R.id.tvPracticeNumber).text =
                resources.getString(R.string.practice_number, advisorPortrait.practiceNumber)

            // Opens the advisor space route, passing the advisor's userId and the API base URL as
            // string extras.
            RxView.clicks(this).throttleFirst(2L, TimeUnit.SECONDS).subscribe {
                val postcard =
                    ARouter.getInstance().build("/finocontacts/adviserSpaceActivity")
                postcard.withString("userId", advisorPortrait.userId)
                postcard.withString("baseUrl", ServiceFactory.getInstance().options.apiURL)
                postcard.navigation(context)
            }
        }

        // Returns the same view so calls can be chained.
        return this
    }
}
