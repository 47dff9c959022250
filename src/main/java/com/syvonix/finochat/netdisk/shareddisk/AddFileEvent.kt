/*
 * A stateless marker type: an instance carries no data, so only its type tells it apart.
 */
package com.syvonix.finochat.netdisk.shareddisk

class AddFileEvent
