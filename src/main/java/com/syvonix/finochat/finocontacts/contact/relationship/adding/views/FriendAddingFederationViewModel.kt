/*
 * Holds the organization picked for a federated staff search, runs the search against that
 * organization's domain, and publishes either the results or an error message through LiveData. A
 * search does nothing until selectOrganization holds a config with a non-null domain.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.views

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationConfig
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationSearchUser
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.P2pReq
import com.syvonix.finochat.finocontacts.contact.rest.getFederationSearchApi
import com.syvonix.finochat.utils.Log
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.net.URLEncoder

class FriendAddingFederationViewModel : ViewModel() {

    val selectOrganization = MutableLiveData<FederationConfig?>()
    /**
     * Set to null after a failed search, so a failure is distinct from an empty result list.
     */
    val searchResult = MutableLiveData<List<FederationSearchUser>?>()
    val error = MutableLiveData<String>()

    /**
     * Runs in viewModelScope, so a pending search is cancelled when the ViewModel is cleared.
     */
    fun search(filter: String) {
        val federatedServer = selectOrganization.value ?: return
        val domain = federatedServer.domain ?: return
        viewModelScope.launch {
            try {
                // The staff search is forwarded as a p2p request to the selected organization's domain
                val result = getFederationSearchApi().federationSearch(
                    P2pReq(
                        method = "get",
                        path = String.format(
                            "http://contacts.example:3000/api/v1/finchat/contact/manager/staff/p2p/serarch?filter=%s",
                            URLEncoder.encode(filter, "UTF-8")
                        ),
                        domain = domain
                    )
                )
                // viewModelScope runs on the main dispatcher, so setting value directly is allowed
                // here.
                searchResult.value = result
            } catch (e: Exception) {
                Log.e("FriendAddingFederation", "search", e)
                // Only an HttpException has a status code. For example, a 404 adds "404" to the
                // message, while other failures add nothing.
                val code = (e as? HttpException)?.code()
                searchResult.value = null
                error.value = "网络异常${if (code != null) "$code" else ""}"
            }
        }
    }

}
