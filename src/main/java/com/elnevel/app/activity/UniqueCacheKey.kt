package com.elnevel.app.activity

import com.bumptech.glide.load.Key

import java.security.MessageDigest
import java.util.UUID

internal class UniqueCacheKey : Key {
    // A random string per key: each load misses the caches and fetches the image again
    override fun updateDiskCacheKey(digest: MessageDigest) {
        // Every call feeds new bytes, so two digests never match.
        digest.update(UUID.randomUUID().toString().toByteArray())
    }
}
