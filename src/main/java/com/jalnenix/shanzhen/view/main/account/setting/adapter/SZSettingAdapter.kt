/*
 * Drives a settings list whose row count and cell layouts depend on needRemind: with "0" it shows
 * four rows (do-not-disturb switch, authorization default, change bound phone number, account
 * cancellation), otherwise three, without the authorization default row. getItemViewType maps each
 * position to a switch cell (type 0) or a key/value cell (type 1). getView inflates the matching
 * layout once, keeps its views in a holder stored in the view's tag, then fills the text by
 * position. Clicking the switch reports its checked state through SZSettingCallback, and both
 * flags are plain strings compared with "0" and "1".
 */
package com.jalnenix.shanzhen.view.main.account.setting.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.jalnenix.shanzhen.R

class SZSettingAdapter(private val context: Context, private val adapterCallback: SZSettingCallback?) : BaseAdapter() {
    /**
     * Read on every getCount, getItemViewType and getView call. "0" adds the authorization row and
     * draws the switch checked, and any other value gives three rows. The list only shows a change
     * once it queries the adapter again, such as after notifyDataSetChanged.
     */
    var needRemind:String = "0"
    /**
     * Only "1" shows the agree text in the authorization default row; every other value, including
     * the default "0", shows disagree.
     */
    var authorizeReportView:String = "0"

    interface SZSettingCallback{
        /**
         * Receives the switch's checked state right after the user clicks it, not when getView
         * sets the state in code.
         */
        fun switchCheckupAuth(isOpen:Boolean)
    }

    override fun getCount(): Int {
        // Positions here must stay in step with getItemViewType and the position cases in getView.
        return if (needRemind == "0" )4 else 3
    }

    override fun getItem(position: Int): String {
        return position.toString()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v = convertView
        // Both holders are created on each call, but only the one matching the row type is filled,
        // either from fresh views or from the recycled view's tag.
        var switchHolder = SZCheckupAuthViewHolder()
        var keyValueHolder = SZKeyValueViewHolder()
        val type = getItemViewType(position)
        if(v == null){
            when(type){
                0->{
                    v = LayoutInflater.from(context).inflate(R.layout.list_cell_switch,null)
                    switchHolder.titleTextView = v.findViewById(R.id.title_textView) as TextView
                    switchHolder.tipTextView = v.findViewById(R.id.tip_textView) as TextView
                    switchHolder.checkupSwitch = v.findViewById(R.id.cell_switch) as Switch
                    switchHolder.arrowImageView = v.findViewById(R.id.arrow_imageView) as ImageView
                    // Bound once per inflated switch cell; it reads isChecked from the same holder
                    // that is kept in the tag, so it still works when the cell is reused for
                    // another row.
                    switchHolder.checkupSwitch!!.setOnClickListener (object: View.OnClickListener{
                        override fun onClick(view: View?) {
                            adapterCallback?.switchCheckupAuth(switchHolder.checkupSwitch!!.isChecked)
                        }
                    })
                    v!!.tag = switchHolder
                }
                1->{
                    v = LayoutInflater.from(context).inflate(R.layout.list_cell_keyvalue,null)
                    keyValueHolder.keyTextView = v.findViewById(R.id.key_textView) as TextView
                    keyValueHolder.valueTextView = v.findViewById(R.id.value_textView) as TextView
                    keyValueHolder.arrowImageView = v.findViewById(R.id.arrow_imageView) as ImageView
                    v!!.tag = keyValueHolder
                }
            }
        } else {
            when(type){
                // The cast depends on the list reusing a view only for a row of the same type,
                // which getViewTypeCount and getItemViewType allow.
                0 -> switchHolder = v.tag as SZCheckupAuthViewHolder
                1 -> keyValueHolder = v.tag as SZKeyValueViewHolder
            }
        }
        when(type){
            0 ->{
                when(position){
                    0 ->{
                        switchHolder.checkupSwitch!!.setChecked(needRemind == "0")
                        switchHolder.checkupSwitch!!.setVisibility(View.VISIBLE)
                        switchHolder.arrowImageView!!.setVisibility(View.GONE)
                        switchHolder.titleTextView!!.setText("预约授权免打扰")
                        switchHolder.tipTextView!!.setText("打开后，不再重复提醒是否授权体检报告")
                    }
                    // Position 2 is a switch cell only in the three-row layout; both cancellation
                    // cases hide the switch and show the arrow instead.
                    2 ->{
                        switchHolder.checkupSwitch!!.setVisibility(View.GONE)
                        switchHolder.arrowImageView!!.setVisibility(View.VISIBLE)
                        switchHolder.titleTextView!!.setText("帐号注销")
                        switchHolder.tipTextView!!.setText("注销帐号会导致数据丢失，请谨慎操作")

                    }
                    3 ->{
                        switchHolder.checkupSwitch!!.setVisibility(View.GONE)
                        switchHolder.arrowImageView!!.setVisibility(View.VISIBLE)
                        switchHolder.titleTextView!!.setText("帐号注销")
                        switchHolder.tipTextView!!.setText("注销帐号会导致数据丢失，请谨慎操作")

                    }
                }
            }
            1 ->{
                // With needRemind "0", position 1 is the authorization default row and position 2
                // is the phone row; otherwise the only type 1 row is position 1, the phone row.
                if(needRemind == "0"){
                    when(position){
                        1 ->{
                            keyValueHolder.keyTextView!!.setText("授权默认设置")
                            keyValueHolder.valueTextView!!.setText(if(authorizeReportView == "1")  "同意" else "不同意")
                            keyValueHolder.arrowImageView!!.setVisibility(View.VISIBLE)
                        }
                        2 ->{
                            keyValueHolder.keyTextView!!.setText("更换绑定的手机号")
                            // Cleared so that a reused key/value cell does not keep the
                            // agree/disagree text.
                            keyValueHolder.valueTextView!!.setText("")
                            keyValueHolder.arrowImageView!!.setVisibility(View.VISIBLE)
                        }
                    }
                } else {
                    keyValueHolder.keyTextView!!.setText("更换绑定的手机号")
                    keyValueHolder.valueTextView!!.setText("")
                    keyValueHolder.arrowImageView!!.setVisibility(View.VISIBLE)
                }
            }
        }
        return v
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    // Type 0 rows use the switch cell, type 1 rows use the key/value cell
    override fun getItemViewType(position: Int): Int {
        // Example: with needRemind "0", positions 0..3 map to types 0, 1, 1, 0; otherwise
        // positions 0..2 map to 0, 1, 0.
        if(position == 0) return 0
        when(needRemind == "0"){
            true ->{
                when(position){
                    1,2 -> return 1
                }
            }
            false ->{
                if(position == 1) return 1
            }
        }
        return 0
    }

    /**
     * Holds the switch cell's views so that findViewById runs only when the cell is inflated.
     */
    class SZCheckupAuthViewHolder {
        var titleTextView: TextView? = null
        var tipTextView: TextView? = null
        var checkupSwitch: Switch? = null
        var arrowImageView: ImageView?=null
    }
    class SZKeyValueViewHolder {
        var keyTextView: TextView? = null
        var valueTextView: TextView? = null
        var arrowImageView: ImageView? = null
    }
}
