/*
 * Chatbot message holding the chosen answer, an answered flag, and answer and next commands.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

public final class ContainerChatbotMessage extends ContainerChatMessage
{
    public ContainerChatbot.Answer selectedAnswer;

    public boolean answered;

    public Command answerCommand;
    public Command nextCommand;
}
