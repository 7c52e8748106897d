/*
 * Holds usage statistics as preformatted display strings, grouped into count, time and over-limit
 * figures.
 */
package com.application.limits.view.pages.usage

/**
 * Each field defaults to an empty string, so Statistic() is an all-blank placeholder.
 */
data class Statistic(
        /**
         * 数量相关
         */
        val countTitle: String = "",
        val countValue: String = "",
        val countChain: String = "",

        /**
         * 时间相关
         */
        val timeTitle: String = "",
        val timeValue: String = "",
        val timeChain: String = "",

        /**
         * 超限相关
         */
        val avgLimitTime: String = "",
        val avgUsageTime: String = "",
        val overtimeRate: String = "",
        val overtimeCount: String = ""
)
