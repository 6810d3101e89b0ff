package com.elderex.wear.data

// ========= 文件 =========

data class RemoteFile(
    val name: String,
    val size: Long,
    val mtime: Long,
    val url: String,
)
