/*
 * Backs an expandable list in which each group is a second-level tag from tag2Response. Only the
 * group at selectTag2 has children, and those are the third-level tags in tag3Response. selectTag3
 * marks the chosen child, and -1 in either selection means nothing is chosen. Each row view is
 * tagged with its group and child positions, keyed by the two layout ids, and group rows carry a
 * child position of -1. A click handler can read these tags back to tell which entry a view shows.
 * The caller updates the responses and selections, and the rows reflect them when they are bound
 * again.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZWenDaTagResponse

class SZWenDaTag2Adapter(private val context: Context) : BaseExpandableListAdapter() {

    var tag2Response: SZWenDaTagResponse? = null
    var tag3Response: SZWenDaTagResponse? = null
    /**
     * Groups and children start with nothing chosen.
     */
    var selectTag2 = -1
    var selectTag3 = -1

    override fun getChild(parentPos: Int, childPos: Int): Any? {
        // Every group except the selected one has no children, so tag3Response is read only for
        // selectTag2.
        return if (tag2Response == null || selectTag2 != parentPos || tag3Response == null) null else tag3Response!!.CHILD_TAGS_D[childPos]
    }

    override fun getChildId(parentPos: Int, childPos: Int): Long {
        return childPos.toLong()
    }

    override fun getChildView(parentPos: Int, childPos: Int, isLastChild: Boolean, view: View?, viewGroup: ViewGroup): View {
        var childTextView: TextView? = null
        var indicateImageView: ImageView? = null
        var view = view
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_cell_tag3, null)
        }
        // Layout resource ids serve as tag keys, so one view holds both positions without
        // clashing.
        view!!.setTag(R.layout.list_cell_tag2, parentPos)
        view.setTag(R.layout.list_cell_tag3, childPos)

        childTextView = view.findViewById(R.id.child_textView) as TextView
        indicateImageView = view.findViewById(R.id.indicate_imageView) as ImageView

        // A group that is not selected, or data that is missing, leaves the row unbound.
        if (tag2Response == null || tag2Response!!.CHILD_TAGS_D.size <= 0 || selectTag2 != parentPos) return view
        if (tag3Response == null || tag3Response!!.CHILD_TAGS_D.size <= 0) return view
        childTextView!!.text = tag3Response!!.CHILD_TAGS_D[childPos].tagName

        // The chosen child gets the primary text colour and a visible indicator. The else branch
        // resets both because views are recycled.
        if (childPos == selectTag3) {
            childTextView.setTextColor(ContextCompat.getColor(context, R.color.c1_colorPrimary))
            indicateImageView!!.visibility = View.VISIBLE
        } else {
            childTextView.setTextColor(ContextCompat.getColor(context, R.color.c4_colorTitle))
            indicateImageView!!.visibility = View.GONE
        }

        return view
    }

    override fun getChildrenCount(parentPos: Int): Int {
        // Example: with selectTag2 = 2 and five third-level tags, group 2 reports 5 children and
        // every other group reports 0.
        return if (tag2Response == null || selectTag2 != parentPos || tag3Response == null) 0 else tag3Response!!.CHILD_TAGS_D.size
    }

    override fun getGroup(parentPos: Int): Any? {
        return if (tag2Response == null || tag2Response!!.CHILD_TAGS_D.size <= 0) null else tag2Response!!.CHILD_TAGS_D[parentPos]
    }

    override fun getGroupCount(): Int {
        return if (tag2Response == null || tag2Response!!.CHILD_TAGS_D.size <= 0) 0 else tag2Response!!.CHILD_TAGS_D.size
    }

    override fun getGroupId(parentPos: Int): Long {
        return parentPos.toLong()
    }

    override fun getGroupView(parentPos: Int, isExpanded: Boolean, view: View?, viewGroup: ViewGroup): View {
        var view = view
        var parentTextView: TextView? = null
        var indicateImageView: ImageView? = null
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_cell_tag2, null)
        }
        view!!.setTag(R.layout.list_cell_tag2, parentPos)
        // A group row marks its child slot with -1, so its tags never match a real child.
        view.setTag(R.layout.list_cell_tag3, -1)

        parentTextView = view.findViewById(R.id.parent_textView) as TextView
        indicateImageView = view.findViewById(R.id.indicate_imageView) as ImageView

        if (tag2Response == null || tag2Response!!.CHILD_TAGS_D.size <= 0) return view
        parentTextView!!.text = tag2Response!!.CHILD_TAGS_D[parentPos].tagName

        // Icon states: for the selected group, ic_up once a child is chosen and ic_check while
        // none is; ic_down for every other group.
        if (parentPos == selectTag2 && selectTag3 != -1) {
            indicateImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_up))
        } else if (parentPos == selectTag2 && selectTag3 == -1) {
            indicateImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_check))
        } else {
            indicateImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_down))
        }

        return view
    }

    /**
     * Ids are plain positions that shift when the data changes, so they are not reported as
     * stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
