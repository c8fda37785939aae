// Stand-in for BRV's PageRefreshLayout (com.drake.brv): a SmartRefreshLayout that runs an onRefresh /
// onLoadMore block and pages the rows of the RecyclerView inside it through addData.
package com.drake.brv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.utils.bindingAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout

open class PageRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SmartRefreshLayout(context, attrs) {

    private var refreshBlock: (PageRefreshLayout.() -> Unit)? = null
    private var loadMoreBlock: (PageRefreshLayout.() -> Unit)? = null

    /** Whether the block started last was onLoadMore (true) or onRefresh (false). */
    private var loadingMore = false

    fun onRefresh(block: PageRefreshLayout.() -> Unit): PageRefreshLayout {
        refreshBlock = block
        setOnRefreshListener { startRefresh() }
        return this
    }

    fun onLoadMore(block: PageRefreshLayout.() -> Unit): PageRefreshLayout {
        loadMoreBlock = block
        setOnLoadMoreListener { startLoadMore() }
        return this
    }

    /** Runs the refresh block at once: SmartRefreshLayout's animated path needs a laid out, animating view. */
    override fun autoRefresh(): Boolean {
        if (refreshBlock == null) return super.autoRefresh()
        startRefresh()
        return true
    }

    /** Runs the load more block at once, unless loading more is off (no more pages). */
    override fun autoLoadMore(): Boolean {
        if (loadMoreBlock == null) return super.autoLoadMore()
        if (!mEnableLoadMore) return false
        startLoadMore()
        return true
    }

    private fun startRefresh() {
        loadingMore = false
        refreshBlock?.invoke(this)
    }

    private fun startLoadMore() {
        loadingMore = true
        loadMoreBlock?.invoke(this)
    }

    /**
     * Replaces the rows after a refresh or appends them after a load more, ends that refresh or load,
     * and turns loading more on or off by [hasMore].
     */
    fun addData(data: List<Any?>?, hasMore: BindingAdapter.() -> Boolean = { true }) {
        val adapter = findRecyclerView(this)?.bindingAdapter
            ?: throw IllegalStateException("PageRefreshLayout holds no RecyclerView")
        if (loadingMore) adapter.addModels(data) else adapter.models = data
        val more = adapter.hasMore()
        if (loadingMore) finishLoadMore() else finishRefresh()
        setEnableLoadMore(more)
    }

    private fun findRecyclerView(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRecyclerView(view.getChildAt(it)) }
        else -> null
    }
}
