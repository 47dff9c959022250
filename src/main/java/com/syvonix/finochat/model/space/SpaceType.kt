package com.syvonix.finochat.model.space

/**
 * The three net-disk spaces: the user's own files, the files the user made public, and a room's
 * files.
 */
enum class SpaceType {
    Private, Public, Room
}
