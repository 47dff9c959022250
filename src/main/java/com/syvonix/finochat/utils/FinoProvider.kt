/*
 * Subclasses FileProvider without changes so it can be registered as a separate provider class.
 */
package com.syvonix.finochat.utils

import androidx.core.content.FileProvider

class FinoProvider : FileProvider()
