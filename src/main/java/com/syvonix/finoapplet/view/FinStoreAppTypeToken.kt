/*
 * Captures the generic type ArrayList<FinStoreApp> so Gson can deserialize lists of apps.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finoapplet.model.FinStoreApp
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class FinStoreAppTypeToken : TypeToken<ArrayList<FinStoreApp>>()
