package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.KnowledgeResult
import com.syvonix.finochat.finosearch.rest.model.SearchKnowledge

class KnowledgeMapper(private val key: String?) : (SearchKnowledge) -> KnowledgeResult {
    override fun invoke(p1: SearchKnowledge): KnowledgeResult {
        // Strips edge tabs and whitespace, then turns inner tabs into spaces: "\ta\tb " becomes "a
        // b".
        val desc  = p1.description.trim('\t').trim().replace('\t',' ',true)
        return KnowledgeResult(key ?: "",p1.title, desc, p1.image ?: "", p1.group, p1.date, p1.url)
    }

}
