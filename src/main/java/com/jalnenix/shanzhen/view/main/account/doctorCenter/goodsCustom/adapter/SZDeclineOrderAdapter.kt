/*
 * Shows a fixed list of three decline reasons as groups, each with a check image that is checked
 * only for the group at currentPosition. The checked group is the one that can expand into a
 * single child row holding an EditText. The adapter registers itself as that EditText's
 * TextWatcher and copies the full text into refuseReason on every change, so a caller reads the
 * typed reason from the adapter. A caller sets currentPosition and refreshes the list to move the
 * check and the input row.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.jalnenix.shanzhen.R

/**
 * 拒单原因适配器
 */
class SZDeclineOrderAdapter(private val context: Context) : BaseExpandableListAdapter(), TextWatcher {

    /**
     * Chosen reason index; -1 leaves every group unchecked and no group expanded with an input
     * row.
     */
    var currentPosition = -1
    /**
     * Last text typed in an input row; this adapter does not clear it when currentPosition
     * changes.
     */
    var refuseReason : String ?= null

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroup(parentPos: Int): Any? {
        return null
    }

    override fun getGroupId(parentPos: Int): Long {
        return parentPos.toLong()
    }

    override fun getChild(parentPos: Int, childPos: Int): Any? {
        return null
    }

    override fun getChildrenCount(parentPos: Int): Int {
        // With getGroupCount at 3, positions run 0 to 2; for example currentPosition = 2 gives
        // group 2 one child and the others none.
        if (currentPosition == parentPos && parentPos != 3) {
            return 1
        }
        return 0
    }

    override fun getChildId(parentPos: Int, childPos: Int): Long {
        return childPos.toLong()
    }

    override fun getGroupView(parentPos: Int, isExpanded: Boolean, convertView: View?, viewGroup: ViewGroup): View? {
        var mConvertView = convertView
        if (convertView == null) {
            mConvertView = LayoutInflater.from(context).inflate(R.layout.list_cell_declineorder, null)
        }

        // Each row is tagged with its group position and, on group rows, -1 as child position,
        // under layout-id keys, so code holding only the view can tell which row it is.
        mConvertView!!.setTag(R.layout.list_cell_declineorder, parentPos)
        mConvertView.setTag(R.layout.list_cell_declinetextfield, -1)

        val titleTextView = mConvertView.findViewById(R.id.title_textView) as TextView
        val statusImageView = mConvertView.findViewById(R.id.status_imageView) as ImageView

        // Titles are fixed by position, so the group index itself is the chosen reason.
        when (parentPos) {
            0 -> {
                titleTextView.text = "无关问题"
            }
            1 -> {
                titleTextView.text = "科室分配错误"
            }
            2 -> {
                titleTextView.text = "其他"
            }
        }

        // The check image is set in both branches so a recycled row does not keep the previous
        // state.
        if (currentPosition == parentPos) {
            statusImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.btn_check))
        } else {
            statusImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.btn_uncheck))
        }
        return mConvertView
    }

    override fun getChildView(parentPos: Int, childPos: Int, isLastChild: Boolean, convertView: View?, viewGroup: ViewGroup): View? {
        var mConvertView = convertView
        if (convertView == null) {
            mConvertView = LayoutInflater.from(context).inflate(R.layout.list_cell_declinetextfield, null)
        }

        mConvertView!!.setTag(R.layout.list_cell_declineorder, parentPos)
        mConvertView.setTag(R.layout.list_cell_declinetextfield, childPos)

        val editText = mConvertView.findViewById(R.id.decline_editText) as EditText
        // This adapter is the listener, so the text lands in refuseReason.
        editText.addTextChangedListener(this)
        return mConvertView
    }

    /**
     * Child rows report no selection clicks; input goes to the EditText inside them.
     */
    override fun isChildSelectable(parentPos: Int, childPos: Int): Boolean {
        return false
    }

    override fun getGroupCount(): Int {
        return 3
    }

    /**
     * The whole current text is copied on each change, so refuseReason always holds the full field
     * and not just the changed part.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        refuseReason = s.toString()
    }

    /**
     * Nothing to do here; onTextChanged already stores the text.
     */
    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
