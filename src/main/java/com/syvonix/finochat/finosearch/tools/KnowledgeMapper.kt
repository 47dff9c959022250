/*
 * Converts a SearchKnowledge into a KnowledgeResult tagged with the search key, putting empty
 * strings in place of a null key or image.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.KnowledgeResult
import com.syvonix.finochat.finosearch.rest.model.SearchKnowledge

class KnowledgeMapper(private val key: String?) : (SearchKnowledge) -> KnowledgeResult {
    override fun invoke(knowledge: SearchKnowledge): KnowledgeResult {
        // Edge tabs are trimmed, then whitespace, then inner tabs become spaces: "\tA\tB " turns
        // into "A B".
        val desc  = knowledge.description.trim('\t').trim().replace('\t',' ',true)
        return KnowledgeResult(key ?: "",knowledge.title, desc, knowledge.image ?: "", knowledge.group, knowledge.date, knowledge.url)
    }

}
