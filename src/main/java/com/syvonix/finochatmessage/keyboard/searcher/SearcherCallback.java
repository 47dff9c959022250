/*
 * Receives the answer a user chose to send or forward.
 */
package com.syvonix.finochatmessage.keyboard.searcher;

import com.syvonix.finochatmessage.model.knowledge.Answer;

public interface SearcherCallback {
    void onSend(Answer answer);

    void onForward(Answer answer);
}
