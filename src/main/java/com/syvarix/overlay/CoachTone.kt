package com.syvarix.overlay

/**
 * 提示语气: OverlayContentLambda 的 onValue9 至 onValue11 以它为参数, 目前界面没有发送任何提示.
 */
enum class CoachTone
