/*
 * Builds the rows of the account screen's list from the login, doctor and review flags that
 * SZDataManagerUtil holds. getCount chooses how many rows there are, and getItemViewType splits
 * them into a profile row at the top, a customer-service row at the bottom and icon rows in
 * between. getView inflates or reuses a cell for each type, keeps its child views in a holder
 * stored as the view's tag, and then fills it from the same flags. Each of these methods reads the
 * flags again on every call, so getCount and getView must see the same values or row titles shift
 * out of place.
 */
package com.jalnenix.shanzhen.view.main.account.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil

/**
 * List adapter for the account menu; context is used only to get the LayoutInflater for new cells.
 */
class SZAccountAdapter(private val context: Context, private val adapterCallback: SZAdapterCallback): BaseAdapter() {
    /**
     * Single-method hook that the host object implements and passes in as adapterCallback.
     */
    interface SZAdapterCallback {
        fun gotoVipPage()
    }

    // Profile row, the menu rows available to the current user, and the customer service row
    override fun getCount(): Int {
        // An empty session means logged out. The count is the profile row, plus one icon row per
        // menu entry, plus the customer-service row.
        if (SZDataManagerUtil.getInstance().session.isEmpty()) {
            // Logged out: 7 icon rows when isReviewed is "1" (9 total), or 6 icon rows otherwise
            // (8 total). Each count must match the highest position in the matching when block of
            // getView plus 2.
            return if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) 9 else 8
        }
        // Logged in adds a settings row, and doctors also get a doctor-center row at position 1.
        if (SZDataManagerUtil.getInstance().isDoctor.equals("1")) {
            // Doctor: 9 icon rows plus 2 gives 11, or 8 icon rows plus 2 gives 10.
            return if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) 11 else 10
        } else{
            // Logged-in non-doctor: 8 or 7 icon rows, so 10 or 9 in total. When isReviewed is "1",
            // every branch adds the same extra order row.
            return if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) 10 else 9
        }
    }

    /**
     * The item is only the position as text, because the rows are chosen by position and not
     * looked up from data.
     */
    override fun getItem(position: Int): String {
        return position.toString()
    }
    /**
     * The position serves as a stable id, since rows carry no other identity.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Every value that getItemViewType returns (0, 2, 3) stays below this count, as BaseAdapter
     * requires.
     */
    override fun getViewTypeCount(): Int {
        return 4
    }
    /**
     * Position 0 is tested first, so row 0 is always the profile cell even though the list always
     * has at least 8 rows.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        } else if (position == count - 1) {
            return 3
        } else {
            return 2
        }
    }
    /**
     * Returns a cell of the type that getItemViewType gives. The list only hands back a
     * convertView of that same type, which is why reading the tag as the matching holder class
     * works.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        // All holders start fresh on each call. Only the one that matches type is filled or
        // replaced from the tag, and the others are ignored.
        var profileViewHolder = SZProfileViewHolder()
        var vipViewHolder = SZVIPViewHolder()
        var iconViewHolder = SZIconViewHolder()
        var customerServiceViewHolder = SZCustomerServiceViewHolder()

        // The type decides both which layout to inflate and which binding branch runs below.
        val type: Int = getItemViewType(position)
        // A new cell is inflated and its holder is filled once, so later reuses skip findViewById.
        if (convertView == null) {
            if (type == 0) {
                // The layout is inflated with a null parent, so the root's layout params from the
                // XML are not applied.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_profile, null)
                profileViewHolder.phoneTextView = convertView.findViewById(R.id.phone_textView) as TextView
                profileViewHolder.vipImageView = convertView.findViewById(R.id.vip_imageView) as ImageView
                // The tag carries the holder to later calls that receive this view as convertView.
                convertView.tag = profileViewHolder
            } else if (type == 2) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_icon, null)
                iconViewHolder.iconImageView = convertView.findViewById(R.id.icon_imageView) as ImageView
                iconViewHolder.titleTextView = convertView.findViewById(R.id.title_textView) as TextView
                convertView.tag = iconViewHolder
            } else if (type == 3) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_customer_service, null)
                convertView.tag = customerServiceViewHolder
            }
        } else {
            // On reuse the holder comes back from the tag. Its fields were set when the view was
            // inflated, which is what the non-null assertions below rely on.
            if (type == 0) {
                profileViewHolder = convertView.getTag() as SZProfileViewHolder
            } else if (type == 2) {
                iconViewHolder = convertView.getTag() as SZIconViewHolder
            } else if (type == 3) {
                customerServiceViewHolder = convertView.getTag() as SZCustomerServiceViewHolder
            }
        }

        // Binding runs for both new and reused cells, so every view property must be set in every
        // branch, or a recycled cell keeps values from its earlier row.
        if (type == 0) {
            // When logged out, the cell shows a fixed login prompt and hides the VIP badge.
            if (SZDataManagerUtil.getInstance().session.isEmpty()) {
                profileViewHolder.phoneTextView!!.setText("点击登录")
                profileViewHolder.vipImageView!!.setVisibility(View.INVISIBLE)
            } else {
                // The masked mobile number is shown. The badge is visible for any isVip value
                // other than "0".
                profileViewHolder.phoneTextView!!.setText(SZDataManagerUtil.getInstance().maskMobile)
                if (SZDataManagerUtil.getInstance().isVip.equals("0")) {
                    profileViewHolder.vipImageView!!.setVisibility(View.INVISIBLE)
                } else {
                    profileViewHolder.vipImageView!!.setVisibility(View.VISIBLE)
                }
            }
        } else if (type == 2) {
            // Icon rows pick their title and icon by position from one of four tables, chosen by
            // login state, doctor flag and review flag. Each table's positions run from 1 to count
            // minus 2.
            if (SZDataManagerUtil.getInstance().session.isEmpty()) {
                // A reviewed, logged-out user sees an extra order row at position 2, which shifts
                // every later row down by one compared with the branch below.
                if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) {
                    when (position) {
                        1 -> {
                            iconViewHolder.titleTextView!!.setText("体检订单")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                        }
                        2 -> {
                            iconViewHolder.titleTextView!!.setText("问诊订单")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                        }
                        3 -> {
                            iconViewHolder.titleTextView!!.setText("健康服务订单")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                        }
                        4 -> {
                            iconViewHolder.titleTextView!!.setText("我的报告")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_report)
                        }
                        5 -> {
                            iconViewHolder.titleTextView!!.setText("抵扣券")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_coupon)
                        }
                        6 -> {
                            iconViewHolder.titleTextView!!.setText("常见问题")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_question)
                        }
                        7 -> {
                            iconViewHolder.titleTextView!!.setText("关于")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_about)
                        }
                    }
                } else {
                    // With no extra order row, the table covers positions 1 to 6, matching a count
                    // of 8.
                    when (position) {
                        1 -> {
                            iconViewHolder.titleTextView!!.setText("体检订单")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                        }
                        2 -> {
                            iconViewHolder.titleTextView!!.setText("健康服务订单")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                        }
                        3 -> {
                            iconViewHolder.titleTextView!!.setText("我的报告")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_report)
                        }
                        4 -> {
                            iconViewHolder.titleTextView!!.setText("抵扣券")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_coupon)
                        }
                        5 -> {
                            iconViewHolder.titleTextView!!.setText("常见问题")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_question)
                        }
                        6 -> {
                            iconViewHolder.titleTextView!!.setText("关于")
                            iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_about)
                        }
                    }
                }
            } else {
                // For doctors, position 1 is the doctor-center row and every other entry moves
                // down by one.
                if (SZDataManagerUtil.getInstance().isDoctor.equals("1")) {
                    // Positions 1 to 9 here match the count of 11.
                    if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) {
                        when (position) {
                            1 -> {
                                iconViewHolder.titleTextView!!.setText("医生中心")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_doctorcenter)
                            }
                            2 -> {
                                iconViewHolder.titleTextView!!.setText("体检订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            3 -> {
                                iconViewHolder.titleTextView!!.setText("问诊订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            4 -> {
                                iconViewHolder.titleTextView!!.setText("健康服务订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            5 -> {
                                iconViewHolder.titleTextView!!.setText("我的报告")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_report)
                            }
                            6 -> {
                                iconViewHolder.titleTextView!!.setText("抵扣券")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_coupon)
                            }
                            7 -> {
                                iconViewHolder.titleTextView!!.setText("常见问题")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_question)
                            }
                            8 -> {
                                iconViewHolder.titleTextView!!.setText("设置")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_setting)
                            }
                            9 -> {
                                iconViewHolder.titleTextView!!.setText("关于")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_about)
                            }
                        }
                    } else {
                        // Positions 1 to 8 here match the count of 10.
                        when (position) {
                            1 -> {
                                iconViewHolder.titleTextView!!.setText("医生中心")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_doctorcenter)
                            }
                            2 -> {
                                iconViewHolder.titleTextView!!.setText("体检订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            3 -> {
                                iconViewHolder.titleTextView!!.setText("健康服务订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            4 -> {
                                iconViewHolder.titleTextView!!.setText("我的报告")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_report)
                            }
                            5 -> {
                                iconViewHolder.titleTextView!!.setText("抵扣券")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_coupon)
                            }
                            6 -> {
                                iconViewHolder.titleTextView!!.setText("常见问题")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_question)
                            }
                            7 -> {
                                iconViewHolder.titleTextView!!.setText("设置")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_setting)
                            }
                            8 -> {
                                iconViewHolder.titleTextView!!.setText("关于")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_about)
                            }
                        }
                    }
                } else {
                    // Logged-in non-doctor, reviewed: positions 1 to 8 match the count of 10, and
                    // settings sits just before the last icon row.
                    if (SZDataManagerUtil.getInstance().isReviewed.equals("1")) {
                        when (position) {
                            1 -> {
                                iconViewHolder.titleTextView!!.setText("体检订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            2 -> {
                                iconViewHolder.titleTextView!!.setText("问诊订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            3 -> {
                                iconViewHolder.titleTextView!!.setText("健康服务订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            4 -> {
                                iconViewHolder.titleTextView!!.setText("我的报告")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_report)
                            }
                            5 -> {
                                iconViewHolder.titleTextView!!.setText("抵扣券")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_coupon)
                            }
                            6 -> {
                                iconViewHolder.titleTextView!!.setText("常见问题")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_question)
                            }
                            7 -> {
                                iconViewHolder.titleTextView!!.setText("设置")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_setting)
                            }
                            8 -> {
                                iconViewHolder.titleTextView!!.setText("关于")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_about)
                            }
                        }
                    } else {
                        // Positions 1 to 7 here match the count of 9.
                        when (position) {
                            1 -> {
                                iconViewHolder.titleTextView!!.setText("体检订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            2 -> {
                                iconViewHolder.titleTextView!!.setText("健康服务订单")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_order)
                            }
                            3 -> {
                                iconViewHolder.titleTextView!!.setText("我的报告")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_report)
                            }
                            4 -> {
                                iconViewHolder.titleTextView!!.setText("抵扣券")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_coupon)
                            }
                            5 -> {
                                iconViewHolder.titleTextView!!.setText("常见问题")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_question)
                            }
                            6 -> {
                                iconViewHolder.titleTextView!!.setText("设置")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_setting)
                            }
                            7 -> {
                                iconViewHolder.titleTextView!!.setText("关于")
                                iconViewHolder.iconImageView!!.setImageResource(R.mipmap.ic_about)
                            }
                        }
                    }
                }
            }
        }
        // convertView is non-null by now for types 0, 2 and 3, which are the only types
        // getItemViewType returns.
        return convertView
    }

    /**
     * Holds the profile cell's phone text and VIP badge. The fields are nullable because they are
     * assigned after the holder is constructed.
     */
    class SZProfileViewHolder {
        var phoneTextView: TextView? = null
        var vipImageView: ImageView? = null
    }
    class SZVIPViewHolder {
    }
    /**
     * Holds the icon and title views of a menu row, and is reused through the view tag.
     */
    class SZIconViewHolder {
        var iconImageView: ImageView? = null
        var titleTextView: TextView? = null
    }
    /**
     * The customer-service cell has no fields to bind. Its holder only marks the view's tag with
     * the matching type.
     */
    class SZCustomerServiceViewHolder {
    }
}
