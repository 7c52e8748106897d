package com.application.limits.utils

object RomUtils {

    fun isMiuiRom(): Boolean {
        return com.blankj.utilcode.util.RomUtils.isXiaomi()
    }

    fun isVivoRom(): Boolean {
        return com.blankj.utilcode.util.RomUtils.isVivo()
    }
}
