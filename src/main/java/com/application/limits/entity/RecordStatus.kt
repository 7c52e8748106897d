/*
 * States a LimitRecord moves through: Init, Active, Pause and Ended.
 */
package com.application.limits.entity

enum class RecordStatus {
    Init,

    Active,

    Ended,

    Pause
}
