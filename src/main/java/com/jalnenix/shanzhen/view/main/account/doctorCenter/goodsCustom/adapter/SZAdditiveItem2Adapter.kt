/*
 * Drives an expandable list of second-level tags and their goods: the groups are the secondTagList
 * entries of tag2Response. Only the group whose index equals selectTag2 reports children, and
 * those children are read from tag3Response.goodsList, so a caller that changes selectTag2 also
 * sets tag3Response to the goods of that group. A goods row is drawn checked when additiveItemList
 * holds a goods with the same goodsId and goodsName. Every row view carries two tags keyed by
 * layout ids: its group position, and its child position or -1 on group rows, so code that holds
 * only the view can read which entry it shows.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse

/**
 * 追加套餐二级标签适配器
 */
class SZAdditiveItem2Adapter(private val context: Context) : BaseExpandableListAdapter() {

    /**
     * Second-level tags of the chosen first-level tag; null yields no groups.
     */
    var tag2Response: SZAdditiveItemResponse.PrimaryTag? = null
    /**
     * Index of the open group; -1 matches no position, so every group reports 0 children and no
     * group shows the up arrow.
     */
    var selectTag2 = -1
    /**
     * Goods of the open group, used for every child position whatever parentPos is passed, once
     * parentPos equals selectTag2.
     */
    var tag3Response: SZAdditiveItemResponse.SecondTag? = null
    /**
     * Goods the user has already picked; compared against each goods row to decide its checked
     * state.
     */
    var additiveItemList: ArrayList<SZAdditiveItemResponse.Additive_Item>? = null

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroup(parentPos: Int): Any? {
        if (tag2Response == null || tag2Response!!.secondTagList!!.size <= 0) {
            return null
        }
        return tag2Response!!.secondTagList!![parentPos]
    }

    override fun getChildrenCount(parentPos: Int): Int {
        // Example: with selectTag2 = 2 and tag3Response set, group 2 returns the size of goodsList
        // and groups 0, 1 and 3 return 0.
        if (tag2Response == null || selectTag2 != parentPos || tag3Response == null) {
            return 0
        }
        return tag3Response!!.goodsList!!.size
    }

    override fun getGroupId(parentPos: Int): Long {
        return parentPos.toLong()
    }

    override fun getChild(parentPos: Int, childPos: Int): Any? {
        if (tag2Response == null || selectTag2 != parentPos || tag3Response == null) {
            return null
        }
        return tag3Response!!.goodsList!![childPos]
    }

    override fun getGroupCount(): Int {
        if (tag2Response == null || tag2Response!!.secondTagList!!.size <= 0) {
            return 0
        }
        return tag2Response!!.secondTagList!!.size
    }

    override fun getChildId(parentPos: Int, childPos: Int): Long {
        return childPos.toLong()
    }

    override fun getGroupView(parentPos: Int, isExpanded: Boolean, convertView: View?, viewGroup: ViewGroup): View? {
        var mConvertView: View? = convertView
        if (convertView == null) {
            mConvertView = LayoutInflater.from(context).inflate(R.layout.list_cell_tag2, null)
        }

        // The child tag is set to -1 so a group row can be told apart from a child row that shares
        // the same group tag.
        mConvertView!!.setTag(R.layout.list_cell_tag2, parentPos)
        mConvertView.setTag(R.layout.list_cell_tag3, -1)

        val parentTextView = mConvertView.findViewById(R.id.parent_textView) as TextView
        val indicateImageView = mConvertView.findViewById(R.id.indicate_imageView) as ImageView

        var tag2: SZAdditiveItemResponse.SecondTag? = null
        if (tag2Response != null && tag2Response!!.secondTagList!!.size > 0) {
            tag2 = tag2Response!!.secondTagList!![parentPos]
            parentTextView.text = tag2.secondTagName
            // The arrow follows selectTag2 and not isExpanded, so it shows the selection that the
            // adapter holds.
            if (parentPos == selectTag2) {
                indicateImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_up))
            } else {
                indicateImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_down))
            }
        }
        return mConvertView
    }

    override fun getChildView(parentPos: Int, childPos: Int, isLastChild: Boolean, convertView: View?, viewGroup: ViewGroup): View? {
        var mConvertView = convertView
        if (convertView == null) {
            mConvertView = LayoutInflater.from(context).inflate(R.layout.list_cell_tag3, null)
        }

        // Child rows store both positions under the same two layout-id keys that group rows use.
        mConvertView!!.setTag(R.layout.list_cell_tag2, parentPos)
        mConvertView.setTag(R.layout.list_cell_tag3, childPos)

        val childTextView = mConvertView.findViewById(R.id.child_textView) as TextView
        val indicateImageView = mConvertView.findViewById(R.id.indicate_imageView) as ImageView

        // The view comes back unfilled when its group is not the open one or there is no goods
        // list, since there is nothing to show.
        if (tag2Response == null || tag2Response!!.secondTagList!!.size <= 0 || selectTag2 != parentPos) {
            return mConvertView
        }
        if (tag3Response == null || tag3Response!!.goodsList!!.size <= 0) {
            return mConvertView
        }

        val goods = tag3Response!!.goodsList!![childPos]
        childTextView.text = goods.goodsName

        // Text color and check image are set in both branches so a recycled row never keeps an
        // earlier row's state.
        if (isSelectAdditiveItem(goods)) {
            childTextView.setTextColor(ContextCompat.getColor(context, R.color.c1_colorPrimary))
            indicateImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.btn_check))
        } else {
            childTextView.setTextColor(ContextCompat.getColor(context, R.color.c4_colorTitle))
            indicateImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.btn_uncheck))
        }
        return mConvertView
    }

    /**
     * Linear scan; a match needs both goodsId and goodsName equal, so the same id under another
     * name counts as not selected.
     */
    fun isSelectAdditiveItem(item: SZAdditiveItemResponse.Additive_Item): Boolean {
        if (additiveItemList == null || additiveItemList!!.size == 0) {
            return false
        }
        for (i in additiveItemList!!.indices) {
            val selected = additiveItemList!![i]
            if (selected.goodsId == item.goodsId && selected.goodsName == item.goodsName) {
                return true
            }
        }
        return false
    }

    /**
     * Children are selectable so the list reports clicks on goods rows.
     */
    override fun isChildSelectable(parentPos: Int, childPos: Int): Boolean {
        return true
    }
}
