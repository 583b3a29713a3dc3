package com.alsator.template.valueObjects;

/**
 * Chatbot answer kind: a choosable option or a typed input.
 */
public enum AnswerType
{
    /**
     * Option is picked from the given choices, while Input takes typed text.
     */
    Option,
    Input
}
