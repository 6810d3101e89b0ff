package com.elderex.wear.ui

import java.io.File

/**
 * 本机文件列表中的一项。
 * [name] 为展示用文件名。
 */
data class LocalFileEntry(
    val file: File,
    val name: String,
    val size: Long,
    val lastModified: Long,
)
