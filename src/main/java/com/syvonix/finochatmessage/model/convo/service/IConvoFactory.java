package com.syvonix.finochatmessage.model.convo.service;

/**
 * Base of the factories that read bot card messages (ConvoLayoutFactory).
 */
public abstract class IConvoFactory {
}
