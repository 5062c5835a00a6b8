// Stand-in for SlidingRootNav's SlidingRootNavBuilder: puts the menu layout beside the activity's content, toggled from the toolbar.
package com.yarolegovich.slidingrootnav

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar

class SlidingRootNavBuilder(private val activity: Activity) {
    private var toolbar: Toolbar? = null
    private var rootViewScale = 0.65f
    private var dragDistance = 180
    private var menuLayout = 0

    fun withToolbarMenuToggle(toolbar: Toolbar) = apply { this.toolbar = toolbar }

    fun withRootViewScale(scale: Float) = apply { rootViewScale = scale }

    fun withDragDistance(dp: Int) = apply { dragDistance = dp }

    // The content always stays clickable here; the menu closes only when asked.
    fun withContentClickableWhenMenuOpened(clickable: Boolean) = this

    // The open state comes back through the layout's own saved view state.
    fun withSavedState(state: Bundle?) = this

    fun withMenuLayout(layoutResId: Int) = apply { menuLayout = layoutResId }

    fun inject(): SlidingRootNav {
        val content = activity.findViewById(android.R.id.content) as ViewGroup
        val root = content.getChildAt(0)
        content.removeView(root)
        val layout = SlidingRootNavLayout(activity, root, rootViewScale, dragDistance * activity.resources.displayMetrics.density)
        layout.addView(activity.layoutInflater.inflate(menuLayout, layout, false))
        layout.addView(root)
        content.addView(layout)
        toolbar?.let { toolbar ->
            val arrow = DrawerArrowDrawable(activity)
            layout.arrow = arrow
            toolbar.navigationIcon = arrow
            toolbar.setNavigationOnClickListener { if (layout.isMenuOpened) layout.closeMenu() else layout.openMenu() }
        }
        layout.closeMenu()
        return layout
    }
}

private class SlidingRootNavLayout(
    activity: Activity,
    private val root: View,
    private val scale: Float,
    private val dragDistance: Float
) : FrameLayout(activity), SlidingRootNav {
    var arrow: DrawerArrowDrawable? = null
    override var isMenuOpened = false
        private set

    init {
        id = 0x0fab1e57
    }

    override fun openMenu() = show(true)

    override fun closeMenu() = show(false)

    private fun show(open: Boolean) {
        isMenuOpened = open
        getChildAt(0).visibility = if (open) View.VISIBLE else View.GONE
        root.translationX = if (open) dragDistance else 0f
        root.scaleX = if (open) scale else 1f
        root.scaleY = root.scaleX
        arrow?.progress = if (open) 1f else 0f
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putBoolean("opened", isMenuOpened)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable<Parcelable>("super"))
        show(bundle.getBoolean("opened"))
    }
}
