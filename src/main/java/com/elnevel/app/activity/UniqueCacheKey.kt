package com.elnevel.app.activity

import com.bumptech.glide.load.Key

import java.security.MessageDigest
import java.util.UUID

internal object UniqueCacheKey : Key {
    // Generates a random string but writes nothing to the digest
    override fun updateDiskCacheKey(digest: MessageDigest) {
        UUID.randomUUID().toString()
    }
}
