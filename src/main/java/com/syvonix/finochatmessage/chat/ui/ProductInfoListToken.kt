/*
 * Keeps the generic type List<ProductInfo> for Gson, which erasure would otherwise lose.
 */
package com.syvonix.finochatmessage.chat.ui

import com.google.gson.reflect.TypeToken

import org.gallarel.androidsdk.rest.model.message.ProductInfo

internal class ProductInfoListToken : TypeToken<List<ProductInfo>>()
