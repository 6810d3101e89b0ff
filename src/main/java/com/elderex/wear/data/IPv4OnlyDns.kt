package com.elderex.wear.data

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * 过滤 IPv6 的 DNS 解析器。
 * 只保留 A 记录（IPv4）；若没有 IPv4 结果，则回退到全部解析结果。
 */
internal object IPv4OnlyDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = Dns.SYSTEM.lookup(hostname)
        val v4 = all.filterIsInstance<Inet4Address>()
        // Falling back to every result lets IPv6-only hosts still connect.
        return if (v4.isNotEmpty()) v4 else all
    }
}
