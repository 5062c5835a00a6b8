// Stand-in for SlidingRootNav's SlidingRootNav: the side menu that slides the activity's content aside.
package com.yarolegovich.slidingrootnav

interface SlidingRootNav {
    val isMenuOpened: Boolean

    fun openMenu()

    fun closeMenu()
}
