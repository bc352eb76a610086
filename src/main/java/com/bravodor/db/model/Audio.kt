package com.bravodor.db.model

/**
 * Base of every library model: the row id and the name shown for it. Each model overrides both
 * with its own serialized fields, so the fields here are transient and Gson sees each name once.
 */
abstract class Audio(@Transient open var id: Int, @Transient open var name: String)
